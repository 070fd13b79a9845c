/*
 * Base for device clients: start connects to the configured address, registers the channel under
 * that address, then hands over to senMes to begin sending.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

/**
 * 连接一个设备并开始发送请求的客户端
 */
public abstract class SocketClient<T> {

    protected abstract Bootstrap initBootstrap(SocketClientConfigItem socketConfigItem);

    public abstract void destroy();

    public abstract void senMes(SocketClientConfigItem socketClientConfigItem);

    /**
     * 连接 address (host:port), 以 address 登记连接的通道, 然后开始发送
     */
    public void start(SocketClientConfigItem socketClientConfigItem) throws InterruptedException {
        String address = socketClientConfigItem.getAddress();
        // "localhost:5020" splits into host "localhost" and port 5020; with no colon, substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        int colon = address.lastIndexOf(':');
        Channel channel = initBootstrap(socketClientConfigItem)
                .connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))
                .sync().channel();
        // Registered before senMes, since senders look the channel up by this address.
        ChannelManager.getChannelMap().put(address, channel);
        senMes(socketClientConfigItem);
    }
}
