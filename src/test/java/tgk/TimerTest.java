/*
 * Opens single timers from the main list on a headless MicroEmulator and checks the timer screen,
 * its progress text and the store afterwards. open selects a list row and waits for a screen with
 * the expected title. start fills the seconds and repetitions fields, form items 0 and 1, and
 * presses Start. records joins all ten records so a run's effect on the store can be compared
 * before and after. Rows 0 and 1 are the fixed defaults and row n+1 belongs to record n.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class TimerTest
{
	private Engine engine;

	@After
	public void exit()
	{
		engine.destroyApp(true);
	}

	/** Selects a row and waits for the timer's screen with this title. */
	private Form open(int row, String title)
	{
		Phone.select(engine, row);
		Phone.waitUntil(() -> title.equals(Phone.current(engine).getTitle()));
		return (Form) Phone.current(engine);
	}

	private Form start(Form form, String seconds, String repetitions)
	{
		((TextField) form.get(0)).setString(seconds);
		((TextField) form.get(1)).setString(repetitions);
		Phone.press(engine, "Start");
		return form;
	}

	private static String records() throws Exception
	{
		String all = "";
		for (int id = 1; id <= 10; id++)
		{
			all += Phone.record(id) + "\n";
		}
		return all;
	}

	@Test
	public void aDefaultTimerRunsToTheEndAndStoresNothing() throws Exception
	{
		engine = Phone.start();
		String stored = records();
		Form form = open(0, "Default 1");
		assertEquals("21", ((TextField) form.get(0)).getString());
		assertEquals("10", ((TextField) form.get(1)).getString());
		long started = System.currentTimeMillis();
		// One second times two repetitions: the second tick ends the run, so the list cannot
		// return sooner than two seconds after Start.
		start(form, "1", "2");
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		assertTrue(System.currentTimeMillis() - started >= 2000);
		// A default timer's run leaves all ten records as they were.
		assertEquals(stored, records());
	}

	@Test
	public void aStoredTimerSavesItsValuesAndCountsItsRun() throws Exception
	{
		engine = Phone.start();
		Form form = start(open(2, "1 s 21 t 10 m 0"), "1", "2");
		// Start saves the new values before any tick, so row 2 and record 1 already read 1 and 2
		// with no run counted, and the timer screen stays current.
		assertEquals("1 s 1 t 2 m 0", Engine.getList().getString(2));
		assertTrue(Phone.record(1).startsWith("1 2 0 "));
		assertSame(form, Phone.current(engine));
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		// After the run the count goes from 0 to 1 in both the row and the record.
		assertEquals("1 s 1 t 2 m 1", Engine.getList().getString(2));
		assertTrue(Phone.record(1).startsWith("1 2 1 "));
	}

	@Test
	public void anEmptyFieldIsRefusedAndStartsNothing() throws Exception
	{
		engine = Phone.start();
		Form form = start(open(3, "2 s 21 t 10 m 0"), "", "10");
		Phone.waitUntil(() -> Phone.current(engine) instanceof Alert);
		assertEquals("Enter the seconds of one repetition", ((Alert) Phone.current(engine)).getString());
		// An empty field reads as 0, so no run starts and the progress item keeps its empty text.
		assertEquals("", ((StringItem) form.get(2)).getText());
		assertEquals("2 s 21 t 10 m 0", Engine.getList().getString(3));
	}

	@Test
	public void backWhileRunningStopsTheTicks() throws Exception
	{
		engine = Phone.start();
		Form form = start(open(1, "Default 2"), "1", "100");
		StringItem progress = (StringItem) form.get(2);
		// With one-second repetitions this text appears after the first tick, proving the run is
		// under way.
		Phone.waitUntil(() -> progress.getText().startsWith("Repetition 2 of 100"));
		Phone.press(engine, "Back");
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		String stopped = progress.getText();
		// Longer than the one-second tick delay, so a tick after Back would have changed the text.
		Thread.sleep(1500);
		assertEquals(stopped, progress.getText());
	}
}
