/*
 * Bridges Netty inbound handling to the logic service. For each received message, channelRead0
 * picks the socket configuration by the local port the channel is bound to and registers it with
 * the channel in ClientManager. It then hands the message to the subclass's read and clears
 * ClientManager afterwards, even when read throws. Subclasses can call runBusiness from read to
 * turn the raw bytes into text and run the configured logic with it.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象业务处理器
 */
public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {
    private final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) {
        try {
            Channel channel = ctx.channel();
            String port = String.valueOf(((InetSocketAddress) channel.localAddress()).getPort());
            SocketConfigItem configItem = SocketServerManager.getSocketConfigItemByPort(port);
            // The configuration is chosen by the local (listening) port, not the remote one, so
            // every connection on the same port shares one SocketConfigItem.
            ClientManager.add(new ChannelData(configItem, channel, new JSONObject()));
            LOGGER.debug("channelId:{}, 收到消息", channel.id().asLongText());
            read(ctx, msg);
        } finally {
            // Runs whether read returns or throws, so the ChannelData added above does not outlive
            // this message.
            ClientManager.remove();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        String channelId = ctx.channel().id().asLongText();
        String address = ctx.channel().remoteAddress().toString();
        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, address);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        try {
            // A failure while closing is only logged, so the inactive event still travels on down
            // the pipeline.
            ctx.close();
        } catch (Exception e) {
            LOGGER.error("关闭通道时发生异常", e);
        }
        super.channelInactive(ctx);
    }

    /**
     * 处理收到的消息
     *
     * @param ctx
     * @param msg
     */
    protected abstract void read(ChannelHandlerContext ctx, T msg);

    /**
     * 按配置的解码方式解析数据并调用业务逻辑
     *
     * @param content
     * @param remoteAddress
     * @return 业务逻辑的返回值, 数据解析失败时为 null
     */
    protected Object runBusiness(ByteBuf content, String remoteAddress) {
        // Reads the configuration that channelRead0 registered, so this is meant to be called from
        // within read.
        SocketConfigItem configItem = ClientManager.getConfig();
        byte[] data = new byte[content.readableBytes()];
        // Consumes the readable bytes, leaving the buffer's reader index at its end.
        content.readBytes(data);
        LOGGER.info("数据原始体：{}", Arrays.toString(data));
        String realData;
        try {
            // HEX renders the bytes through byteToHexStr, and every other decode type goes through
            // bytesToStr.
            realData = switch (configItem.getDecodeType()) {
                case HEX -> ConvertTools.byteToHexStr(data);
                default -> ConvertTools.bytesToStr(data);
            };
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            // A decoding failure ends here with null, and no logic is run.
            return null;
        }
        // The logic receives the decoded text under "value" and the caller-supplied address under
        // "address".
        JSONObject params = new JSONObject();
        params.put("value",realData);
        params.put("address",remoteAddress);
        try {
            return SpringUtils.getBean(LogicService.class).run(configItem.getLogicName(), params);
        } catch (Exception e) {
            // A LogicException is logged with its own stack text and anything else with the Java
            // stack trace; both are rethrown to the caller.
            if (e instanceof LogicException ex) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", remoteAddress, ex.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", remoteAddress, e);
            }
            throw e;
        }
    }
}
