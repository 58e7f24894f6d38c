import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

/**
 * One HTTP route on http.port (8080): GET /?key=K&value=V sets K in Redis and reads it back, asks
 * HSQLDB for the time and counts the visits stored in Mongo, then answers with all three.
 */
public class App {
	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();
		RedisClient redis = RedisClient.create(vertx, new RedisOptions()
				.setHost(System.getProperty("redis.host", "127.0.0.1")).setPort(Integer.getInteger("redis.port", 6379)));
		JDBCClient jdbc = JDBCClient.createShared(vertx,
				new JsonObject().put("url", "jdbc:hsqldb:mem:app").put("driver_class", "org.hsqldb.jdbc.JDBCDriver"));
		MongoClient mongo = MongoClient.createShared(vertx, new JsonObject().put("db_name", "app").put("connection_string",
				"mongodb://" + System.getProperty("mongo.host", "127.0.0.1") + ":" + Integer.getInteger("mongo.port", 27017)));
		vertx.createHttpServer().requestHandler(req -> {
			String key = req.getParam("key") == null ? "key" : req.getParam("key");
			redis.set(key, String.valueOf(req.getParam("value")), set -> redis.get(key, get -> jdbc.getConnection(conn -> {
				if (failed(req, conn.cause()))
					return;
				conn.result().query("VALUES (CURRENT_TIMESTAMP)", rs -> {
					conn.result().close();
					mongo.insert("visits", new JsonObject().put("key", key), inserted -> mongo.count("visits", new JsonObject(),
							count -> {
								Throwable error = get.cause() != null ? get.cause() : rs.cause() != null ? rs.cause() : count.cause();
								if (!failed(req, error))
									req.response().end(key + "=" + get.result() + " at " + rs.result().getResults().get(0).getValue(0)
											+ ", visits " + count.result() + "\n");
							}));
				});
			})));
		}).listen(Integer.getInteger("http.port", 8080), r -> System.out.println("listening on " + r.result().actualPort()));
	}

	private static boolean failed(HttpServerRequest req, Throwable error) {
		if (error != null)
			req.response().setStatusCode(500).end(error + "\n");
		return error != null;
	}
}
