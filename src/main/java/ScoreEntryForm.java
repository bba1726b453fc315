/*
 * Asks for the player's name and, on the OK command, appends a ranking record of name, time and
 * score to the "com" record store. If the store is empty it is first seeded with the same three
 * default entries MainScreen writes. The given GameScene then reloads its top scores, and
 * GameScreen is shown and resumed, handing the display back to the game.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.lorrarix.j2me.engine.GameScreen;

public final class ScoreEntryForm extends Form implements CommandListener {
	private GameScene game;
	private TextField nameField;
	private int time;
	private int score;

	
	/**
	 * time and score are stored unchanged and written only when the command fires.
	 */
	public ScoreEntryForm(GameScene game, int time, int score) {
		super("登记成绩");
		this.game = game;
		this.time = time;
		this.score = score;
		// The name is limited to 8 characters.
		this.nameField = new TextField("您的姓名", "", 8, TextField.ANY);
		this.append(this.nameField);
		// It is the only command, so commandAction does not check which one fired.
		this.addCommand(new Command("确定", Command.OK, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		try {
			RecordStore store = RecordStore.openRecordStore("com", true);
			// This seeding matches MainScreen's, so both code paths produce the same defaults.
			if(store.getNumRecords() == 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(buffer);
				out.writeUTF("AAA");
				out.writeInt(1084);
				out.writeInt(0);
				out.flush();
				buffer.flush();
				byte[] bytes = buffer.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				out.close();
				buffer.close();
				buffer = new ByteArrayOutputStream();
				out = new DataOutputStream(buffer);
				out.writeUTF("BBB");
				out.writeInt(1109);
				out.writeInt(0);
				out.flush();
				buffer.flush();
				bytes = buffer.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				out.close();
				buffer.close();
				buffer = new ByteArrayOutputStream();
				out = new DataOutputStream(buffer);
				out.writeUTF("CCC");
				out.writeInt(1150);
				out.writeInt(0);
				out.flush();
				buffer.flush();
				bytes = buffer.toByteArray();
				store.addRecord(bytes, 0, bytes.length);
				out.close();
				buffer.close();
			}

			ByteArrayOutputStream entryBuffer = new ByteArrayOutputStream();
			DataOutputStream entryOut = new DataOutputStream(entryBuffer);
			// The same layout MainScreen reads back: UTF name, then time, then score.
			entryOut.writeUTF(this.nameField.getString());
			entryOut.writeInt(this.time);
			entryOut.writeInt(this.score);
			entryOut.flush();
			entryBuffer.flush();
			byte[] entry = entryBuffer.toByteArray();
			store.addRecord(entry, 0, entry.length);
			entryOut.close();
			entryBuffer.close();
			store.closeRecordStore();
		}
		catch(Exception error) {
		}

		// Runs after the catch, so the game is shown and resumed even when the write throws.
		this.game.loadTopScores();
		GameScreen.getInstance().show();
		GameScreen.getInstance().resume();
	}
}
