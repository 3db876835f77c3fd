/*
 * Contract for values that expose a message id; ErrorMessageKey implements it.
 */
package com.bridalio.gettext;

public interface LocalizedResource {

    String getMessageId();
}
