/* Stand-in for the agent's registry of open transactions and of the trace bound to each thread. */
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContextManager {
	private static final Map<Long, TraceContext> open = new ConcurrentHashMap<>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
	private static final AtomicLong lastTxid = new AtomicLong(System.currentTimeMillis() * 1000);

	/** A new open transaction, attached to the current thread. */
	public static TraceContext open() {
		TraceContext ctx = new TraceContext();
		ctx.txid = lastTxid.incrementAndGet();
		open.put(ctx.txid, ctx);
		attach(ctx);
		return ctx;
	}

	/** False when the transaction was not open. */
	public static boolean close(TraceContext ctx) {
		return open.remove(ctx.txid) != null;
	}

	/** The open transaction of that txid, else null. */
	public static TraceContext getContext(long txid) {
		return open.get(txid);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}
}
