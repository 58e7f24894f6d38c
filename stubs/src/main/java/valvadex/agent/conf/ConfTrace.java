/* Stand-in for the agent's trace switches, read from the configuration and again on each change. */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static boolean trace_sql_param_enabled;

	static {
		config();
		ConfObserver.add("ConfTrace", ConfTrace::config);
	}

	static void config() {
		trace_sql_param_enabled = Configure.getInstance().getBoolean("trace_sql_param_enabled", false);
	}
}
