/*
 * Checks that WeaveConf's two Redis switches follow a configuration reload, and fall back to their
 * defaults (parameters off, handler tracing on) when the file is emptied.
 */
package valvadex.vertx3_5_3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaveConfTest {
	@Test
	public void switchesFollowTheConfigurationAndFallBackToDefaults() throws Exception {
		Served.configure("trace_vertx_redis_client_param_enabled=true\ntrace_vertx_redis_handler_enabled=false\n");
		assertEquals(true, WeaveConf.trace_vertx_redis_client_param_enabled);
		assertEquals(false, WeaveConf.trace_vertx_redis_handler_enabled);
		Served.configure("");
		assertEquals(false, WeaveConf.trace_vertx_redis_client_param_enabled);
		assertEquals(true, WeaveConf.trace_vertx_redis_handler_enabled);
	}
}
