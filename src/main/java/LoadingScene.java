import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScene extends org.lorrarix.j2me.engine.a {
    private int loadIndex;
    private org.lorrarix.j2me.engine.b canvas = org.lorrarix.j2me.engine.b.a();
    private org.lorrarix.j2me.util.b timer;
    private String[] imagePaths;
    private boolean firstFrame = true;

    public final void a() {
        this.imagePaths = new String[]{"/monternet.png", "/box.png", "/megajoy.png"};
        ImageBank.menuImages = new Image[this.imagePaths.length];
        this.timer = new org.lorrarix.j2me.util.b(2000L);
    }

    public final int b() {
        // One step per splash image plus a final step that creates MainScreen.
        return ImageBank.menuImages.length + 1;
    }

    // Loads one splash image per step; the last step preloads the main screen.
    public final boolean c() {
        if (this.a_2 < ImageBank.menuImages.length) {
            try {
                ImageBank.menuImages[this.a_2] = Image.createImage(this.imagePaths[this.a_2]);
                return true;
            } catch (Exception exception) {
                Exception error = exception;
                org.lorrarix.j2me.util.a.a(exception, this.getClass().getName(), this.canvas.f);
                return false;
            }
        }
        this.canvas.b(new MainScreen());
        // The paths are only needed while loading; a() rebuilds the array if the scene is set up
        // again.
        this.imagePaths = null;
        return true;
    }

    public final void a(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.canvas.a_2, this.canvas.b);
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on (c, d).
        graphics.drawImage(ImageBank.menuImages[this.loadIndex], this.canvas.c, this.canvas.d, 3);
    }

    public final void a(Graphics graphics, int current, int total) {
    }

    public final void d() {
        ImageBank.menuImages = null;
    }

    public final void e() {
        if (this.firstFrame) {
            this.firstFrame = false;
            this.timer.a();
        }
        if (this.timer.d() == 0L) {
            this.advance();
        }
    }

    /**
     * Any key advances exactly as the timer path in e() does.
     */
    public final void a(int key) {
        this.advance();
    }

    private void advance() {
        this.timer.a();
        // loadIndex stops at the last image and later advances call canvas.b() instead, so
        // menuImages[loadIndex] in a(Graphics) stays in range.
        if (this.loadIndex < ImageBank.menuImages.length - 1) {
            ++this.loadIndex;
        } else {
            this.canvas.b();
        }
    }
}
