package com.bridalio.appinfrastructure.web.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The GUIDs of the rows checked in a list (request parameter {@code items}).
 */
public class SelectedStringsCommand {

    private List<String> items = new ArrayList<>();

    public List<String> getItems() {
        return items;
    }

    public void setItems(final List<String> items) {
        this.items = items;
    }
}
