/*
 * Runs a playing session. update() loads the nine images into ImageBank.sprites, one per loading
 * step, and then builds the Player and the first Mission; after that tick(), paint() and onKey()
 * each switch on the shared state field. A level goes from intro (1) to playing (2), and then
 * either to cleared (3) or to retry (4). Clearing saves progress to the "save" record store and
 * builds the next Mission; after mission 9 it leads through the ending (5) and the score entry
 * form to the top-three screen (7). stateTimer and hudTimer decide how long the timed states last,
 * and onLevelComplete() and retryLevel() are the public ways into states 3 and 4.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.engine.Scene;
import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

public final class GameScene extends Scene {
    /**
     * Order matches menuIndex 0, 1, 2 in onKey: resume, MainScreen, CreditsScene.
     */
    private static final String[] menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    private GameScreen canvas = GameScreen.getInstance();
    private Player player;
    private Mission stage;
    private FrameTimer stateTimer;
    private FrameTimer hudTimer;
    /**
     * Counts tick() calls; paint and tick use it for blink and animation phases (frameCount % 4, %
     * 8).
     */
    private long frameCount;
    private int state;
    private int menuIndex;
    private String[] imagePaths;
    private Vector particles = new Vector();
    /**
     * level is the mission to start with; elapsedTime and coinCount are running totals across
     * missions, raised in onLevelComplete() and written to the save record.
     */
    private int level;
    private int elapsedTime;
    private int coinCount;
    /**
     * Filled by loadTopScores() with at most three entries in ScoreComparator order; drawScores()
     * reads both arrays by the same index.
     */
    private String[] topNames;
    private int[] topTimes;

    public GameScene() {
        this.stateTimer = new FrameTimer(2000L);
        this.hudTimer = new FrameTimer(500L);
        this.state = 1;
    }

    /**
     * Starts at a given mission with carried-over totals; the no-argument form leaves all three at
     * 0, so play begins at mission 0.
     */
    public GameScene(int mission, int time, int coins) {
        this();
        this.level = mission;
        this.elapsedTime = time;
        this.coinCount = coins;
    }

    public final void onEnter() {
        // Index order matters: Obstacle draws ImageBank.sprites[4 + type], so types 0 to 4 use
        // indices 4 to 8, and drawIntro uses index 4.
        this.imagePaths = new String[]{"/pig.png", "/pin.png", "/stone.png", "/back.png", "/coin.png", "/board.png", "/slope.png", "/spring.png", "/cursor.png"};
        ImageBank.sprites = new Image[this.imagePaths.length];
    }

    public final void onExit() {
        ImageBank.sprites = null;
    }

    public final int getTotalFrames() {
        // One loading step per image plus a last step that builds Player and Mission; with nine
        // paths that gives 10.
        return ImageBank.sprites.length + 1;
    }

    public final boolean update() {
        // Steps 0 to 8 each load one image; for example, step 2 loads /stone.png into sprites[2].
        // A failed load returns false and shows no error here.
        if (this.frame < ImageBank.sprites.length) {
            try {
                ImageBank.sprites[this.frame] = Image.createImage(this.imagePaths[this.frame]);
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
        // The last step runs only after every image is loaded. It builds the Player, then the
        // Mission for level with that Player, and starts stateTimer so state 1 can count down the
        // intro.
        this.player = new Player(this);
        this.stage = new Mission(this.level, this, this.player);
        this.stateTimer.start();
        return true;
    }

    // States: 1 level intro, 2 playing, 3 level cleared, 4 retry, 5 ending, 6 pause menu, 7 top scores.
    public final void tick() {
        ++this.frameCount;
        switch (this.state) {
            case 1: {
                // The mission clock is updated in states 1, 2 and 3, but it is started only when
                // the intro ends (startTimer below) and stopped in onLevelComplete().
                this.stage.updateElapsed();
                // stateTimer is 2000 for the first intro and 5000 after any retryLevel() or
                // onLevelComplete(), because both replace it.
                if (this.stateTimer.getRemainingTime() == 0L) {
                    this.state = 2;
                    this.stage.startTimer();
                }
                break;
            }
            case 2: {
                this.stage.updateElapsed();
                this.player.update();
                break;
            }
            case 3: {
                this.stage.updateElapsed();
                // State 3 keeps updating the player until the 500 hudTimer runs out, then leaves
                // the state on that same tick.
                if (this.hudTimer.getRemainingTime() == 0L) {
                    this.stateTimer.start();
                    // Mission 9 goes to the ending instead of saving and building mission 10.
                    if (this.stage.mission == 9) {
                        this.startEnding();
                        break;
                    }
                    try {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream output = new DataOutputStream(byteStream);
                        // Save record layout: next mission index, then total time, then total
                        // coins. For example, clearing mission 3 stores 4, elapsedTime, coinCount.
                        output.writeInt(this.stage.mission + 1);
                        output.writeInt(this.elapsedTime);
                        output.writeInt(this.coinCount);
                        output.flush();
                        byteStream.flush();
                        byte[] data = byteStream.toByteArray();
                        // The store is created if absent. The first save adds a record and later
                        // saves overwrite record 1, so the store keeps a single save.
                        RecordStore store = RecordStore.openRecordStore("save", true);
                        try {
                            if (store.getNumRecords() == 0) {
                                store.addRecord(data, 0, data.length);
                            } else {
                                store.setRecord(1, data, 0, data.length);
                            }
                            output.close();
                            byteStream.close();
                        } finally {
                            // finally closes the store even if writing fails; an exception is
                            // reported through GameUtil.showError and play still moves on to the
                            // next mission.
                            store.closeRecordStore();
                        }
                    } catch (Exception exception) {
                        GameUtil.showError(exception, this.getClass().getName(), this.canvas.display);
                    }
                    // The ++ raises the old Mission's field and passes the new value, so 3 becomes
                    // 4; state 1 then shows the new intro, timed by the stateTimer started above.
                    this.stage = new Mission(++this.stage.mission, this, this.player);
                    this.state = 1;
                } else {
                    this.player.update();
                }
                break;
            }
            case 4: {
                // Restarts the 5000 timer set by retryLevel(), rebuilds the same mission index
                // with the same Player, and replays the intro.
                this.stateTimer.start();
                this.stage = new Mission(this.stage.mission, this, this.player);
                this.state = 1;
                break;
            }
            case 5: {
                if (this.stateTimer.getRemainingTime() == 0L) {
                    // Hands the display to ScoreEntryForm; state 7 then only waits for action
                    // 262144 to leave. The loop paints state 7 once more before it stops, so its
                    // scores are loaded first; the form loads them again with the new entry.
                    this.loadTopScores();
                    this.canvas.display.setCurrent(new ScoreEntryForm(this, this.elapsedTime, this.coinCount));
                    this.canvas.stop();
                    this.state = 7;
                    break;
                }
                // On ticks where frameCount % 4 is 0 or 1, an entry {x, 0, 0 or 1} is added, with
                // x from randomRange(10, width - 20); ticks where it is 2 or 3 add nothing.
                if (this.frameCount % 4L >= 2L) break;
                this.particles.addElement(new int[]{GameUtil.randomRange(10, this.canvas.width - 20), 0, GameUtil.randomRange(0, 1)});
            }
        }
    }

    /**
     * Reads the "com" store sorted by ScoreComparator, lowest time first, and keeps the first
     * three records, each read as a UTF name followed by an int time. With no records both arrays
     * are empty, and drawScores shows only the player's own result.
     */
    public final void loadTopScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("com", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, new ScoreComparator(), false);
            // The size is min(3, count): 5 records give 3 slots and 2 records give 2, so
            // hasNextElement and the index < 3 check stop the loop together.
            this.topNames = new String[Math.min(3, enumeration.numRecords())];
            this.topTimes = new int[this.topNames.length];
            int index = 0;
            while (enumeration.hasNextElement() && index < 3) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
                DataInputStream input = new DataInputStream(byteStream);
                this.topNames[index] = input.readUTF();
                this.topTimes[index] = input.readInt();
                input.close();
                byteStream.close();
                ++index;
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            GameUtil.showError(exception, this.getClass().getName(), this.canvas.display);
        }
    }

    public final void paint(Graphics graphics) {
        // Clearing to black and setting white first means states with no case here (4 and 5) show
        // only a black screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
        graphics.setColor(0xFFFFFF);
        switch (this.state) {
            case 1: {
                this.stage.drawHud(graphics);
                this.drawIntro(graphics);
                break;
            }
            case 2: {
                this.stage.render(graphics);
                // draw gets true here and in state 3, and false under the pause menu.
                this.player.draw(graphics, true);
                graphics.setColor(0xFFFF00);
                graphics.drawString("\u83dc\u5355", this.canvas.width - 5, this.canvas.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString("\u6682\u505c", 5, this.canvas.height - 5, Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            case 3: {
                // Once hudTimer's getRemainingTime() is 0 the pig is no longer drawn, until the next
                // mission starts.
                if (this.hudTimer.getRemainingTime() == 0L) {
                    this.stage.render(graphics);
                    break;
                }
                this.stage.render(graphics);
                this.player.draw(graphics, true);
                break;
            }
            case 7: {
                this.drawScores(graphics);
                break;
            }
            case 6: {
                // The pause menu draws the mission through drawHud and drawScene instead of
                // render, then the menu on top.
                this.stage.drawHud(graphics);
                this.stage.drawScene(graphics);
                this.player.draw(graphics, false);
                this.drawMenu(graphics);
            }
        }
    }

    public final void onKey(int key) {
        // Raw key codes are turned into game actions first; every comparison below tests the
        // action.
        int action = this.canvas.getGameAction(key);
        switch (this.state) {
            case 2: {
                // Both 131072 and 262144 open the pause menu with the first item selected; other
                // actions go to the player.
                if (action == 131072 || action == 262144) {
                    this.menuIndex = 0;
                    this.state = 6;
                    break;
                }
                this.player.handleKey(action);
                break;
            }
            case 6: {
                // Action 131072 or 1 confirms the highlighted item; actions 2 and 4 move the
                // highlight, wrapping around.
                switch (action) {
                    case 131072:
                    case 1: {
                        switch (this.menuIndex) {
                            case 0: {
                                this.state = 2;
                                break;
                            }
                            case 1: {
                                this.canvas.setScene(new MainScreen());
                                break;
                            }
                            case 2: {
                                this.canvas.setScene(new CreditsScene());
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Adding 2 mod 3 steps back one with wrap (0 to 2, 1 to 0); the +1 below
                        // steps forward (2 to 0).
                        this.menuIndex = (this.menuIndex + 2) % 3;
                        break;
                    }
                    case 4: {
                        this.menuIndex = (this.menuIndex + 1) % 3;
                    }
                }
                break;
            }
            case 7: {
                // The top-three screen is left only on action 262144, which returns to MainScreen.
                if (action != 262144) break;
                this.canvas.setScene(new MainScreen());
            }
        }
    }

    /**
     * Shows the mission number counted from 1 (mission 0 shows 1), the target from
     * Mission.targets, and a small animated window onto the /coin.png image.
     */
    public final void drawIntro(Graphics graphics) {
        graphics.drawString("\u7b2c " + (this.stage.mission + 1) + " \u5173", this.canvas.centerX, this.canvas.centerY, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("\u76ee\u6807: " + Mission.targets[this.stage.mission], this.canvas.centerX + 10, this.canvas.centerY + 20, Graphics.RIGHT | Graphics.BASELINE);
        // The clip leaves a 16 by 16 area. Drawing the image 16 px further left on ticks where
        // frameCount % 4 < 2 shows its second 16-pixel column, and drawing it at the window shows
        // its first, so the view switches every two ticks.
        graphics.setClip(this.canvas.centerX + 16, this.canvas.centerY + 5, 16, 16);
        graphics.drawImage(ImageBank.sprites[4], this.canvas.centerX + 16 - (this.frameCount % 4L < 2L ? 16 : 0), this.canvas.centerY + 5, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawMenu(Graphics graphics) {
        int i = 0;
        while (i < 3) {
            // The selected item blinks red while frameCount % 8 is 0 to 3 and is white for 4 to 7;
            // the items sit at centerY - 30, centerY and centerY + 30.
            if (this.menuIndex == i && this.frameCount % 8L < 4L) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(menuItems[i], this.canvas.centerX, this.canvas.centerY - 30 + 30 * i, Graphics.HCENTER | Graphics.BASELINE);
            ++i;
        }
    }

    public final void drawScores(Graphics graphics) {
        int col = 115;
        int row = 0;
        graphics.drawString("\u8fd4\u56de", 10, this.canvas.height - 10, Graphics.LEFT | Graphics.BASELINE);
        graphics.drawString("TOP 3", this.canvas.centerX, 30, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.topTimes.length; ++i) {
            col = 110;
            row = 80 + 20 * i;
            graphics.drawString(this.topNames[i], 40, row, Graphics.LEFT | Graphics.BOTTOM);
            // Top times are shown as hh:mm:ss, so 3725 becomes 01:02:05; a '0' is prefixed only to
            // values below 10.
            int hours = this.topTimes[i] / 3600;
            graphics.drawString(hours < 10 ? "0" + hours : hours + "", col - 20, row, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(":", col - 5, row, Graphics.LEFT | Graphics.BOTTOM);
            int minutes = this.topTimes[i] % 3600 / 60;
            graphics.drawString(minutes < 10 ? "0" + minutes : minutes + "", col, row, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(":", col + 15, row, Graphics.LEFT | Graphics.BOTTOM);
            int seconds = this.topTimes[i] % 60;
            graphics.drawString(seconds < 10 ? "0" + seconds : seconds + "", col + 20, row, Graphics.LEFT | Graphics.BOTTOM);
        }
        // The player's own total is shown as minutes:seconds, with minutes not wrapped at 60, so
        // 3725 becomes 62:05. col is 110 if any top entry was drawn; otherwise it stays 115.
        int totalMinutes = this.elapsedTime / 60;
        row = this.canvas.height - 20;
        graphics.drawString("\u60a8\u7684\u6210\u7ee9", col - 70, row, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString(totalMinutes < 10 ? "0" + totalMinutes : totalMinutes + "", col, row, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawString(":", col + 5, row, Graphics.LEFT | Graphics.BOTTOM);
        int remainingSeconds = this.elapsedTime % 60;
        graphics.drawString(remainingSeconds < 10 ? "0" + remainingSeconds : remainingSeconds + "", col + 10, row, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void retryLevel() {
        // A fresh 5000 timer replaces stateTimer; state 4 rebuilds the mission on the next tick().
        this.stateTimer = new FrameTimer(5000L);
        this.stateTimer.start();
        this.state = 4;
    }

    /**
     * Ends a mission. It adds the mission's seconds and collected coins to the running totals,
     * starts a fresh 5000 stateTimer and the 500 hudTimer, stops the mission clock, and enters
     * state 3, where tick() waits for hudTimer before saving.
     */
    public final void onLevelComplete() {
        this.elapsedTime += this.stage.elapsedSeconds;
        this.coinCount += this.stage.collected;
        this.stateTimer = new FrameTimer(5000L);
        this.stateTimer.start();
        this.hudTimer.start();
        this.stage.stopTimer();
        this.state = 3;
    }

    /**
     * Reuses the current stateTimer (5000 after onLevelComplete()); state 5 waits for it to run
     * out before the score entry form appears.
     */
    public final void startEnding() {
        this.stateTimer.start();
        this.state = 5;
    }

    // Opens the pause menu when the game is interrupted while playing.
    public final void onHide() {
        if (this.state == 2) {
            this.menuIndex = 0;
            this.state = 6;
        }
    }
}
