package tgk;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One exercise timer and its screen. A run is a() repetitions of b() seconds each; while it runs,
 * the shared Ticker calls tick1() once a second.
 */
public final class d implements CommandListener, TickListener
{
	private Engine engine;
	private e sound;
	private Display display;
	private Ticker ticker;
	/* 0-9 for the stored timers, -1 and -2 for the two fixed entries */
	private int id;
	private boolean stored;
	/* b, a and c; the record's last two values are only kept */
	private int seconds, repetitions, runs, fourth, fifth;
	private Form form = null;
	private TextField secondsField, repetitionsField;
	private StringItem progress;
	private Command startCmd, backCmd;
	private boolean running = false;
	/* the repetition in progress, from 0, and the seconds it has lasted */
	private int repetition, elapsed;

	d(Engine engine, e sound, Display display, Ticker ticker, int id, boolean stored)
	{
		this.engine = engine;
		this.sound = sound;
		this.display = display;
		this.ticker = ticker;
		this.id = id;
		this.stored = stored;
		if (!stored)
		{
			// Engine gives the fixed entries no values, so they start with its own default.
			seconds = 21;
			repetitions = 10;
		}
	}

	final int a()
	{
		return repetitions;
	}

	final void a(int v)
	{
		repetitions = v;
	}

	final int b()
	{
		return seconds;
	}

	final void b(int v)
	{
		seconds = v;
	}

	final int c()
	{
		return runs;
	}

	final void c(int v)
	{
		runs = v;
	}

	final int d()
	{
		return fourth;
	}

	final void d(int v)
	{
		fourth = v;
	}

	final int e()
	{
		return fifth;
	}

	final void e(int v)
	{
		fifth = v;
	}

	/**
	 * Shows the timer's screen with its current values.
	 */
	final void a_2()
	{
		if (form == null)
		{
			secondsField = new TextField("Seconds", "", 5, TextField.NUMERIC);
			repetitionsField = new TextField("Repetitions", "", 5, TextField.NUMERIC);
			progress = new StringItem(null, "");
			startCmd = new Command("Start", Command.OK, 1);
			backCmd = new Command("Back", Command.BACK, 1);
			form = new Form("");
			form.append(secondsField);
			form.append(repetitionsField);
			form.append(progress);
			form.addCommand(startCmd);
			form.addCommand(backCmd);
			form.setCommandListener(this);
		}
		form.setTitle(id < 0 ? "Default " + -id : engine.getLabels().elementAt(id).toString());
		secondsField.setString("" + seconds);
		repetitionsField.setString("" + repetitions);
		display.setCurrent(form);
	}

	/**
	 * Releases the timer when the MIDlet is destroyed.
	 */
	final synchronized void b_3()
	{
		stop();
		form = null;
	}

	public synchronized void commandAction(Command c, Displayable s)
	{
		if (c == backCmd)
		{
			stop();
			display.setCurrent(Engine.getList());
			return;
		}
		int newSeconds = read(secondsField), newRepetitions = read(repetitionsField);
		if (newSeconds < 1 || newRepetitions < 1)
		{
			// A harmless mistake: say what to fix and stay on the timer's screen.
			display.setCurrent(new Alert("Timer", newSeconds < 1 ? "Enter the seconds of one repetition"
					: "Enter the number of repetitions", null, AlertType.WARNING), form);
			return;
		}
		seconds = newSeconds;
		repetitions = newRepetitions;
		engine.update(id, true, stored);
		repetition = 0;
		elapsed = 0;
		running = true;
		showProgress();
		ticker.listener = this;
		ticker.setDelay(1000);
		ticker.resume();
		sound.play(false);
	}

	public synchronized void tick1()
	{
		// A tick that was on its way when the run stopped changes nothing.
		if (!running)
		{
			return;
		}
		if (++elapsed >= seconds)
		{
			elapsed = 0;
			if (++repetition >= repetitions)
			{
				stop();
				runs++;
				sound.play(true);
				engine.update(id, false, stored);
				return;
			}
			sound.play(false);
		}
		showProgress();
	}

	private void showProgress()
	{
		progress.setText("Repetition " + (repetition + 1) + " of " + repetitions + ", "
				+ (seconds - elapsed) + " s left");
	}

	private void stop()
	{
		running = false;
		// With no listener the ticker pauses itself until the next Start resumes it.
		ticker.listener = null;
	}

	/**
	 * An empty or unreadable field counts as 0, which Start refuses.
	 */
	private static int read(TextField field)
	{
		try
		{
			return Integer.parseInt(field.getString());
		} catch (NumberFormatException ex)
		{
			return 0;
		}
	}
}
