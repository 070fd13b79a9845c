/*
 * Boots the Spring context, scanning components under com.af.v4.system.common rather than only
 * this package, and registering @ConfigurationProperties classes such as SocketConfig.
 */
package com.af.v4.system.common.socket;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
@ConfigurationPropertiesScan
public class SocketApplication {
    public static void main(String[] args) {
        SpringApplication.run(SocketApplication.class, args);
    }
}
