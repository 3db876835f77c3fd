package com.bridalio.appinfrastructure.web.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the rows checked in a list (request parameter {@code items}).
 */
public class SelectedLongsCommand {

    private List<Long> items = new ArrayList<>();

    public List<Long> getItems() {
        return items;
    }

    public void setItems(final List<Long> items) {
        this.items = items;
    }
}
