/*
 * Command-line entry point that parses key=value arguments into a DBTool, checks them and loads
 * the JDBC driver, then wraps the tool in a DBToolQueries and runs the chosen action. TEST_DB,
 * CREATE and RUN_SQLCMD each open a connection with doConnect before any query runs, because the
 * query methods work on that stored connection. Failures are printed and mapped to the numeric
 * codes declared below. main passes the result to the process exit status.
 */
package com.bridalio.db.dbapi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Scanner;

public class DBBuilder {
	public static final int ERR_OK = 0;
	public static final int ERR_IO = 1;
	public static final int ERR_BADDRIVER = 2;
	public static final int ERR_BAD_SQL_SOURCE = 3;
	public static final int ERR_DBACCESS = 4;
	public static final int ERR_SQL_ERROR = 7;

	/**
	 * With no arguments it prints usage and returns 0. Otherwise it returns one of the ERR_ codes,
	 * except that a driver failure or a create failure calls exit directly and never returns.
	 */
	public int process(String[] args) {
		if (args.length == 0) {
			System.out
					.println("Usage: DBBuilder type=<MSSQL|PGSQL> user=<user> pass=<pass> ip=<db_ip> [port=<db_port>] database=<db_name> [instance=<instance>] [domain=<domain>] action=<action> [resultFile=<fileName>] [<sqlFileName>|<sqlCommand>]");
			System.out
					.println("Actions: CREATE -- creates new empty DB");
			System.out
					.println("         TEST_EMPTY -- tests that the DB exists and is EMPTY");
			System.out
					.println("         TEST_DB -- tests whether the DB exists and what SafeQ version, if any, it was used by");
			System.out
					.println("         RUN_SQLCMD -- executes sql command");
			System.out.println("Return codes: ");
			System.out.println("         0 -- operation ended OK");
			System.out.println("         1 -- error while writing result file");
			System.out.println("         2 -- invalid configuration or missing JDBC driver (see log)");
			System.out.println("         4 -- unable to access database (see log)");
			System.out.println("         7 -- SQL query failed (see log)");
			System.out
					.println("         3 -- SQL file is invalid (see log)");
			return 0;
		}
		DBTool dbTool = null;

		try {
			dbTool = new DBTool(args);
			dbTool.buildDriver();
		} catch (IllegalStateException | IllegalArgumentException e) {
			System.out.println("(Getting driver class): " + e.getMessage());
			// This ends the process, so dbTool is never null after this catch.
			exit(ERR_BADDRIVER);
		}
		DBToolQueries dbQuery = new DBToolQueries(dbTool);

		// TEST_EMPTY, the parse default, reaches the default branch and returns ERR_OK without
		// connecting.
		switch (dbTool.getAction()) {
		case TEST_DB:
			try {
				// Connecting to the server alone first separates server-level failures (code 2)
				// from a missing or inaccessible database (code 4).
				dbQuery.doConnect(false);
			} catch (SQLException e) {
				System.out
						.println("(connecting to server without specifying the database): "
								+ e.getMessage());
				return ERR_BADDRIVER;
			}
			try {
				dbQuery.doConnect(true);
			} catch (SQLException e) {
				System.out.println("(connecting to the database): "
						+ e.getMessage());
				return ERR_DBACCESS;
			}
			break;
		case CREATE:
			try {
				// CREATE connects without naming the database, since that database does not exist
				// yet.
				dbQuery.doConnect(false);
			} catch (SQLException e) {
				System.out
						.println("(connecting to server without specifying the database): "
								+ e.getMessage());
				return ERR_BADDRIVER;
			}
			try {
				dbQuery.doCreateAction();
			} catch (SQLException e) {
				System.out.println("(creating action on the server): "
						+ e.getMessage());
				exit(ERR_SQL_ERROR);
			}
			break;
		case RUN_SQLCMD:
			try {
				dbQuery.doConnect(true);
			} catch (SQLException e) {
				System.out.println("(connecting to the database): "
						+ e.getMessage());
				return ERR_DBACCESS;
			}
			try {
				String sql;
				if (dbTool.getAction() == DBAction.RUN_SQLCMD)
					sql = dbTool.getSqlFileOrCmd();
				else {
					if (dbTool.getSqlFileOrCmd() == null) {
						throw new FileNotFoundException("Not specified SQL file name!");
					}
					Scanner scan = new Scanner(new File(dbTool.getSqlFileOrCmd()), "utf-8");
					scan.useDelimiter("\\Z");
					sql = scan.next();
					scan.close();
				}
				// doSQLAction closes the connection itself, whether it succeeds or throws.
				dbQuery.doSQLAction(sql);
			} catch (FileNotFoundException e) {
				System.out.println("(running SQL command):" + e.getMessage());
				return ERR_BAD_SQL_SOURCE;
			} catch (SQLException e) {
				System.out.println("(running SQL command):" + e.getMessage());
				return ERR_SQL_ERROR;
			} catch (IOException e) {
				System.out.println("(running SQL command):" + e.getMessage());
				return ERR_IO;
			}
			break;
		default:
			break;
		}
		return ERR_OK;
	}

	/**
	 * Every outcome goes through exit, so even success prints "Error code: 0".
	 */
	public static void main(String[] args) {
		DBBuilder dbBuilder = new DBBuilder();
		exit(dbBuilder.process(args));
	}
	
	/**
	 * Prints the code before System.exit so the log shows it; this method never returns.
	 */
	private static void exit(int code) {
		System.out.println("Error code: " + code);
		System.exit(code);
	}
}
