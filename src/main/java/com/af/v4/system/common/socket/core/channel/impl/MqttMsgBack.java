/*
 * Implements the server side of MQTT on Netty channels: each public method takes one decoded
 * packet and writes the matching acknowledgement, while sub, unSub and subscribSend maintain and
 * use the topic-to-channel table ChannelManager.subscribeMap. connack adds a channel to
 * ChannelManager only when the configured username and password match. subscribSend forwards a
 * publish to each looked-up channel whose subscription filter matches its topic. QoS 2 publishes
 * are cached in ChannelManager.mqttMessageIdMap under channel and packet id. suback only answers a
 * SUBSCRIBE; recording the subscription is done by sub.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMsgBack {
    private static final Logger log = LoggerFactory.getLogger(MqttMsgBack.class);
    /**
     * 连接处理
     */
    public void connack(Channel channel, MqttMessage mqttMessage, SocketConfigItem configItem, boolean exist) {
        // The cast requires a CONNECT packet; any other message type throws ClassCastException
        // here.
        MqttConnectMessage mqttConnectMessage = (MqttConnectMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeaderInfo = mqttConnectMessage.fixedHeader();

        String connectUsername = mqttConnectMessage.payload().userName();
        byte[] passwordBytes = mqttConnectMessage.payload().passwordInBytes();
        // 客户端未携带密码时为 null, 按认证失败处理
        String connectPassword = passwordBytes == null ? null : new String(passwordBytes, StandardCharsets.UTF_8);
        // Credentials are compared with equals on the configured values, so a client that sends no
        // username or no password is compared against null and is refused.
        MqttConnectReturnCode connectionAccepted;
        // "exist" wins over the credential check: the reply is BANNED and disconnack runs, even
        // when the username and password are right.
        if (exist) {
            connectionAccepted = MqttConnectReturnCode.CONNECTION_REFUSED_BANNED;
            disconnack(channel);
        } else if (configItem.getUsername().equals(connectUsername)
                && configItem.getPassword().equals(connectPassword)) {
            // Only this branch calls ChannelManager.add, so a refused client is not added here.
            connectionAccepted = MqttConnectReturnCode.CONNECTION_ACCEPTED;
            log.info("设备上线,[ channelId:{},clientId:{}"
                    , channel.id()
                    , mqttConnectMessage.payload().clientIdentifier() + "]");
            ChannelManager.add(channel.id(), channel);
        } else {
            connectionAccepted = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD;
            log.info("设备连接失败,请检查用户名和密码!");
        }

        // No session is kept between connections, so the reply never reports one as present.
        MqttConnAckVariableHeader mqttConnAckVariableHeaderBack = new MqttConnAckVariableHeader(connectionAccepted, false);

        // CONNACK carries a fixed remaining length of 2 (acknowledge flags and return code); the
        // DUP and RETAIN flags are copied from the CONNECT header.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.CONNACK, mqttFixedHeaderInfo.isDup(), MqttQoS.AT_MOST_ONCE, mqttFixedHeaderInfo.isRetain(), 0x02);
        MqttConnAckMessage connAck = new MqttConnAckMessage(mqttFixedHeaderBack, mqttConnAckVariableHeaderBack);
        // Written in every branch, refusals included, so the client always learns the return code.
        channel.writeAndFlush(connAck);
    }

    /**
     * 断开连接
     */
    public void disconnack(Channel channel) {
        log.info("设备下线,channelId：{}", channel.id());
        ChannelManager.MQTTremoveChannel(channel.id());
    }

    /**
     * 发布消息
     */
    public void puback(Channel channel, MqttMessage mqttMessage) {
        MqttPublishMessage mqttPublishMessage = (MqttPublishMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeaderInfo = mqttPublishMessage.fixedHeader();
        MqttQoS qos = mqttFixedHeaderInfo.qosLevel();
        // Reading the payload advances its reader index.
        byte[] headBytes = new byte[mqttPublishMessage.payload().readableBytes()];
        mqttPublishMessage.payload().readBytes(headBytes);
        // Resetting the reader index puts the bytes back, so subscribSend forwards the whole
        // payload.
        mqttPublishMessage.payload().resetReaderIndex();

        switch (qos) {
            // QoS 0 needs no acknowledgement, so the message is forwarded at once.
            case AT_MOST_ONCE:
                //AT_MOST_ONCE-> 至多一次  发送的消息至多被接收再接收端一次 可能存在消息丢失的情况
                subscribSend(mqttMessage);
                break;
            case AT_LEAST_ONCE:
                //AT_LEAST_ONCE -> 至少一次  保证至少接收到一次消息 但是可能存在重复消息的情况 需要在业务层做幂等控制
                MqttMessageIdVariableHeader mqttMessageIdVariableHeaderBack = MqttMessageIdVariableHeader.from(mqttPublishMessage.variableHeader().packetId());
                // PUBACK echoes the publish's packet id with remaining length 2 and is written
                // before the message is forwarded.
                MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBACK, mqttFixedHeaderInfo.isDup(), MqttQoS.AT_MOST_ONCE, mqttFixedHeaderInfo.isRetain(), 2);
                MqttPubAckMessage pubAck = new MqttPubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeaderBack);
                log.info("back--" + pubAck.toString());
                channel.writeAndFlush(pubAck);
                subscribSend(mqttMessage);
                break;
            // Unlike QoS 0 and 1, this branch only caches the message and sends PUBREC; puback
            // itself does not forward it.
            case EXACTLY_ONCE:
                //EXACTLY_ONCE  -> 确保消息精准送达一次
                MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_LEAST_ONCE, false, 0x02);
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader.from(mqttPublishMessage.variableHeader().packetId());
                MqttMessage mqttMessageBack = new MqttMessage(mqttFixedHeader, mqttMessageIdVariableHeader);
                int mqttMessageId = mqttPublishMessage.variableHeader().packetId();
                // Caching the message by channel and packet id makes a resent QoS 2 publish with
                // the same id from the same client count as a duplicate, so it gets no second
                // PUBREC; retain keeps the cached payload alive after the handler releases it.
                String messageKey = channel.id() + ":" + mqttMessageId;
                if (!ChannelManager.mqttMessageIdMap.containsKey(messageKey)) {
                    ChannelManager.mqttMessageIdMap.put(messageKey, mqttMessage);
                    log.info("消息ID" + mqttMessageId + "-->Qos2级别消息，消息缓存");
                    mqttPublishMessage.retain();
                    channel.writeAndFlush(mqttMessageBack);
                } else {
                    log.info(mqttPublishMessage.variableHeader().packetId() + "消息重复：" + mqttPublishMessage.fixedHeader().isDup());
                    // A repeated packet id gets no reply at all.
                    return;
                }
            default:
                break;
        }
    }

    /**
     * 缺保发布 第二次反馈
     */
    public void pubcomp(Channel channel, MqttMessage mqttMessage) {
        // The incoming packet must carry a message id header; PUBCOMP echoes that id with
        // remaining length 2.
        MqttMessageIdVariableHeader messageIdVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();

        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0x02);

        MqttMessageIdVariableHeader mqttMessageIdVariableHeaderBack = MqttMessageIdVariableHeader.from(messageIdVariableHeader.messageId());

        MqttMessage mqttMessageBack = new MqttMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeaderBack);

        channel.writeAndFlush(mqttMessageBack);
    }

    /**
     * 订阅处理 subscribe
     */
    public void suback(Channel channel, MqttMessage mqttMessage) {

        MqttSubscribeMessage mqttSubscribeMessage = (MqttSubscribeMessage) mqttMessage;
        MqttMessageIdVariableHeader messageIdVariableHeader = mqttSubscribeMessage.variableHeader();

        // The SUBACK reuses the SUBSCRIBE packet id so the client can pair them.
        MqttMessageIdVariableHeader variableHeaderBack = MqttMessageIdVariableHeader.from(messageIdVariableHeader.messageId());
        // One topic per subscription, duplicates included, so the granted list takes the QoS of
        // every subscription, in request order.
        List<String> topics = mqttSubscribeMessage.payload().topicSubscriptions().stream().map(MqttTopicSubscription::topicName).collect(Collectors.toList());

        // Each subscription is granted exactly the QoS it requested.
        List<Integer> grantedQoSLevels = new ArrayList<>(topics.size());
        for (int i = 0; i < topics.size(); i++) {
            grantedQoSLevels.add(mqttSubscribeMessage.payload().topicSubscriptions().get(i).qualityOfService().value());
        }
        MqttSubAckPayload payloadBack = new MqttSubAckPayload(grantedQoSLevels);

        // Remaining length is 2 bytes of packet id plus one return code per topic, so three
        // subscriptions give 2 + 3 = 5.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02 + topics.size());

        MqttSubAckMessage subAck = new MqttSubAckMessage(mqttFixedHeaderBack, variableHeaderBack, payloadBack);

        channel.writeAndFlush(subAck);

    }

    /**
     * 取消订阅处理 UNSUBACK
     */
    public void unsuback(Channel channel, MqttMessage mqttMessage) {

        MqttMessageIdVariableHeader messageIdVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();

        MqttMessageIdVariableHeader variableHeaderBack = MqttMessageIdVariableHeader.from(messageIdVariableHeader.messageId());

        // UNSUBACK carries only the packet id, hence remaining length 2.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02);

        MqttUnsubAckMessage unSubAck = new MqttUnsubAckMessage(mqttFixedHeaderBack, variableHeaderBack);
        channel.writeAndFlush(unSubAck);
    }

    /**
     * 心跳响应 PINGRESP
     */
    public void pingresp(Channel channel, MqttMessage mqttMessage) {

        // PINGRESP has no variable header or payload, so its remaining length is 0.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        MqttMessage mqttMessageBack = new MqttMessage(fixedHeader);

        channel.writeAndFlush(mqttMessageBack);
    }

    /**
     * 订阅
     */
    public void sub(Channel channel, MqttMessage mqttMessage) {

        // The cast requires a SUBSCRIBE payload.
        MqttSubscribePayload subscribePayload = (MqttSubscribePayload) mqttMessage.payload();

        for (int i = 0; i < subscribePayload.topicSubscriptions().size(); i++) {
            String topicname = subscribePayload.topicSubscriptions().get(i).topicName();
            // Filters are stored exactly as sent, wildcards included; they are only interpreted at
            // publish time by matches.
            if (ChannelManager.subscribeMap.containsKey(topicname)) {
                List<ChannelId> channelIds = ChannelManager.subscribeMap.get(topicname);
                // A channel appears at most once per filter; a repeat subscription is only logged.
                if (!channelIds.contains(channel.id())) {
                    channelIds.add(channel.id());
                } else {
                    log.warn(channel.id() + "重复订阅");
                }
                // Stores the same list object back; the add above has already changed it.
                ChannelManager.subscribeMap.put(topicname, channelIds);
            } else {
                List<ChannelId> channelIds = new ArrayList<>();
                channelIds.add(channel.id());
                ChannelManager.subscribeMap.put(topicname, channelIds);
            }
            log.info(channel.id() + "订阅地址————》" + topicname);
        }

    }

    /**
     * 取消订阅
     */
    public void unSub(Channel channel, MqttMessage mqttMessage) {

        MqttUnsubscribePayload unsubscribePayload = (MqttUnsubscribePayload) mqttMessage.payload();
        int len = unsubscribePayload.topics().size();

        for (int i = 0; i < len; i++) {
            String topicname = unsubscribePayload.topics().get(i);
            if (ChannelManager.subscribeMap.containsKey(topicname)) {
                List<ChannelId> channelIds = ChannelManager.subscribeMap.get(topicname);
                // Removing an id that is not in the list changes nothing, and the filter key stays
                // even when its list becomes empty.
                channelIds.remove(channel.id());
                ChannelManager.subscribeMap.put(topicname, channelIds);
            } else {
                // Unsubscribing from an unknown filter only logs.
                log.error("不存在订阅地址——>" + topicname);
            }
            log.info(channel.id() + "取消订阅地址————》" + topicname);
        }
    }

    /**
     * 推送逻辑
     */
    public void subscribSend(MqttMessage mqttMessage) {
        MqttPublishMessage mqttPublishMessage = (MqttPublishMessage) mqttMessage;
        MqttPublishVariableHeader variableHeader = mqttPublishMessage.variableHeader();
        String topicName = variableHeader.topicName();
        int packetId = variableHeader.packetId();

        // Forwarded publishes go out at QoS 0 when they arrived so, without a packet id, and
        // otherwise at QoS 1 with the sender's packet id.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.valueOf(Math.min(mqttPublishMessage.fixedHeader().qosLevel().value(), 1)), false, 0);
        MqttPublishVariableHeader mqttPublishVariableHeader = new MqttPublishVariableHeader(topicName, packetId);
        // The outgoing message shares the incoming content buffer rather than copying it.
        MqttPublishMessage mqttPublishMessageResult = new MqttPublishMessage(fixedHeader, mqttPublishVariableHeader, mqttPublishMessage.content());
        log.info("推送地址————》" + topicName);
        // A set, so a channel whose filters "a/#" and "a/+" both match "a/b" still receives one
        // copy.
        Set<ChannelId> set = new HashSet<>();
        //查询订阅了topicName的channel
        ChannelManager.subscribeMap.entrySet().forEach(item -> {
            if (matches(item.getKey(), topicName)) {
                set.addAll(item.getValue());
            }
        });
        set.forEach(item -> {
            // Channels are looked up by their ChannelId string; ids with no entry in the channel
            // map are skipped.
            Channel channelSub = ChannelManager.getChannelMap().get(item.toString());
            if (channelSub != null) {
                // Each Netty write releases one reference after sending, so retaining once per
                // write keeps the shared buffer alive for the next subscriber.
                mqttPublishMessageResult.retain();
                channelSub.writeAndFlush(mqttPublishMessageResult);
            }
        });
    }

    public boolean matches(String wildcardTopic, String topic) {
        // A bare "#" matches every topic without splitting.
        if (wildcardTopic.equals("#")) {
            return true;
        }

        // String.split drops trailing empty levels, so "a/" yields the single part "a".
        String[] wildcardParts = wildcardTopic.split("/");
        String[] topicParts = topic.split("/");

        // Level counts may differ only when the filter ends with "#": "a/b" against "a/b/c" fails
        // here, while "a/#" goes on to the loop.
        if (wildcardParts.length != topicParts.length && !wildcardTopic.endsWith("#")) {
            return false;
        }

        // Tracing "a/+/c" against "a/b/c": "a" equals, "+" is skipped, "c" equals, so the result
        // is true.
        for (int i = 0; i < wildcardParts.length; i++) {
            if ("+".equals(wildcardParts[i])) {
                // 单级通配符 + 匹配，跳过当前部分
                continue;
            }
            // Checked before the length test, so "a/#" matches "a" as well as "a/b/c".
            if ("#".equals(wildcardParts[i])) {
                // 多级通配符 # 匹配，直接返回 true
                return true;
            }
            // Reached when the filter has more levels than the topic, such as "a/b/c/#" against
            // "a/b", which fails at the third level.
            if (i >= topicParts.length) {
                // 主题层级少于订阅层级
                return false;
            }
            if (!wildcardParts[i].equals(topicParts[i])) {
                return false;
            }
        }

        return true;
    }
}
