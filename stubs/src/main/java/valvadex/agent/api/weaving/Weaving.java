/* Stand-in for the agent's marker of a weave class: the Weaver merges the class into the loaded
 * class of the same name. */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Weaving {
}
