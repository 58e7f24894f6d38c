/*
 * Traces each Redis command passed to send. It starts a timing stat and finds the request's
 * TraceContext from "WTP-TXID" in the Vert.x context, or else from the local context. When
 * parameter tracing is on, it appends a placeholder list to the command name. send always reaches
 * OriginMethod.call(). Completion is then reported by WeaveResultHandler when the reply arrives,
 * if handler tracing is on and a context was found. Otherwise it is reported right after the call
 * returns.
 */
package io.vertx.redis.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.redis.RedisOptions;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.app.vertx.VertxStatRedisClientCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.DateUtil;
import valvadex.vertx3_5_3.WeaveConf;

@Weaving
public abstract class AbstractRedisClient {
	/**
	 * Supplies the host and port for the "host:port" address recorded with each command.
	 */
	RedisOptions weaveRedisConfig;
	/**
	 * Used only to reach the current Vert.x context holding "WTP-TXID".
	 */
	Vertx weaveVertx;
	/**
	 * Shared stats collector; startTrace in send is paired with endTrace either in the handler or
	 * after the send.
	 */
	final VertxStatRedisClientCollector vertxStatRedisClient;

    class VertxStatRedis {
        String commandName;
        /**
         * Start time in milliseconds; the handler subtracts it from its own end time to get the
         * elapsed time.
         */
        long startTime;

        protected VertxStatRedis(String commandName) {
            this.commandName = commandName;
            this.startTime = DateUtil.nanoToMillis();
        }
    }

    /**
     * Trace details for one command: the SQL-like text, the "host:port" address, the joined
     * parameters and the owning context.
     */
    class VertxSqlRedis {
        String sql;
        String dbAddress;
        String param;
        long startTime;
        TraceContext ctx;

        protected VertxSqlRedis(String sql, String dbAddress, String param, TraceContext ctx) {
            this.sql = sql;
            this.dbAddress = dbAddress;
            this.param = param;
            this.ctx = ctx;
        }
    }

	/**
	 * Wraps the caller's handler so the reply is reported under the request's trace context. It is
	 * created only when send found a non-null context, so ctx is non-null in handle.
	 */
	class WeaveResultHandler<T> implements Handler<AsyncResult<T>> {
		TraceContext ctx;
		VertxStatRedis vertxStatRedis;
		VertxSqlRedis  vertxSqlRedis;
		Handler<AsyncResult<T>> resultHandler;
		
		public WeaveResultHandler(TraceContext ctx, VertxStatRedis vertxStatRedis, VertxSqlRedis vertxSqlRedis, Handler<AsyncResult<T>> resultHandler) {
			this.ctx = ctx;
			if (this.ctx != null) {
				// The context is suspended while the command is in flight; handle checks
				// isSuspended() after the reply.
				this.ctx.suspendTraceContext();
			}
			this.vertxStatRedis = vertxStatRedis;
			this.vertxSqlRedis = vertxSqlRedis;
			this.resultHandler = resultHandler;
		}
		
		@Override
		public void handle(AsyncResult<T> result) {
			Throwable thr = null;
			if (this.ctx != null) {
				// Re-attached on whichever thread delivers the reply, before the caller's handler
				// runs, so that handler's traced work joins the same transaction.
				TraceContextManager.attach(this.ctx);
				ctx.thread = Thread.currentThread();
			}
			try {				
				// If this throws, the catch records the error and returns. The exception is not
				// rethrown to whoever called handle.
				resultHandler.handle(result);
			} catch (Throwable t) {
				try {
					thr = t;
		            String commandName = vertxStatRedis.commandName;
		            long stime = vertxStatRedis.startTime;
		            // Elapsed time is in milliseconds: a start of 1000 and an end of 1250 gives
		            // 250. It fits in an int for spans under about 24 days.
		            long etime = System.nanoTime()/1000000L;
		            int elapsed = (int)(etime-stime);
		            vertxStatRedisClient.endTrace(commandName, elapsed, thr);
		            TxSql.sql(ctx, vertxSqlRedis.dbAddress, vertxSqlRedis.sql, vertxSqlRedis.param,
		                    elapsed, thr);
		            // Both sql fields are cleared so later work on this context does not report
		            // this command's text.
		            ctx.sql = null;
		            ctx.rs_async_sql = null;
		            
                    if(thr != null) {
                        ctx.handleMethodErrorStack(thr);
	                }					            
		            // For a suspended context whose extra field "eventBusService" is true, the
		            // flag is removed and the transaction ended with the error.
		            if (ctx.isSuspended()) {
		                ctx.isSuspended.set(false);
		                if (ctx.extraFields().getBoolean("eventBusService")) {
		                    ctx.extraFields().remove("eventBusService");
		                    TxTrace.endTx(ctx, thr);
		                }
		            }
		            // Reached only if the reporting steps above do not throw.
		            TraceContextManager.detach();					
				} catch (Throwable t1) {
					Logger.println("vertx-3.5.3", t1.getMessage());
				}
	            return;
			}			
			// Normal path: the same reporting as above, but thr is still null, so no error stack
			// is recorded.
			try {
                String commandName = vertxStatRedis.commandName;
                long stime = vertxStatRedis.startTime;
                long etime = System.nanoTime()/1000000L;
                int elapsed = (int)(etime-stime);
                vertxStatRedisClient.endTrace(commandName, elapsed, thr);
                TxSql.sql(ctx, vertxSqlRedis.dbAddress, vertxSqlRedis.sql, vertxSqlRedis.param,
                        elapsed, thr);
                ctx.sql = null;
                ctx.rs_async_sql = null;
                if (thr != null) {
                    ctx.handleMethodErrorStack(thr);
                }
                if (ctx.isSuspended()) {
                    ctx.isSuspended.set(false);
                    if (ctx.extraFields().getBoolean("eventBusService")) {
                        ctx.extraFields().remove("eventBusService");
                        TxTrace.endTx(ctx, thr);
                    }
                }
                TraceContextManager.detach();				
			} catch (Throwable t) {
				Logger.println("vertx-3.5.3", t.getMessage());
			}

		}
		
	}
	
