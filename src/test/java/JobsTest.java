/*
 * Drives the whole game end to end: each test starts Main through the Phone helper, presses keys
 * as the emulator delivers them, and polls the game's private fields by reflection until they
 * reach the expected value. Keys and frames run on the phone's own threads, so every check after a
 * key press waits through waitFor or expect instead of reading once. Some tests read the record
 * stores save and com directly to check what the game wrote, and others add records there before
 * the game reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.lorrarix.j2me.engine.GameScreen;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, through Main as the phone runs it.
 */
public class JobsTest {

	@Test
	public void startShowsTheSplashesThenTheCover() throws Exception {
		// start relaunches Main and returns only once its loading scene shows outside any
		// transition.
		Phone.start();
		MainScreen cover = Phone.skipSplashes();
		Phone.expect(cover, "state", 0);
		// By the time the cover is up, every slot of hudImages must already be non-null.
		for (Object image : ImageBank.hudImages) {
			assertNotNull(image);
		}
	}

	@Test
	public void coverRaisesStarsAndAnyKeyOpensTheMenu() throws Exception {
		Phone.start();
		MainScreen cover = Phone.skipSplashes();
		// The star count lives in a static field, read by passing the class itself to Phone.get;
		// the cover must add at least one star before the test goes on.
		Phone.waitFor("a star", () -> ((Vector) Phone.get(ParticleEffect.class, "particles")).size() > 0);
		// LEFT serves as any key here; on it the cover moves to state 1, the menu.
		Phone.key(Phone.LEFT);
		Phone.waitFor("the menu", () -> Phone.get(cover, "state").equals(1));
	}

	@Test
	public void menuWrapsBothWaysAndTheRightSoftKeyConfirms() throws Exception {
		// toMenu(0) leaves item 0 selected, so UP wraps to 5, the last of six items.
		MainScreen menu = Phone.toMenu(0);
		Phone.key(Phone.UP);
		Phone.expect(menu, "selected", 5);
		// Four DOWNs from 5 step through 0, 1, 2 and 3, so the wrap works downward too.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.expect(menu, "selected", 3);
		// PAGE, code -22, is the right soft key; on item 3 it confirms into state 2, the same
		// state FIRE reaches from item 3 in the help test.
		Phone.key(Phone.PAGE);
		Phone.expect(menu, "state", 2);
	}

	@Test
	public void newGameLoadsThenIntroducesMissionOne() throws Exception {
		Phone.toMenu(0);
		// confirmToGame returns once the new GameScene shows its intro, state 1.
		GameScene game = Phone.confirmToGame();
		Mission stage = (Mission) Phone.get(game, "stage");
		assertEquals(0, stage.mission);
		// Mission one's target is 20, the same 20 the save test reads back as the coin count.
		assertEquals(20, Mission.targets[stage.mission]);
		Phone.waitFor("play", () -> Phone.get(game, "state").equals(2));
	}

	@Test
	public void playCollectsCoinsAndPlacesABoardAtTheCursor() throws Exception {
		Phone.toMenu(0);
		GameScene game = Phone.confirmToGame();
		Mission stage = (Mission) Phone.get(game, "stage");
		Player pig = (Player) Phone.get(game, "player");
		// Waiting for both coins and seconds shows scoring and the clock both run in play; the
		// score must then be positive.
		Phone.waitFor("coins and time", () -> stage.collected > 0 && stage.elapsedSeconds > 0);
		assertTrue(stage.score > 0);
		// The pig must have scrolled past 120 before LEFT, so the board's position can be bounded
		// by the scroll values read before and after the key.
		Phone.waitFor("the middle of the map", () -> pig.scrollX > 120);
		int before = pig.scrollX;
		Phone.key(Phone.LEFT);
		Phone.waitFor("a board", () -> stage.effects.size() > 0);
		Obstacle board = (Obstacle) stage.effects.elementAt(0);
		assertEquals(1, board.type);
		// The board sits 76 past the scroll value at the moment LEFT arrived, and that moment lies
		// between the two reads; for example, scroll 130 before and 138 now allow board.x from 206
		// to 214.
		assertTrue(board.x - 76 >= before && board.x - 76 <= pig.scrollX);
	}

