/*
 * Operations chosen by the action= argument; parsing defaults to TEST_EMPTY.
 */
package com.bridalio.db.dbapi;

public enum DBAction {
	CREATE, TEST_EMPTY, TEST_DB, RUN_SQLCMD;
}
