/*
 * Adapts a Vert.x server request to the agent's Request interface so tracing code can read
 * headers, parameters, path, method and client address. Query parameters are captured in the
 * constructor, while headers are fetched on the first getHeader call and then reused. getHeader
 * and getParameter both turn empty strings into null. Attributes are kept in the request's form
 * attributes as strings.
 */
package valvadex.vertx3_5_3;

import io.vertx.core.MultiMap;
import io.vertx.core.http.impl.HttpServerRequestImpl;
import io.vertx.core.net.SocketAddress;

import java.util.Enumeration;
import java.util.Set;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {
	HttpServerRequestImpl req;

	public RequestW(HttpServerRequestImpl req) {
		this.req = req;
		this.params = req.params();
	}

	public Enumeration getHeaderNames() {
		Set<String> names = req.headers().names();

		return new IteratorEnumeration(names.iterator());
	}

	public Enumeration getParameterNames() {

		// Reads the parameter map captured in the constructor rather than asking the request
		// again.
		return new IteratorEnumeration(params.names().iterator());
	}

	protected MultiMap params;

	public String getHeader(String key) {

		// getHeaderNames does not use this cached map; it reads req.headers() directly.
		if (headers == null) {
			headers = req.headers();
		}

		String h = headers.get(key);
		// A missing header and an empty one both come back as null, so callers need only one
		// check.
		if (h == null || h.length() == 0)
			return null;
		else
			return h;

	}

	MultiMap headers;

	public String getParameter(String key) {

		String value = params.get(key);
		if (value == null || value.length() == 0)
			return null;
		else
			return value;
	}

	public String getRequestURI() {
		// Returns the path alone, while getRequestURL wraps the full uri().
		return req.path();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(req.uri());
	}

	public String getMethod() {
		return req.method().name();
	}
	public String getQueryString() {

		return req.query();
	}
	public String getContentType() {
		return getHeader("Content-Type");
	}

	public String getRemoteAddr() {
		SocketAddress addr = req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.host();
	}

	public void setCharacterEncoding(String enc) {

	}

	public boolean isSupportAttr() {
		return true;
	}

	public Object getAttribute(String key) {
		return req.getFormAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		// add appends rather than replaces, and the value is stored as its toString form.
		req.formAttributes().add(key,value.toString());

	}
}
