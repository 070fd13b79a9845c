/*
 * Unit-tests MqttMsgBack on Netty embedded channels: CONNECT credential checks and channel
 * registration, QoS 2 release keyed per connection, and topic wildcard matching. Outbound messages
 * are read back from each channel, and ChannelManager's static maps carry state across tests.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.buffer.Unpooled;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttMsgBackTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own MqttMsgBack, but
     * ChannelManager's maps are not reset.
     */
    private final MqttMsgBack mqttMsgBack = new MqttMsgBack();

    /**
     * Sends a CONNECT as user device, with the given password or none, to a server configured for
     * device/device123, and returns the CONNACK code; session present is expected to be false in
     * every case.
     */
    private MqttConnectReturnCode connect(EmbeddedChannel channel, String password, boolean exist) {
        SocketConfigItem configItem = new SocketConfigItem();
        configItem.setUsername("device");
        configItem.setPassword("device123");
        MqttMessageBuilders.ConnectBuilder connect = MqttMessageBuilders.connect().clientId("c").cleanSession(true).username("device");
        if (password != null) {
            connect.password(password.getBytes(StandardCharsets.UTF_8));
        }
        mqttMsgBack.connack(channel, connect.build(), configItem, exist);
        MqttConnAckMessage connAck = channel.readOutbound();
        assertFalse(connAck.variableHeader().isSessionPresent());
        return connAck.variableHeader().connectReturnCode();
    }

    @Test
    void connackChecksCredentialsAndRefusesASecondConnect() {
        EmbeddedChannel channel = new EmbeddedChannel();
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD, connect(channel, "wrong", false));
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD, connect(channel, null, false));
        // contains on a ConcurrentHashMap checks values, so this asks whether the channel is
        // registered.
        assertFalse(ChannelManager.getChannelMap().contains(channel));

        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connect(channel, "device123", false));
        assertTrue(ChannelManager.getChannelMap().contains(channel));

        // With exist set, even the right password is refused with BANNED, and the earlier
        // registration is removed.
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BANNED, connect(channel, "device123", true));
        assertFalse(ChannelManager.getChannelMap().contains(channel));
    }

    @Test
    void qos2MessagesOfTwoClientsWithTheSameIdAreEachReleasedByTheirOwnPubrel() {
        EmbeddedChannel subscriber = new EmbeddedChannel(DefaultChannelId.newInstance());
        ChannelManager.add(subscriber.id(), subscriber);
        mqttMsgBack.sub(subscriber, MqttMessageBuilders.subscribe().messageId(1).addSubscription(MqttQoS.EXACTLY_ONCE, "qos2/#").build());
        // Both publishers use message id 1, so a pending QoS 2 message is told apart only by its
        // channel.
        EmbeddedChannel first = new EmbeddedChannel(DefaultChannelId.newInstance()), second = new EmbeddedChannel(DefaultChannelId.newInstance());
        for (EmbeddedChannel client : List.of(first, second)) {
            mqttMsgBack.puback(client, MqttMessageBuilders.publish().topicName("qos2/" + client.id()).qos(MqttQoS.EXACTLY_ONCE)
                    .messageId(1).payload(Unpooled.copiedBuffer(client.id().toString(), StandardCharsets.UTF_8)).build());
            assertEquals(MqttMessageType.PUBREC, client.<MqttMessage>readOutbound().fixedHeader().messageType());
        }

        // Built with a null config; this PUBREL path is expected not to need one.
        MqttServerChannelHandler handler = new MqttServerChannelHandler(null);
        // PUBRELs come in reverse publish order, so a release must pick the message by channel and
        // id, not by arrival.
        for (EmbeddedChannel client : List.of(second, first)) {
            client.pipeline().addLast(handler);
            handler.read(client.pipeline().context(handler), new MqttMessage(
                    new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 2), MqttMessageIdVariableHeader.from(1)));
            assertEquals(MqttMessageType.PUBCOMP, client.<MqttMessage>readOutbound().fixedHeader().messageType());
            // The subscriber must receive exactly the releasing client's payload, which is its
            // channel id.
            assertEquals(client.id().toString(), subscriber.<MqttPublishMessage>readOutbound().payload().toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    void matchesSingleAndMultiLevelWildcards() {
        assertTrue(mqttMsgBack.matches("a/+/c", "a/b/c"));
        assertFalse(mqttMsgBack.matches("a/+/c", "a/b/d"));
        // + takes one level only, so a/+ against a/b/c leaves c unmatched and fails.
        assertFalse(mqttMsgBack.matches("a/+", "a/b/c"));
        // # takes all remaining levels, and # alone matches any topic.
        assertTrue(mqttMsgBack.matches("a/#", "a/b/c"));
        assertFalse(mqttMsgBack.matches("a/#", "b/c"));
        assertTrue(mqttMsgBack.matches("#", "x/y"));
        assertFalse(mqttMsgBack.matches("a/b", "a"));
    }
}
