/*
 * Runs a query through the Vert.x JDBC client inside a traced request. An HSQLDB Java function
 * checks that the SQL ran on a Vert.x worker thread carrying the request's txid, and the test
 * checks that the result handler runs under the same trace.
 */
package valvadex.vertx3_5_3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class JdbcTest {
	static volatile String sqlThread;

	/** Called by HSQLDB from SQL: the txid attached to the thread that runs it. */
	public static long traced() {
		sqlThread = Thread.currentThread().getName();
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Gives -1 when no trace is attached, so the assertion shows a plain mismatch.
		return ctx == null ? -1 : ctx.txid;
	}

	@Test
	public void sqlAndItsResultRunUnderTheRequestsTrace() throws Exception {
		// HSQLDB lets SQL call only Java methods of classes this property allows, so traced() must
		// be listed.
		System.setProperty("hsqldb.method_class_names", JdbcTest.class.getName() + ".*");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:test", "SA", "")) {
			c.createStatement().execute("CREATE FUNCTION traced() RETURNS BIGINT LANGUAGE JAVA NOT DETERMINISTIC"
					+ " NO SQL EXTERNAL NAME 'CLASSPATH:" + JdbcTest.class.getName() + ".traced'");
		}
		JDBCClient jdbc = JDBCClient.createNonShared(Served.vertx,
				new JsonObject().put("url", "jdbc:hsqldb:mem:test").put("driver_class", "org.hsqldb.jdbc.JDBCDriver"));
		long[] seen = new long[2];
		TraceContext tx = Served.request("/jdbc", req -> jdbc.getConnection(conn -> conn.result()
				.query("VALUES (traced())", rs -> {
					seen[0] = rs.result().getResults().get(0).getLong(0);
					seen[1] = TraceContextManager.getLocalContext().txid;
					// Set inside the handler; the assertNull below expects the traced request's
					// sql to be cleared once the handler returns.
					TraceContextManager.getLocalContext().sql = "VALUES (traced())";
					conn.result().close();
					req.response().end();
				})));
		assertTrue(sqlThread, sqlThread.startsWith("vert.x-worker-thread"));
		assertEquals(tx.txid, seen[0]);
		assertEquals(tx.txid, seen[1]);
		assertNull(tx.sql);
	}
}
