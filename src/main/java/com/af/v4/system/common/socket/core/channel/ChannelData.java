package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;

import org.json.JSONObject;

/**
 * 处理一条消息时绑定到当前线程的通道数据
 */
public record ChannelData(SocketConfigItem configItem, Channel channel, JSONObject data) {
}
