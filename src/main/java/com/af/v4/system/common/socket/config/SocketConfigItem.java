/*
 * Settings for one MQTT listener: its port, decode type, logic name, and the username and password
 * a CONNECT must carry.
 */
package com.af.v4.system.common.socket.config;

/**
 * 一个 MQTT 服务端的配置
 */
public class SocketConfigItem {
    /**
     * Also the key, as a string, under which SocketServerManager records this item.
     */
    private int port;
    private DecodeType decodeType = DecodeType.STRING;
    private String logicName;
    /**
     * MqttMsgBackTest shows that a CONNECT with a wrong or missing password is refused with bad
     * username or password.
     */
    private String username;
    private String password;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public DecodeType getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(DecodeType decodeType) {
        this.decodeType = decodeType;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
