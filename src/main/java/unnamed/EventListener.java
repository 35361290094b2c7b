/*
 * Callback that receives an event code, a parameter and the sending object.
 */
package unnamed;

public interface EventListener {
	public abstract void onEvent(int event, int param, Object source);
}
