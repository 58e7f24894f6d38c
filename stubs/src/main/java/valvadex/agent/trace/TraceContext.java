/* Stand-in for the agent's trace of one transaction: what the plug-in sets and what the agent
 * records. */
package valvadex.agent.trace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import valvadex.agent.api.trace.Response;

public class TraceContext {
	public long txid;
	public Thread thread;
	public String sql;
	public String rs_async_sql;
	public final AtomicBoolean isSuspended = new AtomicBoolean();

	public final long startTime = System.currentTimeMillis();
	public String method, uri, url, query, contentType, remoteAddr;
	public final Map<String, String> headers = new LinkedHashMap<>();
	public final Map<String, String> params = new LinkedHashMap<>();
	public Response response;
	public int status;
	public long elapsed;
	public volatile Throwable error;
	public final List<String> steps = new CopyOnWriteArrayList<>();
	private final ExtraFields extraFields = new ExtraFields();

	public void suspendTraceContext() {
		isSuspended.set(true);
	}

	public boolean isSuspended() {
		return isSuspended.get();
	}

	/** Keeps the first error of the transaction. */
	public void handleMethodErrorStack(Throwable t) {
		if (error == null)
			error = t;
	}

	public ExtraFields extraFields() {
		return extraFields;
	}

	public static class ExtraFields extends ConcurrentHashMap<String, Object> {
		/** False when the key is absent. */
		public boolean getBoolean(String key) {
			return Boolean.TRUE.equals(get(key));
		}
	}
}
