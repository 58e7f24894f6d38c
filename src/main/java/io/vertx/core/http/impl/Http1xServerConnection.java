/*
 * Wraps the connection's request handler so that requests open a trace before the application sees
 * them, and ends that trace when the response completes; both woven methods then run the original
 * body through OriginMethod.call(). The wrapper and responseComplete share weaveTrace, the
 * connection's latest trace.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.vertx3_5_3.RequestW;
import valvadex.vertx3_5_3.ResponseW;

/**
 * Each HTTP/1.x request starts a transaction when it reaches the application's handler, with its
 * txid on the Vert.x context as "WTP-TXID", and ends it when its response completes.
 */
@Weaving
public class Http1xServerConnection {
	TraceContext weaveTrace;

	class WeaveRequestHandler implements Handler<HttpServerRequest> {
		Handler<HttpServerRequest> requestHandler;

		public WeaveRequestHandler(Handler<HttpServerRequest> requestHandler) {
			this.requestHandler = requestHandler;
		}

		@Override
		public void handle(HttpServerRequest req) {
			try {
				// Casting to the Impl classes throws for any other request or response type, and
				// the catch below only logs that.
				weaveTrace = TxTrace.startTx(new RequestW((HttpServerRequestImpl) req),
						new ResponseW((HttpServerResponseImpl) req.response()));
				Vertx.currentContext().put("WTP-TXID", Long.toString(weaveTrace.txid));
			} catch (Throwable t) {
				Logger.println("vertx-3.5.3", t.getMessage());
			}
			// This call sits outside the try, so the application's handler runs even when tracing
			// failed, and its own exceptions are not caught here.
			requestHandler.handle(req);
		}
	}

	void requestHandlers(HttpHandlers handlers) {
		if (handlers.requestHandler != null) {
			handlers = new HttpHandlers(new WeaveRequestHandler(handlers.requestHandler), handlers.wsHandler,
					handlers.connectionHandler, handlers.exceptionHandler);
		}
		OriginMethod.call();
	}

	void responseComplete() {
		try {
			if (weaveTrace != null) {
				TxTrace.endTx(weaveTrace, null);
			}
		} catch (Throwable t) {
			Logger.println("vertx-3.5.3", t.getMessage());
		}
		OriginMethod.call();
	}
}
