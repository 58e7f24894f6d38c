/* Stand-in for the agent's time helper. */
package valvadex.util;

public class DateUtil {
	/** The current time in milliseconds on the clock of System.nanoTime(). */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
