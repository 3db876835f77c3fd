/*
 * Direction of a sort; AbstractDao orders descending only for DESC.
 */
package com.bridalio.appinfrastructure.db.filtering;

public enum SortOrder {
    ASC,
    DESC
}
