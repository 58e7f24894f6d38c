package valvadex.vertx3_5_3;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** Serves requests through a Vert.x HTTP server, under the stand-in agent, and rewrites its configuration. */
public class Served {
	static final Vertx vertx = Vertx.vertx();

	/** The transaction that one request to the handler finished. */
	static TraceContext request(String uri, Handler<HttpServerRequest> handler) throws Exception {
		TxTrace.finished.clear();
		CompletableFuture<HttpServer> listening = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(handler).listen(0, "127.0.0.1", r -> listening.complete(r.result()));
		HttpServer server = listening.get(10, TimeUnit.SECONDS);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.actualPort() + uri).openConnection();
			c.setRequestProperty("X-Test", "http");
			c.setReadTimeout(10000);
			c.getResponseCode();
			return TxTrace.finished.poll(10, TimeUnit.SECONDS);
		} finally {
			server.close();
		}
	}

	/** Writes the agent's configuration file and reloads it. */
	static void configure(String properties) throws IOException {
		try (FileWriter w = new FileWriter(System.getProperty("valvadex.config"))) {
			w.write(properties);
		}
		Configure.getInstance().reload();
	}
}
