/*
 * Sends SET and GET through the Vert.x Redis client inside traced requests. It checks what the
 * trace steps and per-command statistics record under several switches: parameters shown or
 * hidden, handler tracing off, a throwing reply handler, a request flagged as an event-bus
 * service, and a context txid that cannot be parsed.
 */
package valvadex.vertx3_5_3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

import org.junit.Test;

import valvadex.agent.app.vertx.VertxStatRedisClientCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class RedisTest {
	static final String host = System.getProperty("redis.host", "127.0.0.1");
	static final int port = Integer.getInteger("redis.port", 6379);
	static final String at = host + ":" + port;
	static final RedisClient redis = RedisClient.create(Served.vertx, new RedisOptions().setHost(host).setPort(port));
	/**
	 * Shared by both tests, so counts are compared against values read just before.
	 */
	static final VertxStatRedisClientCollector collector = VertxStatRedisClientCollector.getInstance();

	/** SET k v then GET k; the response ends once the reply handler has returned. */
	static TraceContext setAndGet(boolean fail) throws Exception {
		return Served.request("/redis", req -> redis.set("k", "v", set -> redis.get("k", get -> {
			// runOnContext defers end() to a later turn, so the exception below is thrown while
			// the transaction is still open.
			Vertx.currentContext().runOnContext(v -> req.response().end(get.result()));
			if (fail)
				throw new IllegalStateException("boom");
		})));
	}

	@Test
	public void commandsAreRecordedWithTheirParamsAndCounted() throws Exception {
		Served.configure("trace_sql_param_enabled=true\ntrace_vertx_redis_client_param_enabled=true\n");
		long gets = collector.stats.containsKey("GET") ? collector.stats.get("GET")[0] : 0;
		TraceContext tx = setAndGet(false);
		assertTrue(tx.steps.get(0), tx.steps.get(0).startsWith("sql " + at + " SET [?,?] {k,v} "));
		assertTrue(tx.steps.get(1), tx.steps.get(1).startsWith("sql " + at + " GET [?] {k} "));
		assertEquals(gets + 1, collector.stats.get("GET")[0]);
	}

	@Test
	public void switchesHandlerErrorsEventBusServiceAndBadTxid() throws Exception {
		Served.configure("trace_sql_param_enabled=true\n");
		// With only trace_sql_param_enabled on, the GET step holds just the command name and time.
		assertTrue(setAndGet(false).steps.get(1).matches("sql " + at + " GET \\d+ms"));

		Served.configure("trace_vertx_redis_handler_enabled=false\n");
		// With handler tracing off, GET shows up as a message step instead of a timed sql step.
		assertEquals("msg redis: GET (" + at + ")", setAndGet(false).steps.get(1));

		Served.configure("");
		long errors = collector.stats.get("GET")[2];
		TraceContext failed = setAndGet(true);
		assertEquals("boom", failed.error.getMessage());
		assertTrue(failed.steps.get(1).endsWith("ms java.lang.IllegalStateException: boom"));
		assertEquals(errors + 1, collector.stats.get("GET")[2]);

		TraceContext[] attached = new TraceContext[1];
		TraceContext byReply = Served.request("/bus", req -> {
			TraceContextManager.getLocalContext().extraFields().put("eventBusService", true);
			redis.get("k", get -> Vertx.currentContext().runOnContext(v -> {
				attached[0] = TraceContextManager.getLocalContext();
				req.response().setStatusCode(202).end();
			}));
		});
		// With eventBusService set, the recorded status is 200, not the 202 set later. The flag is
		// removed, and the GET callback runs with no trace attached.
		assertEquals(200, byReply.status);
		assertFalse(byReply.extraFields().containsKey("eventBusService"));
		assertNull(attached[0]);

		String[] got = new String[1];
		TraceContext badId = Served.request("/bad", req -> {
			// An unparsable txid must not break the command: the reply still arrives and no step
			// is recorded.
			Vertx.currentContext().put("WTP-TXID", "not-a-txid");
			redis.get("k", get -> req.response().end(got[0] = get.result()));
		});
		assertEquals("v", got[0]);
		assertEquals(0, badId.steps.size());
	}
}
