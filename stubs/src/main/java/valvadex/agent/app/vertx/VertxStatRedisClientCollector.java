/* Stand-in for the agent's Redis statistics: per command, the count sent, the total milliseconds
 * and the errors. */
package valvadex.agent.app.vertx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VertxStatRedisClientCollector {
	private static final VertxStatRedisClientCollector instance = new VertxStatRedisClientCollector();

	/** Command name to {count, total milliseconds, errors}. */
	public final Map<String, long[]> stats = new ConcurrentHashMap<>();

	public static VertxStatRedisClientCollector getInstance() {
		return instance;
	}

	public synchronized void startTrace(String command, long startTime) {
		stats.computeIfAbsent(command, k -> new long[3])[0]++;
	}

	public synchronized void endTrace(String command, int elapsed, Throwable thr) {
		long[] stat = stats.computeIfAbsent(command, k -> new long[3]);
		stat[1] += elapsed;
		if (thr != null)
			stat[2]++;
	}
}
