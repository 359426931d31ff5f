/*
 * Boots the whole hub four ways: plain HTTP with a log folder, HTTPS from a test keystore, a
 * reachable stub SaaS, and an unreachable one. start captures each context through an
 * ApplicationStartedEvent listener and probes every Tomcat connector.
 */
package com.lanrarix.connect.hub.connecthub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.connect.common.exceptions.CommonRuntimeException;
import com.lanrarix.saas.AgentException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class ConnectHubApplicationTest {

    private static final String KEYSTORE = "src/test/resources/test-keystore.p12";

    /**
     * Filled by the listener added in start and closed after each test, so a failed test leaves no
     * server running.
     */
    private final List<ConfigurableApplicationContext> contexts = new ArrayList<>();

    @AfterEach
    void closeContexts() {
        contexts.forEach(ConfigurableApplicationContext::close);
    }

    // starts the hub on free ports; checks that each of its two connectors answers 404 on / over the scheme
    private void start(HttpClient client, String scheme, String... args) throws Exception {
        SpringApplication app = new SpringApplication(ConnectHubApplication.class);
        // Port 0 lets the OS pick free ports for both connectors; default properties give way to
        // the arguments passed in.
        app.setDefaultProperties(Map.of("server.port", "0", "server.jobcontroller-port", "0"));
        app.addListeners((ApplicationStartedEvent event) -> contexts.add(event.getApplicationContext()));
        ConnectHubApplication.runApp(app, args);
        // JUnit makes a new instance per test and each test starts once, so index 0 is the context
        // just started.
        var server = (TomcatWebServer) ((ServletWebServerApplicationContext) contexts.get(0)).getWebServer();
        Connector[] connectors = server.getTomcat().getService().findConnectors();
        assertEquals(2, connectors.length);
        for (Connector connector : connectors) {
            var request = HttpRequest.newBuilder(URI.create(scheme + "://localhost:" + connector.getLocalPort())).build();
            // A 404 instead of a connection or handshake error shows the connector serves the
            // scheme.
            assertEquals(404, client.send(request, BodyHandlers.discarding()).statusCode());
        }
    }

    @Test
    void startsWithoutPluginAndLogsToTheGivenFolder(@TempDir Path logs) throws Exception {
        start(HttpClient.newHttpClient(), "http", "--precisely.connect.agent.storage.logs=" + logs);
        // Checks that logging followed the storage.logs argument into the temp folder and that,
        // with no SaaS URL, the plugin was skipped.
        assertTrue(Files.readString(logs.resolve("spring.log")).contains("CLOUD AGENT SAAS PLUGIN NOT LOADED"));
    }

    @Test
    void servesBothPortsOverHttps() throws Exception {
        var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the server's own keystore lets the client accept its certificate.
        trust.init(KeyStore.getInstance(new File(KEYSTORE), "changeit".toCharArray()));
        var sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trust.getTrustManagers(), null);
        start(HttpClient.newBuilder().sslContext(sslContext).build(), "https", "--server.ssl.enabled=true",
                "--server.ssl.key-store=" + KEYSTORE, "--server.ssl.key-store-password=changeit");
    }

    @Test
    void loadsThePluginFromTheSaas() throws Exception {
        AtomicReference<URI> requested = new AtomicReference<>();
        HttpServer saas = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        saas.createContext("/", exchange -> {
            requested.set(exchange.getRequestURI());
            // Length -1 sends the 200 with no body; the recorded URI lets the test check the
            // requested path.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        saas.start();
        try {
            start(HttpClient.newHttpClient(), "http",
                    "--precisely.connect.agent.saas.url=http://localhost:" + saas.getAddress().getPort() + "/saas");
            assertEquals(URI.create("/saas"), requested.get());
        } finally {
            // stop(0) shuts down without waiting, in finally so a failed start does not leave the
            // stub bound.
            saas.stop(0);
        }
    }

    @Test
    void stopsWhenTheSaasCannotBeReached() throws Exception {
        int closedPort;
        // Binding and then closing a socket gives a port nothing listens on, so the plugin's GET
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        var e = assertThrows(CommonRuntimeException.class,
                () -> start(null, null, "--precisely.connect.agent.saas.url=http://localhost:" + closedPort));
        // The plugin's AgentException is expected as the direct cause of the wrapper.
        assertInstanceOf(AgentException.class, e.getCause());
    }

}
