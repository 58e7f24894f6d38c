/* Stand-in for a MongoDB server: mongo-java-server's in-memory backend on mongo.host:mongo.port
 * (127.0.0.1:27017 by default), until the process is stopped. */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static void main(String[] args) throws InterruptedException {
		String host = System.getProperty("mongo.host", "127.0.0.1");
		int port = Integer.getInteger("mongo.port", 27017);
		new MongoServer(new MemoryBackend()).bind(host, port);
		System.out.println("mongo stand-in on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
