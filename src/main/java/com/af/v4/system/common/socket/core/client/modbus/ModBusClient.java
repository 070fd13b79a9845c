/*
 * Runs a Modbus TCP client that polls configured events on a schedule. initBootstrap builds a
 * Netty bootstrap whose pipeline decodes, encodes and handles Modbus frames, using epoll on Linux
 * and NIO elsewhere. senMes turns each configured event into a repeating read task. Each run of a
 * task takes a fresh transaction id, records the event under it in the static modBusEventMap so
 * the response can be matched, and sends the read through ModbusSendUtil. The event loop group and
 * the scheduler are created by those two methods and released by destroy.
 */
package com.af.v4.system.common.socket.core.client.modbus;

import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.enums.OSTypeEnum;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.channel.impl.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.server.SocketClient;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusSendUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ModBusClient extends SocketClient<ServerChannel> {

    /**
     * Maps each request's transaction id to its event so a response can be matched back; entries
     * are never removed here, and are overwritten only once the 16-bit ids wrap around.
     */
    public static final ConcurrentHashMap<Short, ClientEvent> modBusEventMap = new ConcurrentHashMap<>(128);

    /**
     * Created in initBootstrap together with the channel class. The group and the class must
     * match, since in Netty an epoll channel cannot register on an NIO loop.
     */
    private EventLoopGroup group;

    /**
     * Created in senMes; it stays null when there are no events, which destroy checks for.
     */
    private ScheduledExecutorService executor;

    @Override
    protected Bootstrap initBootstrap(SocketClientConfigItem socketConfigItem) {
        Class<? extends Channel> channelClass;
        if (ApplicationUtils.getOSType() == OSTypeEnum.LINUX) {
            group = new EpollEventLoopGroup();
            channelClass = EpollSocketChannel.class;
        } else {
            group = new NioEventLoopGroup();
            channelClass = NioSocketChannel.class;
        }
        // 创建并初始化 Netty 客户端 Bootstrap 对象
        return new Bootstrap().group(group).channel(channelClass).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // initChannel runs once per connection, so each channel gets its own handler
                // instances. Inbound bytes pass the decoder and then the handler; outbound writes
                // go through the encoder.
                ch.pipeline().addLast(new ModbusRequestDecoder());
                ch.pipeline().addLast(new ModbusResponseEncoder());
                ch.pipeline().addLast(new ModbusTCPChannelHandler());
            }
        });
    }


    @Override
    @PreDestroy
    public void destroy() {
        if (group != null) {
            // shutdownGracefully returns a future at once and does not wait for the loops to
            // finish.
            group.shutdownGracefully();
        }
        if (executor != null) {
            // shutdownNow interrupts read tasks that are running and cancels all future runs.
            executor.shutdownNow();
        }
    }


    @Override
    public void senMes(SocketClientConfigItem socketClientConfigItem) {
        // With no events, no pool is made and executor stays null.
        if (socketClientConfigItem.getEvents().isEmpty()) {
            return;
        }
        // One thread per two events plus one spare, e.g. 5 events gives ceil(2.5)+1 = 4 threads;
        // the pool is shut down in destroy.
        int taskCount = (int) Math.ceil(socketClientConfigItem.getEvents().size() / 2.0) + 1;
        executor = Executors.newScheduledThreadPool(taskCount);
        // 定义需要重复执行的任务列表
        List<Runnable> tasks = socketClientConfigItem.getEvents().stream().map(event -> ((Runnable) () -> {
            // Each request takes a new transaction id, so events on the same registers never
            // collide in modBusEventMap.
            short transactionIdentifier = ModbusSendUtil.getTransactionIdentifier();
            modBusEventMap.put(transactionIdentifier, event);
            event.setTransactionId(transactionIdentifier);
            ModbusSendUtil.readData(socketClientConfigItem.getAddress(), event);
        })).toList();
        // tasks keeps the order of the event list, so index i pairs each task with its own event's
        // interval.
        for (int i = 0; i < tasks.size(); i++) {
            Runnable task = tasks.get(i);
            long interval = socketClientConfigItem.getEvents().get(i).getTime();
            // The first read is sent at once and then every interval seconds; for example, time 10
            // sends at 0, 10, 20 and so on. A time of zero or less makes scheduleAtFixedRate
            // throw. A run that throws cancels all later runs of that event.
            executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.SECONDS);
        }

    }
}