	@Test
	public void clearingAMissionSavesAndContinueReadsItBack() throws Exception {
		Phone.toMenu(0);
		GameScene game = Phone.confirmToGame();
		// With no key pressed, reaching mission index 1 in intro state 1 means mission one was
		// cleared and its save written.
		Phone.waitFor("mission 2's intro", () -> ((Mission) Phone.get(game, "stage")).mission == 1 && Phone.get(game, "state").equals(1));
		RecordStore store = RecordStore.openRecordStore("save", false);
		// Record 1 of save holds three ints in order: mission index, elapsed time and coin count.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(1, saved.readInt());
		int time = saved.readInt();
		assertEquals(Phone.get(game, "elapsedTime"), time);
		assertEquals(20, saved.readInt());

		Phone.waitFor("play", () -> Phone.get(game, "state").equals(2));
		// BACK, DOWN and FIRE leave play for the cover, which only counts once its transition has
		// ended.
		Phone.key(Phone.BACK);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the cover", () -> Phone.scene() instanceof MainScreen && !Phone.inTransition());
		// Item 1 is Continue, which must read back the record just checked: the same mission, time
		// and 20 coins.
		Phone.openMenu((MainScreen) Phone.scene(), 1);
		GameScene resumed = Phone.confirmToGame();
		assertEquals(1, ((Mission) Phone.get(resumed, "stage")).mission);
		assertEquals(time, Phone.get(resumed, "elapsedTime"));
		assertEquals(20, Phone.get(resumed, "coinCount"));
	}

	@Test
	public void pauseMenuContinuesAndExitsToTheCredits() throws Exception {
		Phone.toMenu(0);
		GameScene game = Phone.confirmToGame();
		Phone.waitFor("play", () -> Phone.get(game, "state").equals(2));
		// PAGE pauses into state 6, and FIRE resumes into state 2.
		Phone.key(Phone.PAGE);
		Phone.expect(game, "state", 6);
		Phone.key(Phone.FIRE);
		Phone.expect(game, "state", 2);
		// BACK and then UP must land on menuIndex 2, which FIRE turns into the credits.
		Phone.key(Phone.BACK);
		Phone.key(Phone.UP);
		Phone.expect(game, "menuIndex", 2);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the credits", () -> Phone.scene() instanceof CreditsScene);
	}

	@Test
	public void continueResumesTheSavedMissionWithItsTotals() throws Exception {
		// continueFrom writes a save record before the menu opens, so Continue loads mission 4
		// with time 100 and 90 coins.
		GameScene game = Phone.continueFrom(4, 100, 90);
		assertEquals(4, ((Mission) Phone.get(game, "stage")).mission);
		assertEquals(100, Phone.get(game, "elapsedTime"));
		assertEquals(90, Phone.get(game, "coinCount"));
	}

	@Test
	public void continueWithNoSaveStartsANewGame() throws Exception {
		// With no save record, Continue falls back to mission 0 with no elapsed time.
		Phone.toMenu(1);
		GameScene game = Phone.confirmToGame();
		assertEquals(0, ((Mission) Phone.get(game, "stage")).mission);
		assertEquals(0, Phone.get(game, "elapsedTime"));
	}

