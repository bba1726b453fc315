/*
 * Shows a closing screen. onEnter starts a 3000 timer, and each paint fills the screen black and
 * draws two white text lines centred horizontally until getRemainingTime() reports 0; from then on
 * paint calls canvas.destroy() instead of drawing. getTotalFrames() returns 0, and update() and
 * tick() do no work, so paint alone drives the scene.
 */
import javax.microedition.lcdui.Graphics;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.engine.Scene;
import org.lorrarix.j2me.util.FrameTimer;

public final class CreditsScene extends Scene {
    private GameScreen canvas = GameScreen.getInstance();
    private FrameTimer timer;

    public CreditsScene() {
        this.timer = new FrameTimer(3000L);
    }

    public final int getTotalFrames() {
        // Nothing to load, so zero loading steps and update() has no work.
        return 0;
    }

    public final boolean update() {
        return true;
    }

    public final void onEnter() {
        this.timer.start();
    }

    public final void paint(Graphics graphics) {
        // Checked on every paint: once the timer started in onEnter has run out, the canvas is
        // destroyed instead of painted.
        if (this.timer.getRemainingTime() == 0L) {
            this.canvas.destroy();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
            graphics.setColor(0xFFFFFF);
            // The two lines sit 15 px above and below centerY.
            graphics.drawString("\u611f\u8c22\u60a8\u652f\u6301", this.canvas.centerX, this.canvas.centerY - 15, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", this.canvas.centerX, this.canvas.centerY + 15, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public final void tick() {
    }
}
