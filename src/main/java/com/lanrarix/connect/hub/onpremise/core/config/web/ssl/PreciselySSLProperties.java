package com.lanrarix.connect.hub.onpremise.core.config.web.ssl;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.server.Ssl;

/**
 * The server.ssl.* settings, shared by the main and the job controller connectors.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "server")
public class PreciselySSLProperties {

    private ExtendedSSL ssl;

    public static class ExtendedSSL extends Ssl {
    }

}
