package io.gravitee.am.model;

/**
 * Stand-in for the host gateway's reference to the object that an audit concerns.
 */
public record Reference(String type, String id) {

    public static Reference domain(String id) {
        return new Reference("DOMAIN", id);
    }
}
