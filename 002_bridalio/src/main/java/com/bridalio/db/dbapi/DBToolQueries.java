/*
 * Runs statements over the single connection that doConnect opens and stores. doCreateAction and
 * doSQLAction both use that connection and close it in a finally block, so another action needs a
 * fresh doConnect.
 */
package com.bridalio.db.dbapi;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class DBToolQueries {

	private DBTool dbTool = null;
	/**
	 * Stays null until doConnect runs; calling either action method before that fails on
	 * prepareStatement.
	 */
	private Connection con = null;

	public DBToolQueries(DBTool dbTool) {
		this.dbTool = dbTool;
	}

	public void doConnect(boolean toDB) throws SQLException {
		log("DB: Connecting to " + dbTool.getURL(toDB));
		con = dbTool.getConnection(toDB);
	}

	public void doCreateAction() throws SQLException {
		try {
			String query = null;
			// double embedded quotes so the name stays one quoted identifier
			String dbName = String.valueOf(dbTool.getDBName()).replace("\"", "\"\"");
			// Quoting keeps the name as given, including its letter case, rather than letting the
			// server fold it.
			switch (dbTool.getType()) {
			case MSSQL:
				query = "CREATE DATABASE \"" + dbName + "\"";
				break;
			case PGSQL:
				query = "CREATE DATABASE \"" + dbName
					+ "\" WITH ENCODING='UTF8'";
				break;
			default:
				break;
		    }

			log("DB: Trying to create database");
			PreparedStatement st = con.prepareStatement(query);
			st.executeUpdate();
			st.close();
			log("DB: Done");
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	static void log(String text) {
		System.out.println(System.currentTimeMillis() + ": " + text);
	}

	public void doSQLAction(String sql) throws SQLException, IOException {
		
		PreparedStatement st = con.prepareStatement(sql);

		try {
			// With a result file, the SQL must return rows. Only the first column of the first row
			// is written, and the file is still created, empty, when there are no rows or the
			// value is null.
			if(dbTool.getResultFile() != null){
				ResultSet rs = st.executeQuery();
				try (FileWriter f = new FileWriter(dbTool.getResultFile())) {
					if (rs.next()){
						String result = rs.getString(1);
						if (result != null){
							f.write(result);
						}
					}
				}
				rs.close();
			} else {
				st.execute();
			}
			
			log("DB: Done");
		} finally {
			if (st != null) {
				
				// Warnings are logged in finally, so they appear even when execution threw.
				for (SQLWarning warn = st.getWarnings(); warn != null; warn = warn
						.getNextWarning()) {
					log("DB: " + warn);
				}
				st.close();
			}
			if (con != null) {
				con.close();
			}
		}
	}

}
