/*
 * Captures the embedded servlet web server's port from Spring's initialized event so other beans
 * can read it; port stays 0 before then.
 */
package net.normelia.csc.service;

import lombok.Getter;

import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ServerPortService {

    @Getter
    private int port;

    @EventListener
    public void onApplicationEvent(ServletWebServerInitializedEvent event) {
        this.port = event.getWebServer().getPort();
    }

}
