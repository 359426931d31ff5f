/*
 * Boots the Spring application with Feign clients, scheduling and async support on, and the
 * default user-details auto-configuration excluded. main builds the SpringApplication and hands it
 * to runApp, which registers a logging listener and a started-event listener before running. Once
 * the context has started, that listener looks up the agent plugin bean and initializes it: a
 * missing bean only logs a warning, while a plugin failure is rethrown unchecked.
 */
package com.lanrarix.connect.hub.connecthub;

import com.lanrarix.connect.common.exceptions.CommonRuntimeException;
import com.lanrarix.connect.common.listener.LoggingListener;
import com.lanrarix.connect.hub.agent.service.plugin.ConnectAgentPluginImp;
import com.lanrarix.saas.AgentException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@EnableFeignClients(basePackages = {"com.lanrarix.connect.hub.agent", "com.lanrarix.connect.hub.jobcontroller"})
@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@ComponentScan(basePackages = {"com.lanrarix.connect.hub.jobcontroller.*", "com.lanrarix.connect.hub.agent.*", "com.lanrarix.connect.hub.connecthub.*"})
@EnableScheduling
@EnableAsync
public class ConnectHubApplication {

    public static void main(String[] args) {
        runApp(new SpringApplication(ConnectHubApplication.class), args);
    }

    // Listeners must be added before run(args), because run publishes the events they receive; the
    // application is passed in rather than built here.
    static void runApp(SpringApplication app, String[] args) {
        app.addListeners(new LoggingListener("precisely.connect.agent.storage.logs"));
        // ApplicationStartedEvent fires after the context is refreshed, so the plugin bean and its
        // dependencies already exist when it is looked up.
        app.addListeners((ApplicationStartedEvent event) -> {
            ConfigurableApplicationContext appContext = event.getApplicationContext();
            try {
                initializeAgentPlugin(appContext);
            } catch (NoSuchBeanDefinitionException e) {
                // the SaaS agent plugin is optional; startup continues without it
                log.warn("CLOUD AGENT SAAS PLUGIN NOT LOADED");
            }
        });
        app.setBannerMode(Banner.Mode.LOG);
        app.run(args);
    }

    private static void initializeAgentPlugin(ConfigurableApplicationContext appContext) {
        // getBean by type throws NoSuchBeanDefinitionException when no such bean exists, which the
        // listener turns into a warning.
        final ConnectAgentPluginImp connectAgentPlugin = appContext.getBean(ConnectAgentPluginImp.class);
        try {
            connectAgentPlugin.initializePlugin();
        } catch (AgentException e) {
            // Wrapping the checked AgentException lets it leave the listener lambda; unlike a
            // missing bean it is not caught, so it fails startup.
            throw new CommonRuntimeException(e);
        }
    }

}
