/*
 * Runs a shared pool of small images, each moving along one of five fixed waypoint paths.
 * initialize() must run before updateAndDrawAll(), which spawns a particle whenever spawnTimer
 * runs out, then steps and draws each live particle and removes those past their path's end.
 * reset() drops the shared state. Each particle moves one waypoint per 50 timer and draws
 * ImageBank.hudImages[2] or [3], picked by bright.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

public final class ParticleEffect {
    private static final int[][][] waypoints = {{{67, 208}, {54, 182}, {40, 156}, {27, 130}, {13, 104}, {0, 78}},
            {{74, 208}, {68, 182}, {63, 156}, {57, 130}, {52, 104}, {46, 78}, {40, 52}, {35, 26}, {29, 0}},
            {{86, 208}, {86, 182}, {86, 156}, {86, 130}, {86, 104}, {86, 78}, {86, 52}, {86, 26}, {86, 0}},
            {{99, 208}, {109, 182}, {119, 156}, {128, 130}, {138, 104}, {147, 78}, {157, 52}, {167, 26}, {176, 0}},
            {{107, 208}, {124, 182}, {141, 156}, {158, 130}, {176, 104}}};

    private static Vector particles;
    private static FrameTimer spawnTimer;
    private int step;
    private boolean bright = GameUtil.randomChance(2);
    private int pathIndex = GameUtil.randomUpTo(4);
    private FrameTimer frameTimer;

    private ParticleEffect() {
        frameTimer = new FrameTimer(50L);
    }

    public static final void initialize() {
        spawnTimer = new FrameTimer(GameUtil.randomRange(200, 2000));
        particles = new Vector();
    }

    public static final void reset() {
        spawnTimer = null;
        particles = null;
    }

    public static final void updateAndDrawAll(Graphics graphics) {
        if (spawnTimer.getRemainingTime() == 0L) {
            spawnTimer.start();
            // The first spawn waits 200 to 2000; after each restart, setInterval is given a new
            // random value from randomRange(100, 600).
            spawnTimer.setInterval(GameUtil.randomRange(100, 600));
            particles.addElement(new ParticleEffect());
        }
        int index = 0;
        // index advances only for kept particles; after removeElement the next one shifts into the
        // same index, so none is skipped.
        while (index < particles.size()) {
            ParticleEffect particle;
            if ((particle = (ParticleEffect) particles.elementAt(index)).advance()) {
                particle.draw(graphics);
                ++index;
                continue;
            }
            particles.removeElement(particle);
        }
    }

    public final void draw(Graphics graphics) {
        graphics.drawImage(ImageBank.hudImages[this.bright ? 2 : 3], waypoints[this.pathIndex][this.step][0], waypoints[this.pathIndex][this.step][1], Graphics.TOP | Graphics.LEFT);
    }

    public final boolean advance() {
        if (this.frameTimer.getRemainingTime() == 0L) {
            this.frameTimer.start();
            ++this.step;
            // A particle ends when step reaches its path length. Path 0, for example, has 6
            // waypoints, so step 6 returns false before draw could index past the end.
            if (this.step == waypoints[this.pathIndex].length) {
                return false;
            }
        }
        return true;
    }
}
