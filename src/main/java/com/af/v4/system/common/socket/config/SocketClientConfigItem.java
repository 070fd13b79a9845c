/*
 * Configures one Modbus device connection and the events it polls.
 */
package com.af.v4.system.common.socket.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个 Modbus 客户端的配置: 设备地址 host:port 和要轮询的事件
 */
public class SocketClientConfigItem {
    /**
     * host:port, split at the last colon; also the key of the device's channel in ChannelManager.
     */
    private String address;
    private List<ClientEvent> events = new ArrayList<>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<ClientEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ClientEvent> events) {
        this.events = events;
    }
}
