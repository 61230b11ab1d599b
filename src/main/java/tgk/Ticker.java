package tgk;

/**
 * Background loop that calls the listener every delayMs while not paused. Its thread starts in the
 * constructor.
 */
public final class Ticker implements Runnable
{
	TickListener listener;
	/* guards pausing and resuming */
	private Object lock = new Object();
	private Thread thread ;
	boolean paused = false;
	private boolean running = true;
	private int delayMs = 1000;

	Ticker(TickListener listener)
	{
		this.listener = listener;
		thread = new Thread(this);
		thread.start();
	}

	final void resume()
	{
		synchronized (lock)
		{
			paused = false;
			lock.notify();
		}
	}

	public final void setDelay(int ms)
	{
		// The delay is clamped to at least 50 ms, so setDelay(10) gives 50.
		if (ms > 50)
		{
			this.delayMs = ms;
		} else
		{
			this.delayMs = 50;
		}
	}

	public final void run()
	{
		while (running)
		{
			try
			{
				synchronized (lock)
				{
					// A loop, as wait() may also return before resume() was called.
					while (paused)
					{
						try
						{
							// Blocks until resume() clears paused and notifies.
							lock.wait();
						} catch (InterruptedException e)
						{
							// An interrupt stops the ticker.
							running = false;
							return;
						}
					}
				}
				Thread.sleep(delayMs);
				System.out.println("tick ");

				if (listener != null)
				{
					listener.tick1();
				} else
				{
					// With no listener, the ticker pauses itself until resume(). The listener is read
					// again under the lock, so a resume() that set one meanwhile is not undone.
					synchronized (lock)
					{
						paused = listener == null;
					}
				}
			} catch (InterruptedException e1)
			{
				running = false;
			}
		}
	}
}
