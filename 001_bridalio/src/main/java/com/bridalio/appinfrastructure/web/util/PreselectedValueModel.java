package com.bridalio.appinfrastructure.web.util;

/**
 * A value already chosen in a suggestion field: its id and the text shown for it.
 */
public class PreselectedValueModel {

    private final Object id;
    private final String name;

    public PreselectedValueModel(final Object id, final String name) {
        this.id = id;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
