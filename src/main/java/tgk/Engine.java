/*
 * Runs an exercise-timer MIDlet whose List shows two fixed entries, followed by one label for each
 * of the ten slots in the timers array. Selecting an entry calls a_2() on the matching timer
 * object. On the first startApp(), timer k is loaded from record k+1 of record store "S". If that
 * record does not exist yet, the timer gets defaults and they are written there. Record 1 also
 * carries the shared initialDelay, tick and nextId values. update() rebuilds one label and
 * rewrites its record. destroyApp() clears the static state, so a later startApp() rebuilds
 * everything.
 */
package tgk;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Engine extends MIDlet implements Runnable,
		CommandListener, ItemCommandListener, TickListener
{
	public final static String SITE = "http://timer-app.example/";
    public final static String SINGLE_SPC = " ";
	
	/**
	 * These back the two fixed list rows. They are created on first selection with ids -1 and -2
	 * and are never written to the store.
	 */
	private static d timer0 = null, timer1 = null;
	/**
	 * Slot k is shown at list row k+2 and saved in record k+1.
	 */
	private static d[] timers = new d[10];
	private Ticker ticker = null;
	private e sound = null;
	private static List mainList;
	private Command deleteCmd, exitCmd, aboutCmd, startCmd, backCmd;
	Command webCmd;
	private Vector labels;
	private Form aboutForm = null;

	private Display display;
	/**
	 * initialDelay, tick and nextId are saved only in timer 0's record. When no record exists,
	 * they keep these start values.
	 */
	private static int initialDelay = -1;
	private static int tick = -1;
	private static int nextId = 0;
	/**
	 * RecordStore
	 */
	private RecordStore store;
	/**
	 * Chooses what run() does: 1 waits 8 s and then exits, 2 waits just past the alert timeout and
	 * then shows the list.
	 */
	private int waitPosn = 0;
	private Thread worker;

	public Engine()
	{
		this.display = Display.getDisplay(this);
		this.deleteCmd = new Command("Del stores", Command.EXIT, 1);
		this.exitCmd = new Command("Exit", Command.EXIT, 1);
		this.aboutCmd = new Command("About", Command.ITEM, 2);
		this.startCmd = new Command("Start", Command.ITEM, 1);
		this.backCmd = new Command("Back", Command.ITEM, 1);
		this.webCmd = new Command("Goto website", Command.ITEM, 20);
	}

	/**
	 * Builds timer j's text from b(), a() and c(). For example, j=0 with 21, 10 and 3 gives "1 s
	 * 21 t 10 m 3". The caller must push the text to mainList itself.
	 */
	private void refreshLabel(int j)
	{

		String label = ""
				+ (j + 1) + " s " + timers[j].b()
				+ " t " 
				+ timers[j].a() 
				+ " m " + 
                timers[j].c()
				;

		labels.setElementAt(label, j);
	}

	/**
	 * When oldTimerRunning is set, refreshes timer j's list row and saves its record. Unless
	 * newTimerSet is set, the main list becomes the current screen again.
	 */
	final void update(int j, boolean newTimerSet, boolean oldTimerRunning)
	{
		if (oldTimerRunning)
		{
			// Rows 0 and 1 hold the fixed entries, so timer j sits at row 2 + j.
			int i = 2 + j;
			refreshLabel(j);
			// update list
			mainList.set(i, labels.elementAt(j).toString(), null);
			saveRecord(j);
		}
		if (!newTimerSet)
		{
			display.setCurrent(mainList);
		}
	}

	/** The main list, for use by other classes. */
	public static List getList()
	{
		return mainList;
	}

	public void startApp()
	{
		System.out.println("\n\n\nEng start app");
		// The setup below runs only while timers is empty, that is on the first start or after
		// destroyApp() cleared it. A resumed MIDlet skips it.
		if (timers[0] == null)
		{
			display.setCurrent(new Form("Loading please wait"));
			this.labels = new Vector();
			this.ticker = new Ticker(this);
			// The ticker thread starts in its constructor; setting paused here keeps it from
			// calling tick1() until resume().
			this.ticker.paused = true;
			this.sound = new e();

			this.aboutForm = new Form("About");
			this.aboutForm
					.append(new StringItem(
							"Purpose",
							"This application helps in exercising especially streching "
									+ "when you need to do many for a certain amount of time/ repititions. "
									+ "It plays a sound every so seconds, so you know to go to the next repitition / set. "
									+ "version 0.4 Oct 3, 2010. Motivation: physiotheraphy, back pain, streching to keep the pain at bay! Copyright 2007-2010"
									));
			this.aboutForm.append(new StringItem("Credits",
					"Main Developer: Jordan Blake(jordan.blake@mail.example)"));
			StringItem website = new StringItem("Website", SITE);
			// Choosing the address goes to the website, as the Goto website command does.
			website.setDefaultCommand(this.webCmd);
			website.setItemCommandListener(this);
			this.aboutForm.append(website);
			this.aboutForm.append(new StringItem(null, "\nVoice : Elara"));
			this.aboutForm
					.append(new StringItem(
							null,
							"\nIf you liked the software go to the website and donate so we can add new features. Also feel free to "
									+ "drop us a line (email or form at website)"));
			this.aboutForm.addCommand(this.webCmd);
			this.aboutForm.addCommand(this.backCmd);
			this.aboutForm.setCommandListener(this);

			mainList = new List("Exercise Timer "
					, List.IMPLICIT);

			mainList.append("Default 1", null);
			mainList.append("Default 2", null);

			mainList.addCommand(this.exitCmd);
			mainList.addCommand(this.deleteCmd);
			mainList.addCommand(this.startCmd);
			mainList.addCommand(this.webCmd);
			mainList.addCommand(this.aboutCmd);

			mainList.setCommandListener(this);

			int k;
			for (k = 0; k < timers.length; k++)
			{
				labels.addElement("");
				timers[k] = new d(this, sound, display, ticker, k,
						true);
				final int v = k;
				String trace = "1 ";
				try
				{
					// The store is opened once, on the first slot, and reused for the rest of the
					// loop.
					if (store == null)
					{
						// Creating a new RecordStore
						store = RecordStore.openRecordStore("S", true,
								RecordStore.AUTHMODE_PRIVATE, false);
						trace += " op ";
					}
					// Record ids in a new store start at 1 and are added in loop order. Fewer than
					// v+1 records therefore means timer v was never saved, so it gets defaults and
					// its record is appended.
					if (store.getNumRecords() < (v + 1))
					{
						trace += "0";

						// Slots 2, 3 and 4 get their own b/a pair; every other slot gets 21 and
						// 10.
						switch (v)
						{
							case 2:
								timers[v].b(20);
								timers[v].a(10);
								break;
							case 3:
								timers[v].b(6);
								timers[v].a(3);
								break;
							case 4:
								timers[v].b(10);
								timers[v].a(4);
								break;
							default:
								timers[v].b(21);
								timers[v].a(10);
								break;
						}

						byte[] data = encode(v);

						store.addRecord(data, 0, data.length);
					} else
					{
						trace += "had ";
						byte[] data = new byte[store.getRecordSize(v + 1)];
						store.getRecord(v + 1, data, 0);

						// Parses the text written by encode(), with f and e leapfrogging across
						// the spaces. For example, "21 10 3 ..." gives f=2 and e=5, so b is "21"
						// and a is "10".
						String s1 = new String(data);
						int f = s1.indexOf(SINGLE_SPC), e = s1.indexOf(
								SINGLE_SPC, f + 1);

						timers[v].b(Integer
								.parseInt(s1.substring(0, f)));
						timers[v].a(Integer
								.parseInt(s1
										.substring(f + 1, e)));

						// If a record holds fewer values, c, d and e keep what the constructor
						// set. Each nested check stops at the first missing space.
						f = s1.indexOf(SINGLE_SPC, e + 1);
						if (f >= 0 && e >= 0)
						{
							timers[v]
									.c(Integer.parseInt(s1
											.substring(e + 1, f)));
							e = s1.indexOf(SINGLE_SPC, f + 1);
							if (f >= 0 && e >= 0)
							{
								timers[v]
										.d(Integer.parseInt(s1.substring(f + 1,
												e)));
								f = s1.indexOf(SINGLE_SPC, e + 1);
								if (e >= 0 && f >= 0)
								{
									timers[v].e(Integer.parseInt(s1
											.substring(e + 1, f)));
									// Only record 1 carries the shared settings. Each pair of
									// indexOf calls below steps over one token and reads the next
									// one.
									if (v == 0)
									{
										// each saved setting follows a random filler value
										f = s1.indexOf(SINGLE_SPC, f + 1);
										e = s1.indexOf(SINGLE_SPC, f + 1);
										initialDelay = Integer.parseInt(s1
												.substring(f + 1, e));

                                        f = s1.indexOf(SINGLE_SPC, e + 1);
                                        e = s1.indexOf(SINGLE_SPC, f + 1);
                                        tick = Integer.parseInt(s1
                                                .substring(f + 1, e));
                                        
										f = s1.indexOf(SINGLE_SPC, e + 1);
										// nextId is the last value, so it relies on the trailing
										// space that encode() appends.
										nextId = Integer.parseInt(s1
												.substring(f + 1, s1
														.indexOf(SINGLE_SPC,
																f + 1)));
									}

								} else
								{
									System.out
											.println("no data for initialDelay ");
								}
							} else
							{
								System.out.println("no data for nextId");
							}
						} else
						{
							System.out.println("no data for tick milli");
						}
					}
				} catch (Exception e)
				{
					// A failure while opening, reading or parsing a slot shows the accumulated
					// trace in a 4-second alert. The loop continues, and the timer keeps whatever
					// values were set before the failure.
					trace += " " + e;
					Log.log( e, e);
					try
					{
						Alert a = new Alert("Store Info", trace, null,
								AlertType.ERROR);
						a.setTimeout(4000);
						display.setCurrent(a);
						// The 4050 ms wait in run() outlasts the 4000 ms alert timeout.
						waitPosn = 2;
						worker = new Thread(this);
						worker.start();
					} catch (Exception e2)
					{
						Log.log( e2, e2);
					}
				}
				// Rows are appended in loop order, which keeps timer k at row k+2.
				refreshLabel(k);
				mainList.append(labels.elementAt(k).toString(), null);
			}
		}
		// While the worker waits to bring the list back, the Store Info alert stays up.
		if (worker == null || !worker.isAlive())
		{
			display.setCurrent(mainList);
		}
		
		// While initialDelay is 5 or less, every startApp() raises tick by one. saveRecord(0) then
		// writes it back together with timer 0's fields.
		if ( initialDelay <= 5 )
		{
			tick++;
		}
		saveRecord(0);
	}

	public void pauseApp()
	{
	}

	/**
	 * Closes the store, calls b_3() on every timer object that exists and nulls the static fields.
	 * Because timers[0] becomes null, a later startApp() rebuilds the screens and reloads from the
	 * store.
	 */
	public void destroyApp(boolean b)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e)
		{
			Log.log( e, e);
		}
		if ( timer0 != null )
		{
			timer0.b_3();
			timer0 = null;
		}
		if (timer1 != null)
		{
			timer1.b_3();
			timer1 = null;
		}
		int k;

		for (k = 0; k < timers.length; k++)
		{
			if (timers[k] != null)
			{
				timers[k].b_3();
				timers[k] = null;
			}

		}
		mainList = null;
		this.labels = null;
		this.aboutForm = null;
		try
		{

			// Setting paused and clearing the listener keeps the ticker thread from calling back
			// into this MIDlet.
			if (this.sound != null)
			{
				sound.a();
				this.sound = null;
			}
			if (ticker != null)
			{
				ticker.paused = true;
				ticker.listener = null;
				ticker = null;
			}

		} catch (Exception e)
		{
			Log.log( e, e);
		}
	}

	/**
	 * Item commands, such as the website item's default command, reuse the screen handler with a
	 * null screen. An item command therefore never matches the list SELECT case.
	 */
	public void commandAction(Command c, Item item)
	{
		System.out.println("cm ac button " + c);
		commandAction(c, (Displayable) null);
	}

	/**
	 * Branches are checked in order. After deleteCmd, no later branch matches, so the current
	 * screen stays.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (webCmd == c)
		{
			cmdWeb();
			return;
		} else if (c == deleteCmd)
		{
			// A record store must be closed before it can be deleted. store is left null, so
			// saveRecord() skips writing afterwards.
			try
			{
				if (store != null)
				{
					System.out.println("close S");
					store.closeRecordStore();
					store = null;
				}
			} catch (Exception e)
			{
				Log.log( e, e);
			}

			// Each deletion has its own try, so a missing store does not stop the next deletion.
			try
			{
				RecordStore.deleteRecordStore("S");
			} catch (Exception e)
			{
				Log.log( e, e);
			}
			try
			{
				RecordStore.deleteRecordStore("v");
			} catch (Exception e)
			{
				Log.log( e, e);
			}

		}
		if (c == exitCmd)
		{
			destroyApp(true);
			notifyDestroyed();
		} else
		{
			if (c == aboutCmd)
			{
				display.setCurrent(aboutForm);
			} else if (c == backCmd)
			{
				display.setCurrent(mainList);
			} else if (( c == List.SELECT_COMMAND && d == mainList )
					|| c == startCmd)
			{
				// Rows 0 and 1 use the lazily created timer0 and timer1. Any other row maps back
				// to timers index row - 2.
				int index = mainList.getSelectedIndex();
				if (index == 0)
				{
					if (timer0 == null)
					{
						timer0 = new d(this, sound,
								display, ticker, -1, false);
					}
					timer0.a_2();
				} else if (index == 1)
				{
					if (timer1 == null)
					{
						timer1 = new d(this, sound, display,
								ticker, -2, false);
					}
					timer1.a_2();
				} else
				{
					// correct the id
					index -= 2;
					startTimer(index);
				}

			}
		}
	}

	public void tick1()
	{
	}

	protected final Vector getLabels()
	{
		return labels;
	}

	/**
	 * Requires startApp() to have filled timers, with i from 0 to 9.
	 */
	protected static void startTimer(int i)
	{
		timers[i].a_2();
	}

	/**
	 * Overwrites record i+1, so that record must already exist. With no open store, nothing is
	 * written.
	 */
	private void saveRecord(int i)
	{
		try
		{
			if (store != null)
			{
				byte[] data = encode(i);
				store.setRecord(i + 1, data, 0, data.length);
			}
		} catch (Exception e)
		{
			Log.log( e, e);
		}
	}

	/**
	 * Writes b, a, c, d and e, then three pairs of a random int and a shared setting,
	 * space-separated with a trailing space. For example: "21 10 3 0 0 R 5 R 2 R 0 ", where each R
	 * is random.
	 */
	private static byte[] encode(int i)
	{
		Random r = new Random();
		String text = timers[i].b() + SINGLE_SPC
				+ timers[i].a() + SINGLE_SPC
				+ timers[i].c() + SINGLE_SPC
				+ timers[i].d() + SINGLE_SPC
				+ timers[i].e();
		text += SINGLE_SPC + r.nextInt() + SINGLE_SPC + initialDelay;
		text += SINGLE_SPC + r.nextInt() + SINGLE_SPC + tick;
		text += SINGLE_SPC + r.nextInt() + SINGLE_SPC + nextId;
		text += SINGLE_SPC;
		return text.getBytes();
	}

	private static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (Exception e)
		{
			Log.log( e, e);
		}
	}

	/**
	 * Runs on the worker thread started in startApp(), so its sleeps block only that thread.
	 */
	public void run()
	{
		if (waitPosn == 1)
		{
			pause(8000);
			notifyDestroyed();
		} else if (waitPosn == 2)
		{
			pause(4050);
			display.setCurrent(mainList);
		}
	}

	/**
	 * A true result from platformRequest() means the MIDlet must exit before the request can be
	 * served, so it shuts down. A false result leaves it running.
	 */
	public void cmdWeb()
	{

		try
		{
			if (platformRequest(SITE))
			{
				destroyApp(true); // free resources before the request is served
				notifyDestroyed();
			}
		} catch (ConnectionNotFoundException ex)
		{
			ex.printStackTrace();
		}
	}
}
