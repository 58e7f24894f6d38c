/* Stand-in for the agent's SQL step: recorded on the transaction as text. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {
	public static void sql(TraceContext ctx, String dbc, String sql, String param, int elapsed, Throwable thr) {
		ctx.steps.add("sql " + dbc + " " + sql + (param == null ? "" : " {" + param + "}") + " " + elapsed + "ms"
				+ (thr == null ? "" : " " + thr));
	}
}
