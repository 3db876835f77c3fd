package com.bridalio.vault.web.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key-value information about where a request comes from (the GUI, a payment machine, ...), stored with the audit
 * events. The keys and values are set from the configuration at start-up.
 */
public class Metadata {

    public static String YPS_GUI_METADATA_KEY;
    public static String YPS_GUI_METADATA_VALUE;
    public static String YPS_SCHEDULER_METADATA_KEY;
    public static String YPS_SCHEDULER_METADATA_VALUE;
    public static String YPS_SPM_METADATA_KEY;

    private final Map<String, String> metadata;

    private Metadata(final Map<String, String> metadata) {
        this.metadata = Collections.unmodifiableMap(metadata);
    }

    public static Metadata ypsGuiMetadata() {
        return of(YPS_GUI_METADATA_KEY, YPS_GUI_METADATA_VALUE);
    }

    public static Metadata ypsSpmRechargingMetadata(final Long rechargingSessionId) {
        return of(YPS_SPM_METADATA_KEY, String.valueOf(rechargingSessionId));
    }

    private static Metadata of(final String key, final String value) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put(key, value);
        return new Metadata(metadata);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return metadata.toString();
    }
}