	@Test
	public void rankingSeedsThreeEntriesAndListsTheTopThreeByTime() throws Exception {
		MainScreen menu = Phone.toMenu(2);
		// State 3 is the ranking; on its first visit the store com holds AAA, BBB and CCC.
		Phone.key(Phone.FIRE);
		Phone.expect(menu, "state", 3);
		assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, (String[]) Phone.get(menu, "topNames"));
		Phone.key(Phone.BACK);
		Phone.expect(menu, "state", 1);
		// The added record is a UTF name, time 500 and score 0; reopening the ranking rereads the
		// store, 500 beats 1084, so FAST leads and CCC drops out.
		Phone.addRecord("com", Phone.record("FAST", 500, 0));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the new entry", () -> "FAST".equals(((String[]) Phone.get(menu, "topNames"))[0]));
		assertArrayEquals(new String[] {"FAST", "AAA", "BBB"}, (String[]) Phone.get(menu, "topNames"));
		// Times come lowest first, the order ScoreComparator gives.
		assertArrayEquals(new int[] {500, 1084, 1109}, (int[]) Phone.get(menu, "topTimes"));
	}

	@Test
	public void helpPagesCycleAndBackReturnsOnPageOne() throws Exception {
		MainScreen menu = Phone.toMenu(3);
		Phone.key(Phone.FIRE);
		Phone.expect(menu, "state", 2);
		// Two PAGE presses from page 1 reach page 3, and a third wraps back to 1, so help has
		// three pages.
		Phone.key(Phone.PAGE);
		Phone.key(Phone.PAGE);
		Phone.expect(menu, "helpPage", 3);
		Phone.key(Phone.PAGE);
		Phone.expect(menu, "helpPage", 1);
		// Moving to page 2 before BACK shows that leaving help resets the page to 1.
		Phone.key(Phone.PAGE);
		Phone.key(Phone.BACK);
		Phone.expect(menu, "state", 1);
		Phone.expect(menu, "helpPage", 1);
	}

	@Test
	public void aboutShowsItsImageAndBackReturns() throws Exception {
		MainScreen menu = Phone.toMenu(4);
		Phone.key(Phone.FIRE);
		// State 4 is About, and slot 7 of hudImages must be loaded by then.
		Phone.expect(menu, "state", 4);
		assertNotNull(ImageBank.hudImages[7]);
		Phone.key(Phone.BACK);
		Phone.expect(menu, "state", 1);
	}

	@Test
	public void exitShowsTheCreditsThenEndsTheMidlet() throws Exception {
		Phone.toMenu(5);
		MIDlet main = MIDletBridge.getCurrentMIDlet();
		Phone.key(Phone.FIRE);
		Phone.waitFor("the credits", () -> Phone.scene() instanceof CreditsScene);
		// Timing starts only once the credits are the scene, so 2500 ms is a lower bound on how
		// long they stay before the bridge reports another MIDlet.
		long shown = System.currentTimeMillis();
		Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != main);
		assertTrue(System.currentTimeMillis() - shown >= 2500);
	}

	@Test
	public void clearingTheLastMissionTakesTheNameIntoTheRanking() throws Exception {
		// Continuing from mission index 9 must end, with no key pressed, in state 7 with the
		// ScoreEntryForm on the display.
		GameScene game = Phone.continueFrom(9, 600, 180);
		Phone.waitFor("the name form", () -> Phone.get(game, "state").equals(7)
				&& GameScreen.getInstance().display.getCurrent() instanceof ScoreEntryForm);
		// A person takes seconds to type: the stopped loop has ended before 确定 restarts it.
		Phone.expect(GameScreen.getInstance(), "finished", true);
		ScoreEntryForm form = (ScoreEntryForm) GameScreen.getInstance().display.getCurrent();
		// The form's first item is the name field, capped at 8 characters.
		TextField name = (TextField) form.get(0);
		assertEquals(8, name.getMaxSize());
		name.setString("PIG");
		// Displayable keeps its commands private, so reflection reads them and the first one is
		// sent through the display access, as pressing that command would send it.
		Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Command ok = (Command) ((Vector) commands.invoke(form)).elementAt(0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, form);
		Phone.waitFor("the ranking", () -> GameScreen.getInstance().display.getCurrent() == GameScreen.getInstance());
		// Elapsed time keeps counting from the saved 600, and that final time must rank first
		// ahead of AAA.
		int time = (Integer) Phone.get(game, "elapsedTime");
		assertTrue(time > 600);
		assertArrayEquals(new String[] {"PIG", "AAA", "BBB"}, (String[]) Phone.get(game, "topNames"));
		assertEquals(time, ((int[]) Phone.get(game, "topTimes"))[0]);
		RecordStore com = RecordStore.openRecordStore("com", false);
		// Four records means the three seeded entries plus the new name.
		assertEquals(4, com.getNumRecords());
		com.closeRecordStore();
		// BACK leaves the ranking, and the main menu must then be loaded by the restarted loop,
		// not by the test.
		Phone.key(Phone.BACK);
		Phone.waitForMainScreen("the main menu loaded by the running loop");
	}
}
