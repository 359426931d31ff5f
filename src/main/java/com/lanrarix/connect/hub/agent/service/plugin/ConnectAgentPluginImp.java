/*
 * A single GET on the configured SaaS address is the whole plugin load; any RestClientException
 * becomes an AgentException naming the address, and success is logged.
 */
package com.lanrarix.connect.hub.agent.service.plugin;

import com.lanrarix.saas.AgentException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The cloud agent SaaS plugin; loaded only when the SaaS address is set.
 */
@Slf4j
@Component
@ConditionalOnProperty("precisely.connect.agent.saas.url")
public class ConnectAgentPluginImp {

    @Value("${precisely.connect.agent.saas.url}")
    private String saasUrl;

    public void initializePlugin() throws AgentException {
        try {
            // A fresh RestTemplate on each call; its default error handler throws on 4xx and 5xx,
            // so only a successful status reaches the log line.
            new RestTemplate().getForEntity(saasUrl, String.class);
        } catch (RestClientException e) {
            throw new AgentException("Cannot connect to the cloud agent SaaS at " + saasUrl, e);
        }
        log.info("CLOUD AGENT SAAS PLUGIN LOADED from {}", saasUrl);
    }

}
