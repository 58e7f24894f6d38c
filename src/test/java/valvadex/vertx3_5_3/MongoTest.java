/*
 * Counts a fresh collection after one insert, from inside a traced request that first detaches its
 * trace. It checks that the mongo client re-attaches the trace and that the server's count comes
 * back.
 */
package valvadex.vertx3_5_3;

import static org.junit.Assert.assertEquals;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.MongoClient;

import java.util.UUID;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class MongoTest {
	@Test
	public void operationsAttachTheRequestsTraceAndReturnTheServersResult() throws Exception {
		MongoClient mongo = MongoClient.createNonShared(Served.vertx, new JsonObject().put("db_name", "test")
				.put("connection_string", "mongodb://" + System.getProperty("mongo.host", "127.0.0.1") + ":"
						+ Integer.getInteger("mongo.port", 27017)));
		// A random name keeps the collection empty, so one insert counts 1.
		String collection = UUID.randomUUID().toString();
		TraceContext[] attached = new TraceContext[1];
		long[] count = new long[1];
		TraceContext tx = Served.request("/mongo", req -> {
			TraceContextManager.detach();
			mongo.insert(collection, new JsonObject().put("name", "mongo"), inserted -> mongo.count(collection,
					new JsonObject(), counted -> {
						count[0] = counted.result();
						req.response().end();
					}));
			// Read once insert returns, before any callback, so that call re-attached the trace.
			attached[0] = TraceContextManager.getLocalContext();
		});
		assertEquals(tx.txid, attached[0].txid);
		assertEquals(1, count[0]);
	}
}
