/*
 * Dispatches each decoded MQTT message arriving on a server channel to a fresh MqttMsgBack helper,
 * chosen by the type in its fixed header. That helper sends the protocol reply and does the
 * subscribe, unsubscribe and forwarding work. PUBLISH frames are acknowledged first and then
 * handed to runBusiness, together with their topic and remote address. PUBREL looks up a cached
 * message in ChannelManager.mqttMessageIdMap, which all channels share, forwards it and then
 * completes. The handler is marked sharable, and its only state is the logger and the config item,
 * both fixed at construction; every exception is logged by kind and closes the channel.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT消息处理类
 */
@ChannelHandler.Sharable
public class MqttServerChannelHandler extends AbstractChannelHandler {

    private final Logger log = LoggerFactory.getLogger(MqttServerChannelHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // ClassCastException and IllegalArgumentException are logged by message only, without a
        // stack trace, while any other throwable is logged with its full trace.
        if(cause instanceof ClassCastException){
            log.error("消息处理过程中发生类型转换异常: {}", cause.getMessage());
        }else if(cause instanceof IllegalArgumentException){
            log.error("发生非法参数异常: {}", cause.getMessage());
        }else{
            log.error("下游出现意外异常。", cause);
        }
        // Closing runs for every kind of exception, so one bad frame drops that client's whole
        // connection.
        ctx.close();
    }

    /**
     * Passed only to connack when a CONNECT is answered.
     */
    private final SocketConfigItem configItem;

    public MqttServerChannelHandler(SocketConfigItem configItem) {
        this.configItem = configItem;
    }

    @Override
    protected void read(ChannelHandlerContext ctx, Object msg) {
        // A null message is dropped without any reply.
        if (null == msg) {
            return;
        }
        // A new helper is built for every message, so nothing carries over between calls through
        // it.
        MqttMsgBack mqttMsgBack = new MqttMsgBack();
        // The cast throws ClassCastException for any object that is not an MqttMessage, which is
        // one of the cases exceptionCaught logs by message.
        MqttMessage mqttMessage = (MqttMessage) msg;
        log.info("info--" + mqttMessage);
        MqttFixedHeader mqttFixedHeader = mqttMessage.fixedHeader();
        Channel channel = ctx.channel();
        switch (mqttFixedHeader.messageType()) {
            case CONNECT:
                // The last argument tells connack whether this channel is already present in the
                // shared channel map.
                mqttMsgBack.connack(channel, mqttMessage, configItem, ChannelManager.getChannelMap().contains(channel));
                break;
            case PUBLISH:
                //此处假设消息类型为ack,需要根据具体业务进行处理
                mqttMsgBack.puback(channel, mqttMessage);
                // The variable header cast holds for PUBLISH frames only; the topic and the remote
                // address are packed into a JSON string that runBusiness receives alongside the
                // raw payload, as a duplicate so its drain leaves the buffer forwarded to subscribers.
                MqttPublishVariableHeader variableHeader = (MqttPublishVariableHeader) mqttMessage.variableHeader();
                String topic = variableHeader.topicName();
                JSONObject address = new JSONObject().put("topic", topic)
                        .put("remoteAddress", channel.remoteAddress().toString());
                /**
                 * 此处为处理具体业务的地方
                 * 执行的是当收到客户端发来了上报的消息。
                 */
                runBusiness(((ByteBuf) mqttMessage.payload()).duplicate(), address.toString());
                break;
            case PUBREL:
                // In MQTT, PUBREL is the release step of a QoS 2 publish, and its variable header
                // carries only the message id.
                MqttMessageIdVariableHeader messageIdVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
                // The cache is shared across all channels and keyed by channel and message id, as
                // each client counts its ids on its own.
                String messageKey = channel.id() + ":" + messageIdVariableHeader.messageId();
                if (ChannelManager.mqttMessageIdMap.containsKey(messageKey)) {
                    log.warn("移除消息缓存-->消息id" + messageIdVariableHeader.messageId());
                    // The cached message is forwarded before PUBCOMP is sent and is removed only
                    // afterwards. If forwarding throws, no PUBCOMP goes out and the entry stays
                    // cached.
                    mqttMsgBack.subscribSend(ChannelManager.mqttMessageIdMap.get(messageKey));
                    mqttMsgBack.pubcomp(channel, mqttMessage);
                    ChannelManager.mqttMessageIdMap.remove(messageKey);
                } else {
                    //如果本机式缓存中没有发送的消息，则直接返回接受完成。
                    mqttMsgBack.pubcomp(channel, mqttMessage);
                }
                break;
            case SUBSCRIBE:
                // SUBACK goes out before sub records the subscription.
                mqttMsgBack.suback(channel, mqttMessage);
                mqttMsgBack.sub(channel, mqttMessage);
                break;
            case UNSUBSCRIBE:
                // UNSUBACK likewise goes out before unSub removes the subscription.
                mqttMsgBack.unsuback(channel, mqttMessage);
                mqttMsgBack.unSub(channel, mqttMessage);
                break;
            case PINGREQ:
                mqttMsgBack.pingresp(channel, mqttMessage);
                break;
            case DISCONNECT:
                // Only disconnack runs here; this method does not close the channel itself.
                mqttMsgBack.disconnack(channel);
                break;
            // Any other type, such as PUBACK, PUBREC or PUBCOMP sent by the client, is ignored
            // with no reply.
            default:
                break;
        }

    }


}
