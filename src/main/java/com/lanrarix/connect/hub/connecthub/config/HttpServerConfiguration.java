/*
 * Adds a second Tomcat connector next to the primary one, on the port from
 * server.jobcontroller-port. When the embedded server factory is customized, the customizer bean
 * reads the bound SSL properties. With SSL enabled, it makes the extra connector secure and
 * applies the factory's SSL settings to it reflectively; otherwise it clears SSL on the factory.
 */
package com.lanrarix.connect.hub.connecthub.config;

import com.lanrarix.connect.common.exceptions.CommonRuntimeException;
import com.lanrarix.connect.hub.onpremise.core.config.web.ssl.PreciselySSLProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11NioProtocol;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@EnableConfigurationProperties(PreciselySSLProperties.class)
public class HttpServerConfiguration {

    @Value("${server.jobcontroller-port:8282}")
    private Integer serverHttpPort;

    @Autowired
    private PreciselySSLProperties sslProperties;

    /**
     * Non-static inner class, so it reads the outer instance's injected port and SSL properties
     * when customize runs.
     */
    public class TomcatWebServerHttpPortCustomizer
            implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

        @Override
        public void customize(TomcatServletWebServerFactory factory) {

            final PreciselySSLProperties.ExtendedSSL ssl = sslProperties.getSsl();
            // SSL counts as enabled only when the ssl block is present and its enabled flag is
            // set; a missing block means plain HTTP.
            final boolean sslEnabled = ssl != null && ssl.isEnabled();
            log.info("Configuring additional tomcat Http{} connector on port {}",
                    sslEnabled ? "s" : "",
                    serverHttpPort);

            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setPort(serverHttpPort);
            if (sslEnabled) {
                connector.setScheme("https");
                connector.setSecure(true);
                // The cast holds because the connector was created with the Http11NioProtocol
                // class name above.
                final Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
                protocol.setSSLEnabled(true);
                // The factory's SSL is set before customizeSsl runs, because the reflective call
                // gets only the connector and takes the SSL settings from the factory; the primary
                // connector uses them too.
                factory.setSsl(ssl);
                customizeSsl(factory, connector);
            } else {
                // Clearing the factory's SSL leaves the primary connector on plain HTTP as well,
                // matching the extra one.
                factory.setSsl(null);
            }
            factory.addAdditionalTomcatConnectors(connector);
        }
    }

    @Bean
    public WebServerFactoryCustomizer containerCustomizer() {
        return new TomcatWebServerHttpPortCustomizer();
    }

    // applies the factory's SSL setup to the extra connector through its non-public customizeSsl method
    void customizeSsl(TomcatServletWebServerFactory factory, Connector connector) {
        try {
            // getDeclaredMethod finds only a method declared on TomcatServletWebServerFactory
            // itself; if it is absent or the call fails, the wrapped exception aborts server
            // customization.
            Method customizeSsl = TomcatServletWebServerFactory.class.getDeclaredMethod("customizeSsl", Connector.class);
            customizeSsl.setAccessible(true);
            customizeSsl.invoke(factory, connector);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new CommonRuntimeException(e);
        }
    }

    void setServerHttpPort(Integer serverHttpPort) {
        this.serverHttpPort = serverHttpPort;
    }

}
