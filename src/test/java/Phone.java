import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.lorrarix.j2me.engine.GameScreen;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet Main in MicroEmulator's headless phone, with record stores in
 * memory, sends keys the way the phone does, and reads the game's own state.
 */
final class Phone {
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, BACK = -21, PAGE = -22;

	private Phone() {
	}

	/** Starts Main anew and waits for the splash screen to show. */
	static void start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
		waitFor("Main starts", () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Main
				&& scene() instanceof LoadingScene && !inTransition());
	}

	/** Skips the three splash screens of a started Main to the cover. */
	static MainScreen skipSplashes() throws Exception {
		for (int i = 0; i < 3; i++) {
			Object splash = scene();
			key(FIRE);
			if (i < 2) {
				int shown = i + 1;
				waitFor("splash " + shown, () -> scene() != splash || (Integer) get(splash, "loadIndex") >= shown);
			}
		}
		return waitForMainScreen("the cover");
	}

	/** Waits for a MainScreen to load its frames and leave its transition, which only a running loop does. */
	static MainScreen waitForMainScreen(String what) throws Exception {
		waitFor(what, () -> scene() instanceof MainScreen && get(scene(), "frame").equals(8) && !inTransition());
		return (MainScreen) scene();
	}

	/** Opens the main menu from the cover and steps DOWN to item {@code index}. */
	static MainScreen openMenu(MainScreen menu, int index) throws Exception {
		key(FIRE);
		for (int i = 0; i < index; i++) {
			key(DOWN);
		}
		waitFor("menu item " + index, () -> get(menu, "state").equals(1) && get(menu, "selected").equals(index));
		return menu;
	}

	static MainScreen toMenu(int index) throws Exception {
		start();
		return openMenu(skipSplashes(), index);
	}

	/** Starts Main with the save record a cleared mission writes, and chooses Continue. */
	static GameScene continueFrom(int mission, int time, int coins) throws Exception {
		start();
		addRecord("save", record(null, mission, time, coins));
		openMenu(skipSplashes(), 1);
		return confirmToGame();
	}

	/** Confirms the selected menu item and waits for the mission intro of a new GameScene. */
	static GameScene confirmToGame() throws Exception {
		key(FIRE);
		waitFor("GameScene's intro", () -> scene() instanceof GameScene && !inTransition() && get(scene(), "state").equals(1));
		return (GameScene) scene();
	}

	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(60);
	}

	static Object scene() throws Exception {
		return get(GameScreen.getInstance(), "currentScene");
	}

	static boolean inTransition() throws Exception {
		return (Boolean) get(GameScreen.getInstance(), "inTransition");
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 120000L;
		while (System.currentTimeMillis() < deadline) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (NullPointerException | ClassCastException notYet) {
				// the state is being built on the game's own thread
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for a field of the game to hold {@code value}: keys reach the game on the phone's own thread. */
	static void expect(Object target, String name, Object value) throws Exception {
		waitFor(name + " = " + value, () -> value.equals(get(target, name)));
	}

	static Object get(Object target, String name) throws Exception {
		Field field = findField(target instanceof Class ? (Class<?>) target : target.getClass(), name);
		return field.get(target instanceof Class ? null : target);
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException notHere) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A record in the layout the game writes: an optional UTF name, then ints. */
	static byte[] record(String name, int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (name != null) {
			out.writeUTF(name);
		}
		for (int value : values) {
			out.writeInt(value);
		}
		return bytes.toByteArray();
	}

	static void addRecord(String store, byte[] data) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		records.addRecord(data, 0, data.length);
		records.closeRecordStore();
	}
}
