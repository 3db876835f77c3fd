/*
 * Lists the two database kinds the tool can connect to.
 */
package com.bridalio.db.dbapi;

public enum ConnectionType {
	PGSQL, MSSQL;
}
