/*
 * Runs the title and main-menu scene as a state machine: state 0 is the title screen with a
 * blinking prompt, 1 the six-item menu, 2 the three-page help, 3 the top-three ranking and 4 the
 * about page. onEnter resets the state and allocates the shared ImageBank.hudImages array. update
 * then fills that array one image per call, and onExit drops it and resets ParticleEffect. onKey
 * maps raw keys through GameScreen.getGameAction, then either changes state or hands control to
 * another scene. paint draws whatever the current state needs, reading the ranking arrays that
 * onKey loaded from the "com" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.engine.Scene;
import org.lorrarix.j2me.util.GameUtil;

public final class MainScreen extends Scene {
    private String[] imagePaths;
    /**
     * The order must match the selected cases in onKey: index 0 starts a new game, 1 continues, 2
     * shows the ranking, 3 help, 4 about and 5 exit.
     */
    private String[] menuItems = new String[]{"新的游戏", "继续游戏", "游戏排行", "游戏帮助", "关于我们", "退出游戏"};
    /**
     * 0 title, 1 menu, 2 help, 3 ranking, 4 about; both onKey and paint switch on it.
     */
    private int state;
    /**
     * Horizontal offset of the scrolling background, kept between 0 and the background image
     * width.
     */
    private int scrollX;
    /**
     * Parallel to topTimes and filled together in onKey before state becomes 3, because paint in
     * state 3 reads both arrays.
     */
    private String[] topNames;
    private int[] topTimes;
    /**
     * Incremented by tick and read by paint to time the blinking prompt.
     */
    private long ticks;
    private int selected;
    private boolean firstTick;
    private GameScreen screen;
    /**
     * Help page shown in state 2, always in the range 1 to 3.
     */
    int helpPage = 1;
    
    public MainScreen() {
        this.screen = GameScreen.getInstance();
        this.firstTick = true;
    }
    
    public final void onEnter() {
        // hudImages uses the same indexes as these paths: 0 background strip, 1 caption, 5 the
        // any-key prompt, 6 arrow, 7 about.
        this.imagePaths = new String[]{"/cover_bg.png", "/caption.png", "/star_big.png", "/star_small.png", "/help.png", "/anykey.png", "/arrow.png", "/about.png"};
        // Only the length is set here; entries stay null until update loads them, so paint must
        // not run for a state before its images are in.
        ImageBank.hudImages = new Image[this.imagePaths.length];
        this.state = 0;
        this.screen.setInterval(50L);
        this.scrollX = 0;
        this.selected = 0;
        // Particle state is set up on entry and cleared in onExit, so each visit to the scene
        // starts fresh.
        ParticleEffect.initialize();
    }
    
    public final void onExit() {
        // Releasing the array means getTotalFrames and update must not be called again until
        // onEnter runs.
        ImageBank.hudImages = null;
        ParticleEffect.reset();
    }
    
    public final int getTotalFrames() {
        return ImageBank.hudImages.length;
    }
    
    /**
     * Loads at most one image per call, at the index held in frame, which this method reads but
     * never advances. It returns true after a successful load. It returns false once frame reaches
     * the array length, or after reporting a failed load.
     */
    public final boolean update() {
        if (this.frame < ImageBank.hudImages.length) {
            try {
                ImageBank.hudImages[this.frame] = Image.createImage(this.imagePaths[this.frame]);
                return true;
            } catch (Exception error) {
                GameUtil.showError(error, this.getClass().getName(), this.screen.display);
                return false;
            }
        }
        return false;
    }
    
    public final void onKey(int key) {
        // action codes as mapped by the engine: 1 and 131072 confirm, 262144 goes back
        key = this.screen.getGameAction(key);
        switch(this.state) {
            case 0: {
                // Any key at all leaves the title screen for the menu.
                this.state = 1;
                return;
            }
            case 1: {
                switch(key) {
                    case 1: 
                    case 131072: {
                        // Every case here returns, so confirming never falls through to the
                        // navigation cases below.
                        switch(this.selected) {
                            // 开始游戏
                            case 0: {
                                this.screen.setScene(new GameScene());
                                return;
                            }
                            // 继续游戏
                            case 1: {
                                try {
                                    // The store is created if missing, so a first run finds zero
                                    // records and starts a new game.
                                    RecordStore store = RecordStore.openRecordStore("save", true);
                                    try {
                                        if(store.getNumRecords() > 0) {
                                            ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
                                            DataInputStream data = new DataInputStream(input);
                                            // Record 1 holds three ints, read in stored order and
                                            // passed to GameScene in that order; a shorter record
                                            // throws and is reported below.
                                            this.screen.setScene(new GameScene(data.readInt(), data.readInt(), data.readInt()));
                                            data.close();
                                            input.close();
                                        } else {
                                            this.screen.setScene(new GameScene());
                                        }
                                    } finally {
                                        // Closes the store whether the read succeeds or throws.
                                        store.closeRecordStore();
                                    }
                                } catch(Exception error) {
                                    GameUtil.showError(error, this.getClass().getName(), this.screen.display);
                                }
                                return;
                            }
                            // 游戏排行
                            case 2: {
                                try {
                                    RecordStore store = RecordStore.openRecordStore("com", true);
                                    // An empty store is seeded with three default entries, each a
                                    // UTF name, an int time and an int score of 0, so the ranking
                                    // always has rows to show.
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
                                    // Records come back in the order ScoreComparator defines, with
                                    // no filter and no live updates.
                                    RecordEnumeration records = store.enumerateRecords(null, new ScoreComparator(), false);
                                    // Sized to the smaller of 3 and the record count, so the
                                    // seeded store gives 3 rows and ten records still give 3.
                                    this.topNames = new String[Math.min(3, records.numRecords())];
                                    this.topTimes = new int[this.topNames.length];
                                    // Stops after three rows or when records run out, whichever
                                    // comes first.
                                    for(int index = 0; records.hasNextElement() && index < 3; ++index) {
                                        ByteArrayInputStream input = new ByteArrayInputStream(records.nextRecord());
                                        DataInputStream data = new DataInputStream(input);
                                        this.topNames[index] = data.readUTF();
                                        // Only the name and time are read; the score int after
                                        // them is left in the stream.
                                        this.topTimes[index] = data.readInt();
                                        data.close();
                                        input.close();
                                    }
                                    store.closeRecordStore();
                                    // Only a ranking that was read is shown; after an error the
                                    // menu stays.
                                    this.state = 3;
                                } catch(Exception error) {
                                    GameUtil.showError(error, this.getClass().getName(), this.screen.display);
                                }
                                return;
                            }
                            // 游戏帮助
                            case 3: {
                                this.state = 2;
                                return;
                            }
                            // 关于我们
                            case 4: {
                                this.state = 4;
                                return;
                            }
                            // 退出游戏
                            case 5: {
                                this.screen.setScene(new CreditsScene());
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }

                    case 2: {
                        // Adding 5 modulo 6 steps back by one with wrap-around, so from 0 the
                        // selection goes to 5.
                        this.selected = (this.selected + 5) % 6;
                        return;
                    }
                    case 4: {
                        // Steps forward by one with wrap-around, so from 5 the selection goes back
                        // to 0.
                        this.selected = (this.selected + 1) % 6;
                        return;
                    }
                }

                return;
            }
            case 2: {
                if(key == 262144) {
                    // Leaving resets the page, so the next visit to help starts on page 1.
                    this.helpPage = 1;
                    this.state = 1;
                    return;
                }

                if(key == 131072 || key == 1) {
                    // Confirm pages forward through 1, 2 and 3; the value 4 wraps back to 1.
                    ++this.helpPage;
                    if(this.helpPage == 4) {
                        this.helpPage = 1;
                    }
                }

                return;
            }
            case 3: {
                if(key == 262144) {
                    this.state = 1;
                    return;
                }

                return;
            }
            case 4: {
                if(key == 262144) {
                    this.state = 1;
                }
                return;
            }
        }
    }
    
    /**
     * Only counts ticks. The scroll offset and the particles advance in paint, so they move once
     * per painted frame.
     */
    public final void tick() {
        ++this.ticks;
        if(this.firstTick) {
            this.firstTick = false;
        }
    }

    public final void paint(Graphics g) {
        // One small bold system font is used for all text on every screen of this scene.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        switch(this.state) {
            case 0: {
                // 绘制背景
                g.setColor(0xF1FBFC);
                g.fillRect(0, 0, this.screen.width, this.screen.height);
                // The second copy, one image width to the left, tiles the strip so no gap shows
                // while scrolling.
                g.drawImage(ImageBank.hudImages[0], this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.hudImages[0], this.scrollX - ImageBank.hudImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.hudImages[1], this.screen.centerX, 10, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                // 绘制版本号
                g.drawString("版本v1.0", this.screen.width, this.screen.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
                // The offset grows by 2 each frame and resets once it passes the image width. For
                // example, with a 176-pixel image it goes 174, 176, 178 and then drops to 0.
                this.scrollX += 2;
                if(this.scrollX > ImageBank.hudImages[0].getWidth()) {
                    this.scrollX = 0;
                }
                // Particles are drawn over the background and caption but under the prompt.
                ParticleEffect.updateAndDrawAll(g);

                // Visible on 4 of every 6 ticks, so the prompt blinks.
                if(this.ticks % 6 < 4) {
                    g.drawImage(ImageBank.hudImages[5], this.screen.centerX, this.screen.height - 15, Graphics.HCENTER | Graphics.BOTTOM);
                }
                return;
            }
            case 1: {
                // 绘制背景
                g.setColor(0xF1FBFC);
                g.fillRect(0, 0, this.screen.width, this.screen.height);
                g.drawImage(ImageBank.hudImages[0], this.scrollX, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.hudImages[0], this.scrollX - ImageBank.hudImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageBank.hudImages[1], this.screen.centerX, 10, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString("版本v1.0", this.screen.width, this.screen.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(0xF1FBFC);
                this.scrollX += 2;
                if(this.scrollX > ImageBank.hudImages[0].getWidth()) {
                    this.scrollX = 0;
                }
                ParticleEffect.updateAndDrawAll(g);

                // Only the selected menu item is shown, centred near the bottom, with the arrows
                // above and below it.
                GameUtil.drawOutlinedString(g, 0, this.menuItems[this.selected], this.screen.centerX, this.screen.height - 15, Graphics.HCENTER | Graphics.BASELINE);
                // The same 9x6 region of the arrow image is drawn twice, with transforms 0 and 2,
                // above and below the item text.
                GameUtil.drawTransformedRegion(g, ImageBank.hudImages[6], 0, 0, 9, 6, 0, this.screen.centerX - 4, this.screen.height - 40);
                GameUtil.drawTransformedRegion(g, ImageBank.hudImages[6], 0, 0, 9, 6, 2, this.screen.centerX - 4, this.screen.height - 12);
                return;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, this.screen.width, this.screen.height);
                // White text on the black fill.
                g.setColor(0xFFFFFF);
                switch(this.helpPage) {
                    case 1: {
                        g.drawString("游戏简介", this.screen.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("游戏中一只存钱的小金猪,", this.screen.centerX, 22, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("欢快地奔跑着为了新的一", this.screen.centerX, 42, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("年收集金币。在路程中，", this.screen.centerX, 62, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("小猪会遭遇许多障碍，玩", this.screen.centerX, 82, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("家可以通过不同的按键来", this.screen.centerX, 102, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("解决不同的障碍，如使用", this.screen.centerX, 122, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("“←”可以为小猪的道路", this.screen.centerX, 142, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("上增加一块木板，可以帮", this.screen.centerX, 162, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 2: {
                        g.drawString("助小猪通过很深的沟壑。", this.screen.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("在玩家的帮助下，让小猪", this.screen.centerX, 22, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("尽快地收集到足够的金币", this.screen.centerX, 42, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("，一同度过一个快乐富足", this.screen.centerX, 62, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("的金猪年。", this.screen.centerX, 82, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("操作说明", this.screen.centerX, 102, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("方向键左/4键：放置木板", this.screen.centerX, 122, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("方向键右/6键：放置斜坡", this.screen.centerX, 142, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("方向键上/2键：放置弹簧", this.screen.centerX, 162, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 3: {
                        g.drawString("左、右软件：系统菜单  ", this.screen.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                }
                g.drawString("返回", 2, this.screen.height - 5, Graphics.LEFT | Graphics.BOTTOM);
                // Page indicator, such as "2/3".
                g.drawString(this.helpPage + "/3", this.screen.centerX, this.screen.height - 5, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("翻页", this.screen.width - 1, this.screen.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, this.screen.width, this.screen.height);
                g.setColor(0xFFFFFF);
                g.drawString("返回", 10, this.screen.height - 10, Graphics.LEFT | Graphics.BASELINE);
                g.drawString("TOP 3", this.screen.centerX, 30, Graphics.TOP | Graphics.HCENTER);
                int row;
                // Bounded by topTimes.length, which equals topNames.length, so both arrays are
                // indexed safely.
                for(row = 0; row < this.topTimes.length; ++row) {
                    int y = 80 + row * 20;
                    g.drawString(this.topNames[row], 40, y, Graphics.LEFT | Graphics.BOTTOM);
                    // The time is shown as hours, minutes and seconds, each padded to two digits.
                    // For example, 3725 gives 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5,
                    // shown as 01:02:05.
                    int value = this.topTimes[row] / 3600;
                    String text = value < 10 ? "0" + value : String.valueOf(value);
                    g.drawString(text, 90, y, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(":", 105, y, Graphics.LEFT | Graphics.BOTTOM);
                    value = this.topTimes[row] % 3600 / 60;
                    text = value < 10 ? "0" + value : String.valueOf(value);
                    g.drawString(text, 110, y, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(":", 125, y, Graphics.LEFT | Graphics.BOTTOM);
                    value = this.topTimes[row] % 60;
                    text = value < 10 ? "0" + value : String.valueOf(value);
                    g.drawString(text, 130, y, Graphics.LEFT | Graphics.BOTTOM);
                }
                return;
            }
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, this.screen.width, this.screen.height);
                // Caption-sized image from /about.png, centred 10 pixels from the top, with a back
                // label below.
                g.drawImage(ImageBank.hudImages[7], this.screen.centerX, 10, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString("返回", 10, this.screen.height - 10, Graphics.LEFT | Graphics.BASELINE);
                return;
            }
        }
    }
}
