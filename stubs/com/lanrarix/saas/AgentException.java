// Stand-in for the SaaS agent library's exception, which is not available here.
package com.lanrarix.saas;

public class AgentException extends Exception {

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }

}
