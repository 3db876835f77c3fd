/*
 * Computes, once per call, the context path joined with the given path, e.g. "/shop" and "/orders"
 * give "/shop/orders", and returns a supplier of fresh builders starting from it.
 */
package com.bridalio.appinfrastructure.web.util;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Supplies builders of links below a path of this application.
 */
public final class UriComponentsBuilderSupplier {

    private UriComponentsBuilderSupplier() {
    }

    public static Supplier<UriComponentsBuilder> relativePathBuilder(final HttpServletRequest request, final String path) {
        // Computed eagerly, so the supplier no longer needs the request.
        final String base = ServletUriComponentsBuilder.fromContextPath(request).path(path).build().getPath();
        return () -> UriComponentsBuilder.fromPath(base);
    }
}
