package io.gravitee.am.common.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host gateway's URI helper.
 */
public final class UriBuilder {

    private UriBuilder() {
    }

    /**
     * Percent-decodes a URI component in UTF-8. Unlike form decoding, a '+' stays a '+'.
     *
     * @throws IllegalArgumentException when a percent escape is malformed
     */
    public static String decodeURIComponent(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
