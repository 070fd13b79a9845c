/*
 * Carries the channel data of the message being handled on the current thread.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

/**
 * 当前线程正在处理的通道数据
 */
public class ClientManager {
    private static final ThreadLocal<ChannelData> CHANNEL_DATA = new ThreadLocal<>();

    public static void add(ChannelData channelData) {
        CHANNEL_DATA.set(channelData);
    }

    /**
     * Valid only after add on the same thread; otherwise get() returns null and this throws
     * NullPointerException.
     */
    public static SocketConfigItem getConfig() {
        return CHANNEL_DATA.get().configItem();
    }

    public static void remove() {
        CHANNEL_DATA.remove();
    }
}
