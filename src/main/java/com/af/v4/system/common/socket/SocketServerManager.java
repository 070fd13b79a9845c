/*
 * Once the application is ready, binds one MQTT listener per configured server and connects one
 * Modbus client per configured device. On shutdown it destroys the clients and stops the Netty
 * event loops. Each bound port is recorded in a static map, so other code can look up a server's
 * settings by the port a connection arrived on.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.config.SocketConfig;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.MqttServerChannelHandler;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 启动配置的 MQTT 服务端和 Modbus 客户端, 并在关闭时停止它们
 */
@Component
public class SocketServerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerManager.class);
    /** 端口 -> 在该端口监听的服务端配置 */
    private static final Map<String, SocketConfigItem> CONFIG_ITEMS = new ConcurrentHashMap<>();

    private final SocketConfig socketConfig;
    /**
     * One thread accepts connections for every bound port; the worker group, at its default size,
     * handles all accepted channels.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    private final List<ModBusClient> clients = new ArrayList<>();

    public SocketServerManager(SocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }

    /**
     * @return 在该端口监听的服务端配置, 不是服务端端口时为 null
     */
    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return CONFIG_ITEMS.get(port);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() throws InterruptedException {
        // bind(...).sync() blocks until the port is bound and rethrows a bind failure, such as a
        // port already in use; that aborts this method, so later servers and every Modbus client
        // are not started.
        for (SocketConfigItem item : socketConfig.getServers()) {
            // One handler instance serves every connection on this port, so its fields are shared
            // by all of those connections.
            MqttServerChannelHandler handler = new MqttServerChannelHandler(item);
            new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // The decoder turns inbound bytes into MQTT messages before the
                            // handler sees them; the encoder turns the handler's outgoing messages
                            // into bytes.
                            ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, handler);
                        }
                    }).bind(item.getPort()).sync();
            // Recorded only after a successful bind, so getSocketConfigItemByPort finds only ports
            // that are listening.
            CONFIG_ITEMS.put(String.valueOf(item.getPort()), item);
            LOGGER.info("MQTT服务端已启动, 端口:{}", item.getPort());
        }
        for (SocketClientConfigItem item : socketConfig.getClients()) {
            ModBusClient client = new ModBusClient();
            // Added before start, so stop destroys it even when connecting failed.
            clients.add(client);
            try {
                client.start(item);
                LOGGER.info("Modbus客户端已连接:{}", item.getAddress());
            } catch (Exception e) {
                LOGGER.error("Modbus客户端连接失败:{}", item.getAddress(), e);
            }
        }
    }

    @PreDestroy
    public void stop() {
        clients.forEach(ModBusClient::destroy);
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
