/*
 * Carries a request's trace context into JDBC actions. The transaction id stored under "WTP-TXID"
 * in the Vert.x context is resolved to a TraceContext and attached to the running thread before
 * the action continues through OriginMethod.call(). execute with a result handler also wraps that
 * handler, so the same context is re-attached on the thread that delivers the result.
 */
package io.vertx.ext.jdbc.impl.actions;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;
import io.vertx.core.impl.TaskQueue;

import java.sql.Connection;
import java.sql.SQLException;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class AbstractJDBCAction<T> {
	protected Vertx vertx;
	/**
	 * Vert.x context that attachTraceContext reads for the "WTP-TXID" entry; when it is null, no
	 * trace context is attached.
	 */
	protected ContextInternal ctx;
	
	class WeaveResultHandler implements Handler<AsyncResult<T>> {
		TraceContext wCtx;
		Handler<AsyncResult<T>> resultHandler;
		
		public WeaveResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> resultHandler) {
			this.wCtx = wCtx;
			this.resultHandler = resultHandler;
		}
		
		@Override
		public void handle(AsyncResult<T> result) {
			TraceContext ctx = null;
			if (wCtx != null) {
				//resumeTx
	            ctx = TraceContextManager.getContext(wCtx.txid);
	            if (ctx != null) {
		            TraceContextManager.attach(wCtx);		    	            
		            wCtx.thread = Thread.currentThread();
	            }
			}
            // Runs whether or not a context was attached. If it throws, the exception escapes and
            // the sql clear below is skipped.
            resultHandler.handle(result);
            try {
                if (wCtx != null) {
                    wCtx.sql = null;
                }
            } catch (Throwable t) {
                Logger.println("JDBCActionResultHandler", t.getMessage());
            }			
		}
		
	}
	
	private void handle(Connection conn, Future<T> future) {
		attachTraceContext();
		OriginMethod.call();
	}

	public abstract T execute(Connection conn) throws SQLException;
	
	public void execute(Connection conn, TaskQueue statementsQueue, Handler<AsyncResult<T>> resultHandler) {
		TraceContext wCtx = attachTraceContext();
		// The parameter is reassigned before OriginMethod.call() so the wrapper stands in for the
		// caller's handler. wCtx may be null, and then the wrapper only forwards.
		resultHandler = new WeaveResultHandler(wCtx, resultHandler);
		OriginMethod.call();
	}
	
	private TraceContext attachTraceContext() {
		TraceContext wCtx = null;
		try {
            if (ctx != null) {
                String txidStr = ctx.<String>get("WTP-TXID");
                if (txidStr != null) {
                    // A non-numeric or empty id makes Long.valueOf throw. The catch below logs it
                    // and null is returned, so the action proceeds untraced.
                    long txid = Long.valueOf(txidStr);
                    wCtx = TraceContextManager.getContext(txid);
                    if (wCtx != null) {
                    	TraceContextManager.attach(wCtx);
                    	wCtx.thread = Thread.currentThread();
                    }
                }
            }			
		} catch (Throwable t) {
            Logger.println("JDBCActionResultHandler", t.getMessage());
		}
		return wCtx;
	}
}
