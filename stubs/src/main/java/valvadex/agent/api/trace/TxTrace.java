/* Stand-in for the agent's transaction start and end. A finished transaction is printed and put on
 * a queue, as the agent hands it to its sender. */
package valvadex.agent.api.trace;

import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	/** Finished transactions in the order they ended; full at 1000, when newer ones are dropped. */
	public static final BlockingQueue<TraceContext> finished = new LinkedBlockingQueue<>(1000);

	/** Opens a transaction for the request, attached to the current thread. */
	public static TraceContext startTx(Request req, Response resp) {
		TraceContext ctx = TraceContextManager.open();
		ctx.method = req.getMethod();
		ctx.uri = req.getRequestURI();
		ctx.url = req.getRequestURL().toString();
		ctx.query = req.getQueryString();
		ctx.contentType = req.getContentType();
		ctx.remoteAddr = req.getRemoteAddr();
		for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			ctx.headers.put(key, req.getHeader(key));
		}
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			ctx.params.put(key, req.getParameter(key));
		}
		ctx.response = resp;
		return ctx;
	}

	/** Closes the transaction; one already closed is left as it is. */
	public static void endTx(TraceContext ctx, Throwable thr) {
		if (!TraceContextManager.close(ctx))
			return;
		if (thr != null)
			ctx.handleMethodErrorStack(thr);
		ctx.status = ctx.response == null ? 0 : ctx.response.getStatus();
		ctx.elapsed = System.currentTimeMillis() - ctx.startTime;
		if (TraceContextManager.getLocalContext() == ctx)
			TraceContextManager.detach();
		Logger.println("TX", ctx.txid + " " + ctx.method + " " + ctx.uri + " " + ctx.status + " " + ctx.elapsed + "ms "
				+ ctx.steps + (ctx.error == null ? "" : " " + ctx.error));
		finished.offer(ctx);
	}
}
