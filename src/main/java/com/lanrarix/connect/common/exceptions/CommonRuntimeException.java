package com.lanrarix.connect.common.exceptions;

/**
 * Unchecked wrapper for failures that stop the hub.
 */
public class CommonRuntimeException extends RuntimeException {

    public CommonRuntimeException(Throwable cause) {
        super(cause);
    }

}
