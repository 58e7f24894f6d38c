/* Stand-in for the agent's call to the original body: the Weaver replaces each call() in a weave
 * method by a call of the method it replaces, with the current values of the parameters. */
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		throw new IllegalStateException("not woven");
	}
}
