/*
 * Runs the whole application against a local Modbus device process on port 5020 and real MQTT
 * clients on port 1883, with LogicService spied so that each test can check which logic was called
 * and with what parameters. The device is started once for the class and killed afterwards. The
 * Spring context, with its server and clients, is shared by all tests.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * The program as application.yml sets it up: the MQTT server on 1883 and the Modbus client
 * polling the device stand-in, started here with the README's command, on 127.0.0.1:5020.
 */
@SpringBootTest
class SocketJobsTest {
    private static Process device;

    @MockitoSpyBean
    private LogicService logicService;

    @BeforeAll
    static void startDevice() throws Exception {
        // The arguments are the port and the register words the device answers with, and stderr is
        // merged so one stream carries all output. The readLine below returns null if the process
        // exits first, and setup then goes on without a listening device.
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ModbusDevice.java", "5020", "41AC", "0000", "012C").redirectErrorStream(true).start();
        // the device prints its first line once it listens
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    /**
     * A Paho client with in-memory persistence and the username and password the server must
     * accept; a refused connect throws MqttException.
     */
    private static MqttClient connect(String clientId) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("device");
        options.setPassword("device123".toCharArray());
        client.connect(options);
        return client;
    }

    @Test
    void publishReachesSubscriberAndLogic() throws Exception {
        MqttClient publisher = connect("publisher");
        MqttClient subscriber = connect("subscriber");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The callback runs on Paho's thread, so results cross to the test through a blocking
        // queue.
        subscriber.subscribe("devices/+/data", 1, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));

        publisher.publish("devices/7/data", "21.5".getBytes(StandardCharsets.UTF_8), 1, false);

        assertEquals("devices/7/data 21.5", received.poll(5, TimeUnit.SECONDS));
        // timeout(5000) retries the check until a matching call arrives, since the call is made
        // off the test thread.
        verify(logicService, timeout(5000)).run(eq("mqttReport"), argThat(params -> "21.5".equals(params.get("value"))
                && new JSONObject(params.getString("address")).getString("topic").equals("devices/7/data")));
        subscriber.unsubscribe("devices/+/data");
        // After unsubscribing, a QoS 0 publish to the same topic must not arrive; one second of
        // silence is taken as proof.
        publisher.publish("devices/7/data", "22".getBytes(StandardCharsets.UTF_8), 0, false);
        assertNull(received.poll(1, TimeUnit.SECONDS));
        publisher.disconnect();
        subscriber.disconnect();
    }

    @Test
    void qos2MessageIsForwardedOnceOnRelease() throws Exception {
        MqttClient publisher = connect("publisher2");
        MqttClient subscriber = connect("subscriber2");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        subscriber.subscribe("alarm/#", 2, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        // returns once PUBREC, PUBREL and PUBCOMP have passed
        publisher.publish("alarm/pump/1", "leak".getBytes(StandardCharsets.UTF_8), 2, false);

        assertEquals("leak", received.poll(5, TimeUnit.SECONDS));
        // A second poll that stays empty shows the message is forwarded once, not on both PUBLISH
        // and PUBREL.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        publisher.disconnect();
        subscriber.disconnect();
    }

    @Test
    void modbusEventsAreReadDecodedAndHandedToLogic() {
        // opt returns null when a call lacks the key, so other reports fail the matcher rather
        // than throwing.
        verify(logicService, timeout(15000).atLeastOnce()).run(eq("modbusReport"), argThat(params -> "21.5".equals(params.opt("temperature"))));
        verify(logicService, timeout(15000).atLeastOnce()).run(eq("modbusReport"), argThat(params -> "300".equals(params.opt("count"))));
    }

    @Test
    void eventsOnTheSameRegistersAreEachMatchedToTheirOwnRequest() throws Exception {
        // Two events on the same registers; ClientEvent does not override equals, so containsAll
        // needs both exact instances in the map.
        SocketClientConfigItem item = new SocketClientConfigItem();
        item.setAddress("localhost:5020");
        item.setEvents(List.of(new ClientEvent(), new ClientEvent()));
        for (ClientEvent event : item.getEvents()) {
            event.setAlias("raw");
            event.setAddress("0000");
            event.setLength(2);
            // A 60-second period, far beyond the 5-second wait below.
            event.setTime(60);
        }
        ModBusClient client = new ModBusClient();
        client.start(item);
        // Polls up to 50 times, 100 ms apart, for about 5 seconds, stopping once both are present.
        for (int i = 0; i < 50 && !ModBusClient.modBusEventMap.values().containsAll(item.getEvents()); i++) {
            Thread.sleep(100);
        }
        // Destroyed before asserting, so the connection closes whatever the outcome.
        client.destroy();
        assertTrue(ModBusClient.modBusEventMap.values().containsAll(item.getEvents()));
    }
}
