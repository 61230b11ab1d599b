package tgk;

import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the suite as MicroEmulator does, with no window, and works its screens as a user does.
 */
final class Phone
{
	/** What MicroEmulator reports to its user, such as the URL of a platformRequest. */
	static final Vector<String> messages = new Vector<>();

	static
	{
		Message.addListener((level, title, text, throwable) -> messages.add(text));
	}

	/** Launches the suite on a new device with an empty store. */
	static Engine start()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "tgk.Engine"});
		return shown();
	}

	/** Launches the suite again on the same device and store, and does not wait for its list. */
	static Engine restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return (Engine) MIDletBridge.getCurrentMIDlet();
	}

	private static Engine shown()
	{
		Engine engine = (Engine) MIDletBridge.getCurrentMIDlet();
		waitUntil(() -> current(engine) == Engine.getList());
		return engine;
	}

	static DisplayAccess display(Engine engine)
	{
		return MIDletBridge.getMIDletAccess(engine).getDisplayAccess();
	}

	static Displayable current(Engine engine)
	{
		return display(engine).getCurrent();
	}

	/** Presses the current screen's command with this label. */
	static void press(Engine engine, String label)
	{
		DisplayAccess display = display(engine);
		for (Object ui : display.getCurrentUI().getCommandsUI())
		{
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label))
			{
				display.commandAction(c, display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + display.getCurrent().getTitle());
	}

	/** Selects a row of the main list. */
	static void select(Engine engine, int row)
	{
		List list = Engine.getList();
		list.setSelectedIndex(row, true);
		display(engine).commandAction(List.SELECT_COMMAND, list);
	}

	static String record(int id) throws Exception
	{
		// The store stays open: closing it here would close it for the suite too.
		return new String(RecordStore.openRecordStore("S", false).getRecord(id));
	}

	static void waitUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
