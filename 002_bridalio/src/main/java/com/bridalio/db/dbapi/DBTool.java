/*
 * Holds connection settings parsed from key=value arguments and turns them into a JDBC URL and a
 * connection. The constructor only records values. buildDriver must run next to check the required
 * settings and load the driver class for the chosen type. getURL relies on type having been set.
 * getURL builds either a server-only URL or one that names the database, and getConnection passes
 * it, with the stored user and password, to DriverManager.
 */
package com.bridalio.db.dbapi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBTool {

	private ConnectionType type;
	private String database = null;
	private String user = null;
	private String pass = null;
	private String ip = null;
	private String ssl = null;
	private String port = null;
	private String sqlFileOrCmd = null;
	private String instance = null;
	private String domain = null;
	private String resultFile = null;
	/**
	 * Used when no action= argument is given.
	 */
	private DBAction action = DBAction.TEST_EMPTY;

	public DBTool(String[] args) {

		String key, value;
		// Keys match case-insensitively while values keep their case. An argument with no '=', or
		// one starting with '=', is used whole as the key with an empty value, so it falls to the
		// last branch. Because that branch stores the whole argument, "update t set x=1" gets the
		// key "update t set x", matches nothing and is kept intact as the command.
		for (String arg : args) {
			int index = arg.indexOf("=");
			if (index > 0 & index < arg.length()) {
				key = arg.substring(0, index).toLowerCase();
				value = arg.substring(index + 1);

			} else {
				key = arg;
				value = "";
			}

			if ("port".equals(key)) {
				// An empty port, instance, ssl or domain value leaves the field null, so the
				// setting counts as unset.
				if (!("".equals(value))) {
					port = value;
					log("port '" + value + "'");
				}
			} else if ("instance".equals(key)) {
				if (!("".equals(value))) {
					instance = value;
					log("instance '" + value + "'");
				}
			} else if ("ssl".equals(key)) {
				if (!("".equals(value))) {
					ssl = value;
					log("ssl '" + value + "'");
				}
			} else if ("type".equals(key)) {
				// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name
				// such as "pgsql". DBBuilder catches this as a bad-driver error.
				type = Enum.valueOf(ConnectionType.class, value);
				log("type '" + value + "'");
			} else if ("user".equals(key)) {
				user = value;
				log("user '" + value + "'");
			} else if ("pass".equals(key)) {
				pass = value;
				log("password '*******'");
			} else if ("domain".equals(key)) {
				if (!("".equals(value))) {
					domain = value;
					log("domain '" + value + "'");
				}
			} else if ("database".equals(key)) {
				// Unlike port, an empty database= value is stored as an empty string and so passes
				// the null check in buildDriver.
				database = value;
				log("database '" + value + "'");
			} else if ("ip".equals(key)) {
				ip = value;
				log("ip '" + value + "'");
			} else if ("action".equals(key)) {
				action = Enum.valueOf(DBAction.class, value);
				log("action '" + value + "'");
			} else if ("resultfile".equals(key)) {
				resultFile = value;
				log("resultFile '" + value + "'");
			} else {
				sqlFileOrCmd = arg;
				log("sql file or command: " + arg);
			}
		}
	}

	/**
	 * Checks run in order, and the first missing setting throws IllegalStateException. When domain
	 * is set, user and password may be omitted, which matches the integratedSecurity option that
	 * getURL adds for MSSQL.
	 */
	public void buildDriver() {
		
		if (database == null) {
			throw (new IllegalStateException(
					"Database NAME must not be empty!"));
		}

		if (user == null && domain == null) {
			throw (new IllegalStateException(
					"Database USER must not be empty!"));
		}

		if (pass == null && domain == null) {
			throw (new IllegalStateException(
					"Database PASSWORD must not be empty!"));
		}

		if (ip == null) {
			throw (new IllegalStateException("Database IP must not be empty!"));
		}

		if (type == null) {
			throw (new IllegalStateException(
					"Database TYPE must not be empty!"));
		}
		// Any exception in this block, including the PGSQL domain and instance checks, is replaced
		// by the generic "Unable to load JDBC driver" message. The real cause is only logged.
		try {
			switch (type) {
			case MSSQL:
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
						.newInstance();
				break;
			case PGSQL:
				if (domain != null) {
					throw new IllegalStateException(
							"Domain not supported with PGSQL!");
				}
				if (instance != null) {
					throw new IllegalStateException(
							"Instance name not supported with PGSQL!");
				}
				Class.forName("org.postgresql.Driver").newInstance();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			log("Unable to load driver: " + e);
			throw new IllegalStateException("Unable to load JDBC driver");
		}

	}

	public String getURL(boolean withDB) {
		String url = null;
		String portString = (port != null) ? ":" + port : "";
		// parseBoolean is true only for "true" in any case, so any other or missing value adds
		// nothing. Only the PGSQL URL uses this string.
		String sslString = Boolean.parseBoolean(ssl)?
				"?ssl=true"
				: "";
		// A switch on a null type throws NullPointerException, so buildDriver must have succeeded
		// first.
		switch (type) {
		case MSSQL:
			String dbString = "";
			if (withDB && database != null)
				dbString = ";databaseName=" + database;

			String instString = (instance != null) ? ";instanceName="
					+ instance : "";
			String domainString = (domain != null) ? ";integratedSecurity=true"
					: "";
			url = "jdbc:sqlserver://" + ip + portString + dbString
					+ ";appName=SafeQ;ssl=request" + instString + domainString;
			break;
		case PGSQL:			
			String dbString2;
			if (withDB && database != null)
				dbString2 = "/" + database;
			else
				dbString2 = "/postgres";
			url = "jdbc:postgresql://" + ip + portString + dbString2 + sslString;
			break;
		default:
			break;
		}
		if (url == null) {
			throw (new IllegalStateException("Database URL must not be empty!"));
		}
		return url;
	}

	void log(String text) {
		System.out.println(System.currentTimeMillis() + ": " + text);
	}

	public DBAction getAction() {
		return action;
	}

	public String getSqlFileOrCmd() {
		return sqlFileOrCmd;
	}

	/**
	 * user and pass may be null here when domain is set.
	 */
	public Connection getConnection(boolean toDB) throws SQLException {
		return DriverManager.getConnection(getURL(toDB), user, pass);
	}

	public ConnectionType getType() {
		return type;
	}

	public String getDBName() {
		return database;
	}

	public String getResultFile() {
		return resultFile;
	}

}
