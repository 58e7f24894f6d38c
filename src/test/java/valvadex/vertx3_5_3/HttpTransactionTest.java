/*
 * Checks that a traced request records the method, path, full URL, query parameter, header and
 * status, and that its handler reads the same txid from its Vert.x context.
 */
package valvadex.vertx3_5_3;

import static org.junit.Assert.assertEquals;

import io.vertx.core.Vertx;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;

public class HttpTransactionTest {
	@Test
	public void requestStartsAndResponseEndsATransaction() throws Exception {
		// An array, so the lambda can store what it reads.
		String[] seen = new String[1];
		TraceContext tx = Served.request("/orders?id=7", req -> {
			seen[0] = Vertx.currentContext().get("WTP-TXID");
			req.response().setStatusCode(201).end();
		});
		assertEquals("GET", tx.method);
		assertEquals("/orders", tx.uri);
		assertEquals("/orders?id=7", tx.url);
		assertEquals("7", tx.params.get("id"));
		assertEquals("http", tx.headers.get("X-Test"));
		assertEquals(201, tx.status);
		assertEquals(Long.toString(tx.txid), seen[0]);
	}
}
