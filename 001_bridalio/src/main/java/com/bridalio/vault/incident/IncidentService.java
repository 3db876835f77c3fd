/*
 * Spring service that records incidents as SLF4J log lines at info, warn or error level, all in
 * one format with source, error id and both descriptions.
 */
package com.bridalio.vault.incident;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Reports incidents (problems an administrator should know about) to the incident log.
 */
@Service
public class IncidentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncidentService.class);

    /**
     * A unique id of an error, to find it in the log.
     */
    public String generateErrorMessageUid() {
        // A random UUID. The caller passes the same value to info, warn or error, so every line
        // logged with it can be found by that value.
        return UUID.randomUUID().toString();
    }

    public void info(final IncidentSource source, final String shortDescription, final String longDescription,
                     final String errorMessageUid) {
        // Placeholders are filled in order: source, error id, short description, long description.
        LOGGER.info("Incident [source:{}, errId:{}] {}: {}", source, errorMessageUid, shortDescription, longDescription);
    }

    public void warn(final IncidentSource source, final String shortDescription, final String longDescription,
                     final String errorMessageUid) {
        LOGGER.warn("Incident [source:{}, errId:{}] {}: {}", source, errorMessageUid, shortDescription, longDescription);
    }

    public void error(final IncidentSource source, final String shortDescription, final String longDescription,
                      final String errorMessageUid) {
        LOGGER.error("Incident [source:{}, errId:{}] {}: {}", source, errorMessageUid, shortDescription, longDescription);
    }
}
