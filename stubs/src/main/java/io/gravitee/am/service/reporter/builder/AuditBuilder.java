package io.gravitee.am.service.reporter.builder;

import io.gravitee.am.model.Reference;
import io.vertx.rxjava3.ext.web.RoutingContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host gateway's audit builder: each call records one value and returns the
 * builder, so that calls chain, and the audit service reads back what was set.
 */
public abstract class AuditBuilder<T extends AuditBuilder<T>> {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private Throwable throwable;

    public static <T extends AuditBuilder<T>> T builder(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create audit builder " + type.getName(), e);
        }
    }

    public T reference(Reference reference) {
        return set("reference", reference);
    }

    public T ipAddress(RoutingContext context) {
        return set("ipAddress", context.request().remoteAddress().host());
    }

    public T userAgent(RoutingContext context) {
        return set("userAgent", context.request().getHeader("User-Agent"));
    }

    public T throwable(Throwable throwable) {
        this.throwable = throwable;
        return set("error", throwable.getMessage());
    }

    @SuppressWarnings("unchecked")
    protected T set(String key, Object value) {
        values.put(key, value);
        return (T) this;
    }

    /**
     * An audit with a throwable records a failure; any other a success.
     */
    public String status() {
        return throwable == null ? "SUCCESS" : "FAILURE";
    }

    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }
}
