/*
 * Adapts a Vert.x server response to the agent's Response interface; only the status and header
 * reads touch the response. The redirect, message, HTML and cookie operations do nothing and
 * return false.
 */
package valvadex.vertx3_5_3;

import io.vertx.core.http.impl.HttpServerResponseImpl;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {

	private static int logCount = 10;
	private HttpServerResponseImpl resp;

	public ResponseW(HttpServerResponseImpl resp) {
		this.resp = resp;
	}

	public int getStatus() {
		try {
			if (resp == null)
				return 200;
			return resp.getStatusCode();
		} catch (Throwable t) {
			// logCount is static and shared by every instance, so at most ten failures are logged
			// in total; each failure still reports 200.
			if (logCount-- > 0)
				Logger.println("Vertx 3.6.1", "invalid HttpServerResponseImpl: " + t.toString());
			return 200;
		}
	}

	public boolean sendRedirect(String url) {
		return false;
	}

	public boolean sendMessage(String message) {
		return false;
	}

	public boolean sendHtml(String html) {
		return false;
	}

	public String getHeader(String key) {
		return resp.headers().get(key);
	}

	public boolean setNewClientCookie(long wclientid) {
		return false;
	}
}
