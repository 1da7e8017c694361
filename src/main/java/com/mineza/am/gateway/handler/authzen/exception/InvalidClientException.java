/*
 * OAuth2 error for failed client authentication. It always reports error code invalid_client with
 * HTTP status 401, and it can carry an optional authenticate header value.
 */
package com.mineza.am.gateway.handler.authzen.exception;

import io.gravitee.am.common.exception.oauth2.OAuth2Exception;

/**
 * Exception thrown when client authentication fails.
 *
 */
public class InvalidClientException extends OAuth2Exception {

    /**
     * Stays null unless one of the constructors that take it is used.
     */
    private String authenticateHeader;

    public InvalidClientException() {
    }

    public InvalidClientException(String message) {
        super(message);
    }

    /**
     * Delegates to the message constructor, then stores the header value.
     */
    public InvalidClientException(String message, String authenticateHeader) {
        this(message);
        this.authenticateHeader = authenticateHeader;
    }

    public InvalidClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidClientException(String message, Throwable cause, String authenticateHeader) {
        this(message, cause);
        this.authenticateHeader = authenticateHeader;
    }

    @Override
    public String getOAuth2ErrorCode() {
        return "invalid_client";
    }

    @Override
    public int getHttpStatusCode() {
        return 401;
    }

    public String getAuthenticateHeader() {
        return this.authenticateHeader;
    }
}
