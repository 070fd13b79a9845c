/*
 * Bound by Spring Boot from the socket.servers and socket.clients lists and injected into
 * SocketServerManager, which starts one MQTT listener per server and one Modbus client per client.
 */
package com.af.v4.system.common.socket.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * application.yml 中的 socket 配置: MQTT 服务端和 Modbus 客户端
 */
@ConfigurationProperties(prefix = "socket")
public class SocketConfig {
    /**
     * Empty by default, so a missing section starts nothing.
     */
    private List<SocketConfigItem> servers = new ArrayList<>();
    private List<SocketClientConfigItem> clients = new ArrayList<>();

    public List<SocketConfigItem> getServers() {
        return servers;
    }

    public void setServers(List<SocketConfigItem> servers) {
        this.servers = servers;
    }

    public List<SocketClientConfigItem> getClients() {
        return clients;
    }

    public void setClients(List<SocketClientConfigItem> clients) {
        this.clients = clients;
    }
}
