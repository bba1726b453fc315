import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.engine.Scene;
import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

public final class LoadingScene extends Scene {
    private int loadIndex;
    private GameScreen canvas = GameScreen.getInstance();
    private FrameTimer timer;
    private String[] imagePaths;
    private boolean firstFrame = true;

    public final void onEnter() {
        this.imagePaths = new String[]{"/monternet.png", "/box.png", "/megajoy.png"};
        ImageBank.menuImages = new Image[this.imagePaths.length];
        this.timer = new FrameTimer(2000L);
    }

    public final int getTotalFrames() {
        // One step per splash image plus a final step that creates MainScreen.
        return ImageBank.menuImages.length + 1;
    }

    // Loads one splash image per step; the last step preloads the main screen.
    public final boolean update() {
        if (this.frame < ImageBank.menuImages.length) {
            try {
                ImageBank.menuImages[this.frame] = Image.createImage(this.imagePaths[this.frame]);
                return true;
            } catch (Exception exception) {
                GameUtil.showError(exception, this.getClass().getName(), this.canvas.display);
                return false;
            }
        }
        this.canvas.preloadScene(new MainScreen());
        // The paths are only needed while loading; onEnter() rebuilds the array if the scene is set
        // up again.
        this.imagePaths = null;
        return true;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
        graphics.drawImage(ImageBank.menuImages[this.loadIndex], this.canvas.centerX, this.canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void paintLoading(Graphics graphics, int current, int total) {
    }

    public final void onExit() {
        ImageBank.menuImages = null;
    }

    public final void tick() {
        if (this.firstFrame) {
            this.firstFrame = false;
            this.timer.start();
        }
        if (this.timer.getRemainingTime() == 0L) {
            this.advance();
        }
    }

    /**
     * Any key advances exactly as the timer path in tick() does.
     */
    public final void onKey(int key) {
        this.advance();
    }

    private void advance() {
        this.timer.start();
        // loadIndex stops at the last image and later advances call canvas.activatePreloaded() instead, so
        // menuImages[loadIndex] in paint stays in range.
        if (this.loadIndex < ImageBank.menuImages.length - 1) {
            ++this.loadIndex;
        } else {
            this.canvas.activatePreloaded();
        }
    }
}
