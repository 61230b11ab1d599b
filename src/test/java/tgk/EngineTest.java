/*
 * Drives the Engine MIDlet through Phone on a headless MicroEmulator and checks its main list, its
 * record store "S" and its commands. Each test starts with Phone.start, which gives an empty
 * in-memory store, so the first start writes ten records. Tests that need particular stored data
 * press Exit, rewrite a record with write, then start again on the same store with Phone.restart.
 * The list is expected to show two fixed default rows and then one row per record, so record n
 * appears at row n+1.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class EngineTest
{
	/**
	 * The text MicroEmulator reports for a platformRequest of the site, collected by
	 * Phone.messages.
	 */
	private static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: "
			+ Engine.SITE;

	private Engine engine;

	@After
	public void exit()
	{
		engine.destroyApp(true);
	}

	@Test
	public void firstStartListsTheDefaultsAndStoresThem() throws Exception
	{
		engine = Phone.start();
		List list = Engine.getList();
		assertEquals("Exercise Timer", list.getTitle().trim());
		// Two fixed defaults plus ten stored timers.
		assertEquals(12, list.size());
		assertEquals("Default 1", list.getString(0));
		assertEquals("Default 2", list.getString(1));
		// Each record is expected to begin with seconds, repetitions and run count, then two
		// zeros; for example record 3 holds "20 10 0 0 0 " and shows as row 4, "3 s 20 t 10 m 0".
		String[] values = {"21 t 10", "21 t 10", "20 t 10", "6 t 3", "10 t 4", "21 t 10", "21 t 10",
				"21 t 10", "21 t 10", "21 t 10"};
		for (int j = 0; j < 10; j++)
		{
			assertEquals((j + 1) + " s " + values[j] + " m 0", list.getString(j + 2));
			assertTrue(Phone.record(j + 1).startsWith(values[j].replace("t ", "") + " 0 0 0 "));
		}
		assertEquals(10, RecordStore.openRecordStore("S", false).getNumRecords());
	}

	@Test
	public void aNewStartShowsWhatTheStoreHolds() throws Exception
	{
		engine = Phone.start();
		Phone.press(engine, "Exit");
		// Record 3 becomes 7 seconds, 8 repetitions and 9 runs, so after the restart row 4 must
		// read "3 s 7 t 8 m 9" while record 4 keeps its default.
		write(3, "7 8 9 0 0 ");
		engine = Phone.restart();
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		assertEquals("3 s 7 t 8 m 9", Engine.getList().getString(4));
		assertEquals("4 s 6 t 3 m 0", Engine.getList().getString(5));
	}

	@Test
	public void aBrokenRecordShowsStoreInfoUntilTheWorkerShowsTheList() throws Exception
	{
		engine = Phone.start();
		Phone.press(engine, "Exit");
		// Record 10 gets a seconds field that is not a number.
		write(10, "2x 10 0 0 0 ");
		long started = System.currentTimeMillis();
		engine = Phone.restart();
		Phone.waitUntil(() -> Phone.current(engine) instanceof Alert);
		Alert alert = (Alert) Phone.current(engine);
		assertEquals("Store Info", alert.getTitle());
		// The alert text is expected to start with the count 1 and the exception's class name.
		assertTrue(alert.getString(), alert.getString().startsWith("1 had  java.lang.NumberFormatException"));
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		// The alert must stay up at least four seconds before the list replaces it.
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertEquals("9 s 21 t 10 m 0", Engine.getList().getString(10));
		// The unreadable record's row shows zero for all three values, while record 9 beside it
		// keeps its defaults.
		assertEquals("10 s 0 t 0 m 0", Engine.getList().getString(11));
	}

	@Test
	public void aboutThenBack()
	{
		engine = Phone.start();
		Phone.press(engine, "About");
		Phone.waitUntil(() -> "About".equals(Phone.current(engine).getTitle()));
		// Item 2 of the About form is the one labelled Website, which the next test selects.
		assertEquals("Website", ((Form) Phone.current(engine)).get(2).getLabel());
		Phone.press(engine, "Back");
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
	}

	@Test
	public void theWebsiteCommandAndTheAboutItemRequestTheSite() throws Exception
	{
		engine = Phone.start();
		Phone.messages.clear();
		Phone.press(engine, "Goto website");
		Phone.waitUntil(() -> Phone.messages.contains(URL_MESSAGE));
		Phone.messages.clear();
		Phone.press(engine, "About");
		Phone.waitUntil(() -> Phone.current(engine) instanceof Form);
		// What the phone does when the user picks the item: its default command goes to its listener.
		Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		select.invoke(((Form) Phone.current(engine)).get(2));
		Phone.waitUntil(() -> Phone.messages.contains(URL_MESSAGE));
	}

	@Test
	public void deletedStoresAreWrittenAgainOnTheNextStart() throws Exception
	{
		engine = Phone.start();
		Phone.press(engine, "Del stores");
		// RecordStore.listRecordStores returns null when the suite has no store left, so this
		// proves the deletion.
		assertNull(RecordStore.listRecordStores());
		Phone.press(engine, "Exit");
		engine = Phone.restart();
		Phone.waitUntil(() -> Phone.current(engine) == Engine.getList());
		assertEquals(10, RecordStore.openRecordStore("S", false).getNumRecords());
	}

	@Test
	public void exitReleasesTheStoreAndDestroysTheMidlet() throws Exception
	{
		engine = Phone.start();
		Phone.press(engine, "Exit");
		assertNotSame(engine, MIDletBridge.getCurrentMIDlet());
		assertNull(Engine.getList());
		// Deleting fails while the suite still has the store open.
		RecordStore.deleteRecordStore("S");
	}

	/**
	 * Overwrites record id of store "S" with the text's bytes; both callers use it after Exit and
	 * before a restart.
	 */
	private static void write(int id, String text) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("S", false);
		store.setRecord(id, text.getBytes(), 0, text.length());
		store.closeRecordStore();
	}
}
