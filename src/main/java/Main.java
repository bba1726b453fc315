/*
 * The constructor creates the shared GameScreen with the values 176, 208, -22 and -21 and makes
 * LoadingScene its first scene. startApp() shows that screen only on its first call, because
 * needsStart is cleared after setCurrent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.lorrarix.j2me.engine.GameScreen;

public final class Main extends MIDlet {
    private GameScreen gameCanvas;
    private boolean needsStart;

    public Main() {
        this.needsStart = true;
        this.gameCanvas = GameScreen.create(this, 176, 208, -22, -21);
        this.gameCanvas.setScene(new LoadingScene());
    }

    protected final void startApp() {
        if (this.needsStart) {
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            this.needsStart = false;
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
