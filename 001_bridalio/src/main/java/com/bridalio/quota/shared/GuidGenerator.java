/*
 * Produces a GUID as the text form of a random version-4 UUID.
 */
package com.bridalio.quota.shared;

import java.util.UUID;

public class GuidGenerator {

    private GuidGenerator() {
    }

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }
}
