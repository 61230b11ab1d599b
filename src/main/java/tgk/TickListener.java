/*
 * Callback that Ticker invokes after each delay while it is not paused.
 */
package tgk;

public interface TickListener
{
	void tick1();
}
