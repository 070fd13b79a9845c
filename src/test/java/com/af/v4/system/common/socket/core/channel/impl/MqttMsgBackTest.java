package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MqttMsgBackTest {
    private final MqttMsgBack mqttMsgBack = new MqttMsgBack();

    private MqttConnectReturnCode connect(EmbeddedChannel channel, String password, boolean exist) {
        SocketConfigItem configItem = new SocketConfigItem();
        configItem.setUsername("device");
        configItem.setPassword("device123");
        MqttMessageBuilders.ConnectBuilder connect = MqttMessageBuilders.connect().clientId("c").username("device");
        if (password != null) {
            connect.password(password.getBytes(StandardCharsets.UTF_8));
        }
        mqttMsgBack.connack(channel, connect.build(), configItem, exist);
        return channel.<MqttConnAckMessage>readOutbound().variableHeader().connectReturnCode();
    }

    @Test
    void connackChecksCredentialsAndRefusesASecondConnect() {
        EmbeddedChannel channel = new EmbeddedChannel();
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD, connect(channel, "wrong", false));
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD, connect(channel, null, false));
        assertFalse(ChannelManager.getChannelMap().contains(channel));

        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connect(channel, "device123", false));
        assertTrue(ChannelManager.getChannelMap().contains(channel));

        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BANNED, connect(channel, "device123", true));
        assertFalse(ChannelManager.getChannelMap().contains(channel));
    }

    @Test
    void matchesSingleAndMultiLevelWildcards() {
        assertTrue(mqttMsgBack.matches("a/+/c", "a/b/c"));
        assertFalse(mqttMsgBack.matches("a/+/c", "a/b/d"));
        assertFalse(mqttMsgBack.matches("a/+", "a/b/c"));
        assertTrue(mqttMsgBack.matches("a/#", "a/b/c"));
        assertFalse(mqttMsgBack.matches("a/#", "b/c"));
        assertTrue(mqttMsgBack.matches("#", "x/y"));
        assertFalse(mqttMsgBack.matches("a/b", "a"));
    }
}
