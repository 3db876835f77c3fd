/*
 * A sortable list column, naming the properties that AbstractDao orders by.
 */
package com.bridalio.appinfrastructure.db.filtering;

public interface SortColumn {

    String[] getColumnNames();
}
