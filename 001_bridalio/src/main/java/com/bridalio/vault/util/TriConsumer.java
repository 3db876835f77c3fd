/*
 * Three-argument counterpart of BiConsumer that accepts values and returns nothing.
 */
package com.bridalio.vault.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A a, B b, C c);
}
