/*
 * Models one placed object of type 0 to 4, whose size and frame count come from the parallel sizes
 * and frameCounts tables. checkCollision() tests its box against the Player's position. animate()
 * advances its frame: type 0 loops without end, and the other types play once after a hit and then
 * report false. drawIfVisible() draws the current frame from ImageBank.sprites[4 + type], offset
 * by player.scrollX.
 */
import javax.microedition.lcdui.Graphics;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

public final class Obstacle {
    /**
     * Indexed by type: frameCounts[t] frames of size sizes[t][0] by sizes[t][1] lie side by side
     * in one image, so frame f starts at x = f * width.
     */
    public static final int[] frameCounts = new int[]{2, 3, 3, 4, 4};
    public static final int[][] sizes = new int[][]{{16, 16}, {24, 4}, {24, 24}, {24, 24}, {24, 16}};
    private static GameScreen screen = GameScreen.getInstance();
    public int x;
    public int y;
    public int type;
    private Player player;
    private FrameTimer timer;
    private int frame;
    private boolean triggered;

    public Obstacle(int kind, Player targetPlayer) {
        this.type = kind;
        this.player = targetPlayer;
        // Puts the obstacle's horizontal middle at scrollX + screen.centerX and its bottom edge on posY;
        // e.g. type 2 (24x24) gets x = scrollX + centerX - 12, y = posY - 24.
        this.x = targetPlayer.scrollX + screen.centerX - Obstacle.sizes[kind][0] / 2;
        this.y = targetPlayer.posY - Obstacle.sizes[kind][1];
        if (kind == 0) {
            this.timer = new FrameTimer(150L);
        } else {
            this.timer = new FrameTimer(300L);
        }
    }

    /**
     * Places the object at a given x with its bottom edge on startY. Both branches use a 100 timer
     * here, against 150 or 300 in the other constructor.
     */
    public Obstacle(int kind, int startX, int startY, Player targetPlayer) {
        this.type = kind;
        this.x = startX;
        this.y = startY - Obstacle.sizes[kind][1];
        this.player = targetPlayer;
        if (kind == 0) {
            this.timer = new FrameTimer(100L);
        } else {
            this.timer = new FrameTimer(100L);
        }
    }

    // Bounding-box overlap test against the player; type 1 can trigger repeatedly.
    public final boolean checkCollision() {
        if (!this.triggered || this.type == 1) {
            boolean horizontalHit = false;
            boolean verticalHit = false;
            // Player box: left is scrollX + screenX and top is posY - 23. Type 0 tests a 26 by 24
            // player span; other types use a 12-wide span and shift the vertical test by 16.
            int playerX = this.player.scrollX + this.player.screenX;
            int playerY = this.player.posY - 23;
            if (this.type == 0) {
                // Two intervals overlap when either start lies inside the other. For example, type
                // 0 at x = 100 (width 16) against playerX = 90: 100 lies in 90..116, so this is a
                // horizontal hit.
                if (playerX >= this.x && playerX <= this.x + Obstacle.sizes[this.type][0] || this.x >= playerX && this.x <= playerX + 26) {
                    horizontalHit = true;
                }
                if (playerY >= this.y && playerY <= this.y + Obstacle.sizes[this.type][1] || this.y >= playerY && this.y <= playerY + 24) {
                    verticalHit = true;
                }
            } else {
                if (playerX >= this.x && playerX <= this.x + Obstacle.sizes[this.type][0] - 14 || this.x >= playerX && this.x <= playerX + 12) {
                    horizontalHit = true;
                }
                if (playerY >= this.y - 16 && playerY <= this.y + Obstacle.sizes[this.type][1] - 16 || this.y >= playerY + 16 && this.y <= playerY + 24) {
                    verticalHit = true;
                }
            }
            // A hit sets triggered, which blocks later hits for every type except 1.
            if (horizontalHit & verticalHit) {
                this.triggered = true;
                return true;
            }
        }
        return false;
    }

    public final boolean animate() {
        if (this.type == 0) {
            if (this.timer.getRemainingTime() == 0L) {
                this.timer.start();
                // Type 0 cycles frames 0, 1, 0, … each time its timer runs out.
                if (this.frame + 1 >= Obstacle.frameCounts[0]) {
                    this.frame = 0;
                } else {
                    ++this.frame;
                }
            }
            return true;
        }
        if (this.triggered) {
            // Other types animate only after a hit and return false once frame reaches
            // frameCounts[type]; type 3, for example, shows frames 0 to 3 and reports false at 4.
            if (this.frame >= Obstacle.frameCounts[this.type]) {
                return false;
            }
            if (this.timer.getRemainingTime() == 0L) {
                this.timer.start();
                ++this.frame;
            }
        }
        return true;
    }

    public final boolean drawIfVisible(Graphics graphics) {
        int drawX;
        // Drawn only within 50 px beyond either side of the screen, with y above -50, and while
        // frame is still a valid index.
        if ((drawX = this.x - this.player.scrollX) > -50 && drawX < screen.width + 50 && this.y > -50 && this.frame < Obstacle.frameCounts[this.type]) {
            // Only type 2 passes 1 instead of 0 as the transform argument, and only when
            // player.speed is negative.
            if (this.type == 2 && this.player.speed < 0) {
                GameUtil.drawTransformedRegion(graphics, ImageBank.sprites[4 + this.type], this.frame * Obstacle.sizes[this.type][0], 0, Obstacle.sizes[this.type][0], Obstacle.sizes[this.type][1], 1, drawX, this.y);
            } else {
                GameUtil.drawTransformedRegion(graphics, ImageBank.sprites[4 + this.type], this.frame * Obstacle.sizes[this.type][0], 0, Obstacle.sizes[this.type][0], Obstacle.sizes[this.type][1], 0, drawX, this.y);
            }
            return true;
        }
        return false;
    }
}
