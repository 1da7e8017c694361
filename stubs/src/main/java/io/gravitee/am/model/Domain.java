package io.gravitee.am.model;

/**
 * Stand-in for the host gateway's security domain, known here by its id alone.
 */
public class Domain {

    private final String id;

    public Domain(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
