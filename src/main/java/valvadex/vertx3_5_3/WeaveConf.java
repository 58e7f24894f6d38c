/*
 * Holds the switches for Vert.x tracing: message steps, event bus traffic, Redis client and
 * handler, WebSocket, and event bus message headers. The static initializer loads them from the
 * agent configuration when the class is first used. It also registers a listener under the plugin
 * title, so config() runs again whenever the configuration changes. The field initializers match
 * the defaults passed to getBoolean, so the values seen before the first load are the same as
 * those for unset keys.
 */
package valvadex.vertx3_5_3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@vertx-3.5.3";
	//////////////////////////////////////////////////////////////////////////////////////////////
	//config
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean trace_vertx_message_step_enabled = false;

	public static boolean trace_vertx_event_bus_internal_enabled = false;
	
	public static boolean trace_vertx_event_bus_message_enabled = false;
	
	public static boolean trace_vertx_event_bus_generated_message_enabled = false;

	public static boolean trace_vertx_redis_client_param_enabled = false;

	public static boolean trace_vertx_redis_handler_enabled = true;

	public static boolean trace_vertx_ws_enabled = false;

	public static boolean _set_vertx_event_bus_message_header_enabled = false;


	static {
		// Loads the values before registering the listener, so the fields are set even if the
		// configuration never changes.
		config();
		// reload the options whenever the agent configuration changes
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	/**
	 * Each key is read with its default, so a key removed from the configuration resets its field
	 * to that default on the next reload.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();

		trace_vertx_message_step_enabled = conf.getBoolean("trace_vertx_message_step_enabled", false);
		trace_vertx_event_bus_internal_enabled = conf.getBoolean("trace_vertx_event_bus_internal_enabled", false);
		trace_vertx_event_bus_message_enabled = conf.getBoolean("trace_vertx_event_bus_message_enabled", false);
		trace_vertx_event_bus_generated_message_enabled = conf.getBoolean("trace_vertx_event_bus_generated_message_enabled", false);
		trace_vertx_redis_client_param_enabled = conf.getBoolean("trace_vertx_redis_client_param_enabled", false);
		// This is the only switch that defaults to true, both here and in its field initializer.
		trace_vertx_redis_handler_enabled = conf.getBoolean("trace_vertx_redis_handler_enabled", true);
		trace_vertx_ws_enabled = conf.getBoolean("trace_vertx_ws_enabled", false);
		_set_vertx_event_bus_message_header_enabled = conf.getBoolean("_set_vertx_event_bus_message_header_enabled", false);

	}
}
