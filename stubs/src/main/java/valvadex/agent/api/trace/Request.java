/* Stand-in for the agent's view of an HTTP request: what TxTrace.startTx reads. */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	String getRequestURI();

	StringBuffer getRequestURL();

	String getMethod();

	String getQueryString();

	Enumeration getHeaderNames();

	String getHeader(String key);

	Enumeration getParameterNames();

	String getParameter(String key);

	String getContentType();

	String getRemoteAddr();
}