    /**
     * Fetches the collector once per client; the config and Vert.x instance are kept for the
     * lookups in send.
     */
    AbstractRedisClient(Vertx vertx, RedisOptions config) {
        this.weaveRedisConfig = config;
        this.weaveVertx = vertx;
        vertxStatRedisClient = VertxStatRedisClientCollector.getInstance();
    }
    
    final <T> void send(RedisCommand command, List<?> redisArgs, Class<T> returnType, boolean binary,
    		Handler<AsyncResult<T>> resultHandler) {
    	
    	// Start time in milliseconds, used for the elapsed time when the handler is not wrapped.
    	long stime = System.nanoTime()/1000000L;
        TraceContext ctx = null;
        String param = null;
        String paramSql = null;
        int paramCount =  0;
        String sql = command.name();
        boolean redisParamEnabled = false;
    	try {
    		vertxStatRedisClient.startTrace(sql, stime);
            final VertxStatRedis vertxStatRedis = new VertxStatRedis(sql);
            // The Vert.x context's transaction id takes precedence over the thread's local
            // context. A non-numeric id makes Long.valueOf throw, which skips the rest of the
            // setup but not the send.
            String txidStr = weaveVertx.getOrCreateContext().<String>get("WTP-TXID");
            if (txidStr != null) {
            	long txid = Long.valueOf(txidStr);
            	ctx = TraceContextManager.getContext(txid);
            } else {
            	ctx = TraceContextManager.getLocalContext();
            }            
            if (ctx != null) {
    		    TraceContextManager.attach(ctx);
                ctx.thread = Thread.currentThread();
                // Parameters are captured only when both settings are on, the call is not binary,
                // and the argument list is non-empty with a String first element. Later elements
                // are not type-checked.
                if(ConfTrace.trace_sql_param_enabled && WeaveConf.trace_vertx_redis_client_param_enabled) {
                	if (binary == false && redisArgs != null 
                    		&& redisArgs.size() > 0) {
                    	if (redisArgs.get(0) instanceof String) {
                    		redisParamEnabled = true;
                    	}                    	
                    }                	
                }
                
                if(redisParamEnabled){  
                    StringBuilder sb = new StringBuilder();
                    int s = redisArgs.size() -1;
                    // Joins every argument's string form with commas, so ["k","v"] gives "k,v".
                    for (int i = 0; i < redisArgs.size() ; i++)
                    {                            
                    	sb.append(redisArgs.get(i));
                        if(i < s) sb.append(",");                            
                    }                   
                    param = sb.toString();

                    // An empty join, such as a single empty-string argument, leaves sql as the
                    // bare command name.
                    if(param != null && param.length() > 0){
                        sb = new StringBuilder();
                        paramCount = redisArgs.size();
                        sb.append("[");
                        int n = paramCount -1;
                        // One placeholder per argument: with ["k","v"], a command named SET is
                        // traced as "SET [?,?]".
                        for (int i = 0; i < paramCount ; i++){                            
                            sb.append("?");
                            if (i < n)
                                sb.append(",");                            
                        }
                        sb.append("]");

                        paramSql =sb.toString();

                        if(paramSql != null && paramSql.length() > 0)
                            sql = sql + " " + paramSql;
                    }
                }

                String dbAddress = weaveRedisConfig.getHost()+":"+weaveRedisConfig.getPort();
                           
                final VertxSqlRedis vertxSqlRedis = new VertxSqlRedis(sql, dbAddress, param, ctx);
                
                // Without this flag the handler is left as is, and completion is reported after
                // the send below.
                if (WeaveConf.trace_vertx_redis_handler_enabled) {
                    resultHandler = new WeaveResultHandler<>(ctx, vertxStatRedis, vertxSqlRedis, resultHandler);
            	}                
            }
    	} catch (Throwable t) {
    		Logger.println("Vertx RedisClient", t.getMessage());
    	}
    	// Outside the try, so the delegated call happens even when tracing setup fails.
    	OriginMethod.call();
    	
    	try {
			// Here elapsed covers only the time inside the call, not the wait for the reply. The
			// stat uses the bare command name, while the message uses sql with any placeholders.
			if (WeaveConf.trace_vertx_redis_handler_enabled == false) {
                long etime = System.nanoTime()/1000000L;
    			int elapsed = (int)(etime-stime);
                // Without a context only the stat is recorded.
                if (ctx != null) {
                    String dbAddress = weaveRedisConfig.getHost()+":"+weaveRedisConfig.getPort();
                    TxMessage.trace(ctx, "redis", sql + " (" + dbAddress + ")");						
                }
    			vertxStatRedisClient.endTrace(command.name(), elapsed, null);
    		}
    	} catch (Throwable t) {
    		Logger.println("AbstractRedisClient", t.getMessage());
    	}    	
    }
}
