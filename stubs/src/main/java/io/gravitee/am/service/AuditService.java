package io.gravitee.am.service;

import io.gravitee.am.service.reporter.builder.AuditBuilder;

/**
 * Stand-in for the host gateway's audit service; the host hands in the implementation.
 */
public interface AuditService {

    void report(AuditBuilder<?> builder);
}
