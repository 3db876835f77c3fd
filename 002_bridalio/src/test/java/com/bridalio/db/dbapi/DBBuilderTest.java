/*
 * Drives DBBuilder.process end to end against a running PostgreSQL server. Each call is built as
 * key=value arguments from system properties, which default to a local server. A class-level hook
 * drops the test database before and after the class, so every run starts without it. The main
 * test then expects TEST_DB to fail with ERR_DBACCESS and CREATE to succeed. RUN_SQLCMD must then
 * create, fill and query a table, with the query result written to a temporary file.
 */
package com.bridalio.db.dbapi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs DBBuilder (whose TEST_DB leaves its connection open, hence FORCE) against the PostgreSQL that .ci/run starts (settings: db.host, db.port, db.user, db.password). */
public class DBBuilderTest {
	private static final String HOST = System.getProperty("db.host", "127.0.0.1");
	private static final String PORT = System.getProperty("db.port", "5432");
	private static final String USER = System.getProperty("db.user", "bridalio");
	private static final String PASS = System.getProperty("db.password", "bridalio");
	private static final String DATABASE = "dbbuilder_test";

	/**
	 * The two annotations make this run once before and once after the class. It connects to the
	 * postgres database because PostgreSQL refuses to drop the database a session is connected to.
	 */
	@BeforeClass
	@AfterClass
	public static void dropDatabase() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, PASS);
				Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
		}
	}

	/**
	 * The seven fixed arguments come first and the extras follow in order. For example, run(db,
	 * "RUN_SQLCMD", "resultFile=x", sql) passes nine strings, ending with resultFile=x and then
	 * the SQL text.
	 */
	private static int run(String database, String action, String... more) {
		String[] args = { "type=PGSQL", "user=" + USER, "pass=" + PASS, "ip=" + HOST, "port=" + PORT, "database=" + database, "action=" + action };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return new DBBuilder().process(all);
	}

	@Test
	public void createsTestsAndQueriesDatabase() throws Exception {
		// Order matters here: setup dropped the database, so TEST_DB must fail until CREATE has
		// made it.
		assertEquals(DBBuilder.ERR_DBACCESS, run(DATABASE, "TEST_DB"));
		assertEquals(DBBuilder.ERR_OK, run(DATABASE, "CREATE"));
		assertEquals(DBBuilder.ERR_OK, run(DATABASE, "TEST_DB"));

		assertEquals(DBBuilder.ERR_OK, run(DATABASE, "RUN_SQLCMD", "CREATE TABLE t (name varchar(20))"));
		assertEquals(DBBuilder.ERR_OK, run(DATABASE, "RUN_SQLCMD", "INSERT INTO t VALUES ('first')"));
		File result = File.createTempFile("dbbuilder", ".txt");
		result.deleteOnExit();
		assertEquals(DBBuilder.ERR_OK, run(DATABASE, "RUN_SQLCMD", "resultFile=" + result, "SELECT name, 1 FROM t"));
		// The assertion expects the file to hold only "first", so neither the second selected
		// column nor a line ending may appear in it.
		assertEquals("first", new String(Files.readAllBytes(result.toPath()), "UTF-8"));
	}

	@Test
	public void failingStatementGivesSqlError() {
		// This uses the existing postgres database, the same one setup connects to, so the error
		// comes from the missing table and not from the connection.
		assertEquals(DBBuilder.ERR_SQL_ERROR, run("postgres", "RUN_SQLCMD", "SELECT * FROM no_such_table"));
	}

	@Test
	public void noArgumentsPrintsUsage() {
		assertEquals(DBBuilder.ERR_OK, new DBBuilder().process(new String[0]));
	}
}
