/*
 * Attaches the caller's trace context to the current thread before MongoDB client operations. Each
 * shown method first calls attachTraceContext, which reads the transaction id under "WTP-TXID" in
 * the Vert.x context, looks up the matching TraceContext and attaches it. It then hands off
 * through OriginMethod.call() and casts the return to the declared type. The only shared state is
 * the vertx field. No result handler is wrapped, so the context is attached only on the thread
 * making the call.
 */
package io.vertx.ext.mongo.impl;

import com.mongodb.async.client.DistinctIterable;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.ReadStream;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.ext.mongo.BulkWriteOptions;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.IndexOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.MongoClientBulkWriteResult;
import io.vertx.ext.mongo.MongoClientDeleteResult;
import io.vertx.ext.mongo.MongoClientUpdateResult;
import io.vertx.ext.mongo.UpdateOptions;
import io.vertx.ext.mongo.WriteOption;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class MongoClientImpl {
	/**
	 * Source of the Vert.x context used to find the transaction id; when it is null,
	 * attachTraceContext does nothing and calls proceed untraced.
	 */
	private Vertx vertx;

	/**
	 * Attaching comes before the delegated call, so work done synchronously inside it runs under
	 * the request's trace context. The handler argument is passed through unchanged.
	 */
	public MongoClient saveWithOptions(String collection, JsonObject document, WriteOption writeOption,
			Handler<AsyncResult<String>> resultHandler) {
		attachTraceContext();
		// The cast fails with ClassCastException only if the delegated call returns something
		// other than a MongoClient; a null return passes through.
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient insertWithOptions(String collection, JsonObject document, WriteOption writeOption,
			Handler<AsyncResult<String>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient updateCollectionWithOptions(String collection, JsonObject query, JsonObject update,
			UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient replaceDocumentsWithOptions(String collection, JsonObject query, JsonObject replace,
			UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient findWithOptions(String collection, JsonObject query, FindOptions options,
			Handler<AsyncResult<List<JsonObject>>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	/**
	 * This returns a stream rather than taking a handler. The context is attached here at creation
	 * only, and nothing in this class re-attaches it when items are read later.
	 */
	public ReadStream<JsonObject> findBatchWithOptions(String collection, JsonObject query, FindOptions options) {
		attachTraceContext();
		// Unchecked cast: the generic element type is not verified at run time, so a mismatch
		// would show up only where elements are used.
		return (ReadStream<JsonObject>) OriginMethod.call();
	}

	public MongoClient findOne(String collection, JsonObject query, JsonObject fields,
			Handler<AsyncResult<JsonObject>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient findOneAndUpdateWithOptions(String collection, JsonObject query, JsonObject update,
			FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient findOneAndReplaceWithOptions(String collection, JsonObject query, JsonObject replace,
			FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient findOneAndDeleteWithOptions(String collection, JsonObject query, FindOptions findOptions,
			Handler<AsyncResult<JsonObject>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	/**
	 * Follows the same pattern: attach, delegate, cast. The Long count reaches the caller only
	 * through the handler, which is not wrapped.
	 */
	public MongoClient count(String collection, JsonObject query, Handler<AsyncResult<Long>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient removeDocumentsWithOptions(String collection, JsonObject query, WriteOption writeOption,
			Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient removeDocumentWithOptions(String collection, JsonObject query, WriteOption writeOption,
			Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient bulkWriteWithOptions(String collection, List<BulkOperation> operations,
			BulkWriteOptions bulkWriteOptions, Handler<AsyncResult<MongoClientBulkWriteResult>> resultHandler) {
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient createCollection(String collection, Handler<AsyncResult<Void>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient getCollections(Handler<AsyncResult<List<String>>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient dropCollection(String collection, Handler<AsyncResult<Void>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient createIndexWithOptions(String collection, JsonObject key, IndexOptions options,
			Handler<AsyncResult<Void>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient listIndexes(String collection,
			Handler<AsyncResult<JsonArray>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient dropIndex(String collection, String indexName,
			Handler<AsyncResult<Void>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient runCommand(String commandName, JsonObject command,
			Handler<AsyncResult<JsonObject>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	public MongoClient distinctWithQuery(String collection, String fieldName, String resultClassname,
			JsonObject query, Handler<AsyncResult<JsonArray>> resultHandler){
		attachTraceContext();
		return (MongoClient) OriginMethod.call();
	}

	/**
	 * Like findBatchWithOptions, this returns a stream, so tracing covers only the thread that
	 * creates it.
	 */
	public ReadStream<JsonObject> distinctBatchWithQuery(String collection, String fieldName, String resultClassname,
			JsonObject query, int batchSize){
		attachTraceContext();
		return (ReadStream<JsonObject>) OriginMethod.call();
	}

	/**
	 * This private helper attaches the context itself rather than relying on its caller. A
	 * ClassNotFoundException can only come from the delegated call, because attachTraceContext
	 * catches everything it raises.
	 */
	private DistinctIterable<?> findDistinctValuesWithQuery(String collection, String fieldName, String resultClassname,
			JsonObject query) throws ClassNotFoundException {
		attachTraceContext();
		return (DistinctIterable<?>) OriginMethod.call();
	}
	
	/**
	 * Best-effort: every failure is caught and logged, so a tracing problem never stops the Mongo
	 * operation that follows.
	 */
	private void attachTraceContext() {
		try {
			if (vertx != null) {
				// Returns the current context or creates one; the null check below is only a
				// guard.
				Context context = vertx.getOrCreateContext();
				if (context == null)
					return;
				String txidStr = context.<String> get("WTP-TXID");
				// Empty ids are rejected before parsing. For example, "" is skipped, while "42"
				// becomes txid 42.
				if (txidStr != null && txidStr.length() > 0) {
					long txid = Long.valueOf(txidStr);
					// A null result means the manager does not know the transaction, and the
					// thread is left untouched.
					TraceContext ctx = TraceContextManager.getContext(txid);
					if (ctx != null) {
						TraceContextManager.attach(ctx);
						// Records which thread now runs the transaction, overwriting any earlier
						// one.
						ctx.thread = Thread.currentThread();
					}
				}
			}
		} catch (Throwable t) {
			// The logged message may be null for exceptions that carry none.
			Logger.println("vertx-3.5.3", t.getMessage());
		}
	}	
}
