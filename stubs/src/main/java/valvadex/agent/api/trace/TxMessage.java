/* Stand-in for the agent's message step: recorded on the transaction as text. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxMessage {
	public static void trace(TraceContext ctx, String title, String message) {
		ctx.steps.add("msg " + title + ": " + message);
	}
}
