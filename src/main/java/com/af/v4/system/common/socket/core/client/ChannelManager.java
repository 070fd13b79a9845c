/*
 * Holds process-wide registries shared by the MQTT and Modbus code: live channels, topic
 * subscriptions and QoS 2 messages awaiting release.
 */
package com.af.v4.system.common.socket.core.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通道注册表: 在线的 MQTT 设备(按 channelId)和 Modbus 客户端连接(按设备地址)
 */
public class ChannelManager {
    /**
     * Keys are MQTT channelId strings or, for Modbus clients, the device's host:port address, so
     * both kinds share one map.
     */
    private static final ConcurrentHashMap<String, Channel> CHANNEL_MAP = new ConcurrentHashMap<>();
    /** 主题 -> 订阅了它的通道 */
    public static final ConcurrentHashMap<String, List<ChannelId>> subscribeMap = new ConcurrentHashMap<>();
    /** 通道ID:消息ID -> 等待 PUBREL 的 Qos2 消息 */
    public static final ConcurrentHashMap<String, MqttMessage> mqttMessageIdMap = new ConcurrentHashMap<>();

    public static void add(ChannelId channelId, Channel channel) {
        CHANNEL_MAP.put(channelId.toString(), channel);
    }

    public static void MQTTremoveChannel(ChannelId channelId) {
        CHANNEL_MAP.remove(channelId.toString());
    }

    /**
     * Returns the live map itself, so writes through it change the registry.
     */
    public static ConcurrentHashMap<String, Channel> getChannelMap() {
        return CHANNEL_MAP;
    }
}
