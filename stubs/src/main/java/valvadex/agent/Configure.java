/* Stand-in for the agent's configuration: the properties file that the system property
 * valvadex.config names (valvadex.conf by default). It is read again by reload(), which a check
 * every second calls when the file has changed, and each reload runs every ConfObserver. */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static final Configure instance = new Configure();
	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private volatile Properties properties;
	private volatile long lastModified;

	private Configure() {
		read();
		new Timer("valvadex-conf", true).schedule(new TimerTask() {
			public void run() {
				if (file.lastModified() != lastModified)
					reload();
			}
		}, 1000, 1000);
	}

	public static Configure getInstance() {
		return instance;
	}

	private void read() {
		Properties p = new Properties();
		lastModified = file.lastModified();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			// No file: every key is absent.
		}
		properties = p;
	}

	public synchronized void reload() {
		read();
		ConfObserver.run();
	}

	public boolean getBoolean(String key, boolean def) {
		String value = properties.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
