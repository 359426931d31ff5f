/*
 * Reacts to the prepared environment by copying the value of the property named at construction
 * into logging.file.path; getOrder places it ahead of Spring Boot's logging listener, so the
 * copied value is seen.
 */
package com.lanrarix.connect.common.listener;

import java.util.Map;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Points logging.file.path at the folder named by the given property, so spring.log is written there.
 */
public class LoggingListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    private final String logsPathProperty;

    public LoggingListener(String logsPathProperty) {
        this.logsPathProperty = logsPathProperty;
    }

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        final ConfigurableEnvironment environment = event.getEnvironment();
        final String logsPath = environment.getProperty(logsPathProperty);
        // An unset property adds nothing, so any logging.file.path from the config files stays in
        // force.
        if (logsPath != null) {
            // addFirst gives the new source top precedence, overriding logging.file.path from
            // every other source.
            environment.getPropertySources().addFirst(
                    new MapPropertySource("loggingListener", Map.of("logging.file.path", logsPath)));
        }
    }

    // after the config files are read, before the logging system starts
    @Override
    public int getOrder() {
        return LoggingApplicationListener.DEFAULT_ORDER - 1;
    }

}
