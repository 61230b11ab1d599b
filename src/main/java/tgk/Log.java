/*
 * Prints an object, then the stack trace of the given throwable.
 */
package tgk;

public final class Log
{
	public final static void log (Object o, Throwable t)
	{
		System.out.println(o);
        t.printStackTrace();
	}
}
