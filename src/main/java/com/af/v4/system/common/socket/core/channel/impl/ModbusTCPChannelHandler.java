/*
 * Turns each Modbus TCP reply into a logic call. read rejects frames shorter than HEADER_LENGTH,
 * decodes the MBAP header, and then reads the function code and the remaining data into a
 * PduPayload. The header's transaction id selects the ClientEvent kept in
 * ModBusClient.modBusEventMap. That event decides how the payload's real data becomes text and
 * which logic runs with it.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.PduPayload;
import com.af.v4.system.common.socket.core.server.modbus.util.MBAPHeaderDecoder;

import io.netty.buffer.DefaultByteBufHolder;
import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusTCPChannelHandler extends AbstractChannelHandler<DefaultByteBufHolder> {
    /**
     * Minimum frame length; read also subtracts it from the total to get the data length, so a
     * 13-byte frame yields 5 data bytes.
     */
    public final static int HEADER_LENGTH = 0X0008;
    private final Logger LOGGER = LoggerFactory.getLogger(ModbusTCPChannelHandler.class);


    @Override
    protected void read(ChannelHandlerContext ctx, DefaultByteBufHolder msg) {
        // Taken before anything is read, so it is the whole frame's length.
        int totalLen = msg.content().readableBytes();
        if (totalLen < HEADER_LENGTH) {
            // 如果数据长度小于协议头长度则此消息不是modubTCP消息
            LOGGER.info("not modbus TCP protocol:");
            return;
        }
        //业务第一步 解析MBAPHeader 不能修改MBAPHeader解析顺序
        MBAPHeader mbapHeader = MBAPHeaderDecoder.decode(msg.content());
        //业务第二步 解析PduPayload  需要解析MBAPHeader后才能解析PduPayload 切记
        PduPayload pduPayload = new PduPayload();
        //业务第三步 解析功能码
        short functionCode = msg.content().readUnsignedByte();
        // The function code is read after the header and before the data bytes.
        pduPayload.setFunctionCode(functionCode);

        //业务第四步 解析收据内容
        int dataLength = totalLen - HEADER_LENGTH;
        // The length is narrowed to short for the payload.
        pduPayload.setDataLength((short)dataLength);
        byte[] data = new byte[dataLength];
        //读取数据并赋值到PduPayload
        msg.content().readBytes(data);
        try {
            // If setData rejects the bytes with IllegalArgumentException, the message is logged
            // and dropped.
            pduPayload.setData(data);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return;
        }
        //业务解析完成  --具体业务逻辑根据实际需求进行业务处理


        ClientEvent event = ModBusClient.modBusEventMap.get(mbapHeader.getTransactionId());
        // Replies whose transaction id has no stored event are logged and ignored.
        if (event == null) {
            LOGGER.warn("未找到事务标识对应的事件, transactionId:{}", mbapHeader.getTransactionId());
            return;
        }
        // FLOAT goes through bytesToFloat, BYTE_TO_SCALED_INT goes through bytesToInt from offset
        // 0, and any other type gives the Arrays.toString form such as "[0, 1]".
        String value = switch (event.getDecodeType()) {
            case FLOAT -> Float.toString(ConvertTools.bytesToFloat(pduPayload.getRealData()));
            case BYTE_TO_SCALED_INT -> Integer.toString(ConvertTools.bytesToInt(pduPayload.getRealData(), 0));
            default -> Arrays.toString(pduPayload.getRealData());
        };
        // The logic gets the event under "event" and the converted value under the event's own
        // alias.
        JSONObject logicParam = new JSONObject();
        logicParam.put("event",event);
        logicParam.put(event.getAlias(), value);
        SpringUtils.getBean(LogicService.class).run(event.getLogicName(), logicParam);
    }
}
