/*
 * Checks single rules that the whole jobs rest on: save ordering, tile probes, obstacle collisions
 * and animation, key mapping, transition timing and the two ways a mission restarts. The phone is
 * started once for the class so that GameScreen and the images exist. Each test builds its own
 * GameScene, Player and first Mission and calls their methods directly on the test thread. Where a
 * test needs exact tiles, flatMap sets the map and the pig by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorrarix.j2me.engine.GameScreen;

/**
 * The rules the jobs rest on, each run inside the phone that Main has started.
 */
public class RulesTest {
	private GameScene game;
	private Player pig;
	private Mission mission;

	@BeforeClass
	public static void startThePhone() throws Exception {
		Phone.start();
	}

	/**
	 * Rebuilt before every test, so grid or pig changes never carry over into the next test.
	 */
	@Before
	public void missionOne() {
		game = new GameScene();
		pig = new Player(game);
		mission = new Mission(0, game, pig);
	}

	/** A flat 20-column map, ground in row 6, so that the pig runs in row 5 with its feet at y 160. */
	private void flatMap() {
		mission.grid = new int[8][20];
		for (int column = 0; column < 20; column++) {
			mission.grid[6][column] = 2;
		}
		pig.scrollX = 0;
		pig.screenX = 24;
		pig.posY = 160;
		pig.speed = 4;
		pig.bouncing = false;
	}

	@Test
	public void scoreComparatorPutsTheLowerTimeFirstAndOnATieTheHigherScore() throws Exception {
		ScoreComparator order = new ScoreComparator();
		// Records are a UTF name, a time and a score: the lower time wins whatever the score, on
		// an equal time of 500 the higher score wins, and equal pairs compare 0.
		assertEquals(-1, order.compare(Phone.record("A", 400, 0), Phone.record("B", 500, 9)));
		assertEquals(1, order.compare(Phone.record("A", 500, 9), Phone.record("B", 400, 0)));
		assertEquals(-1, order.compare(Phone.record("A", 500, 100), Phone.record("B", 500, 90)));
		assertEquals(1, order.compare(Phone.record("A", 500, 90), Phone.record("B", 500, 100)));
		assertEquals(0, order.compare(Phone.record("A", 500, 90), Phone.record("B", 500, 90)));
	}

	@Test
	public void groundProbeReadsTheTileUnderTheFeetAndTheNextColumnOffTheGrid() {
		flatMap();
		assertEquals(1, mission.probeGround());
		mission.grid[6][1] = 0;
		// A gap in column 1 reads -1 at scrollX 0, but at scrollX 4 the same gap no longer stops
		// the probe, so the next column counts as well.
		assertEquals(-1, mission.probeGround());
		pig.scrollX = 4;
		assertEquals(1, mission.probeGround());
		// Tiles 7 and 8 in that column read 3 and 2, not plain ground.
		mission.grid[6][1] = 7;
		assertEquals(3, mission.probeGround());
		mission.grid[6][1] = 8;
		assertEquals(2, mission.probeGround());
		// 16 + 8 × 24 = 208 puts the feet in row 8, past the last row 7 of the 8-row grid, so no
		// ground is found.
		pig.posY = 16 + 8 * 24;
		assertEquals(-1, mission.probeGround());
	}

	@Test
	public void aheadProbeStopsAtWallsStonesPinsAndTheMapEdge() {
		flatMap();
		// Open ground ahead reads -1, and so does tile 6 at row 5, column 2, while tiles 8, 7 and
		// 5 there read 2, 3 and 1.
		assertEquals(-1, mission.probeAhead());
		mission.grid[5][2] = 6;
		assertEquals(-1, mission.probeAhead());
		mission.grid[5][2] = 8;
		assertEquals(2, mission.probeAhead());
		mission.grid[5][2] = 7;
		assertEquals(3, mission.probeAhead());
		mission.grid[5][2] = 5;
		assertEquals(1, mission.probeAhead());
		// Moving the feet below the grid leaves the tile already in front still found.
		pig.posY = 16 + 9 * 24;
		assertEquals(1, mission.probeAhead());

		flatMap();
		// 20 × 24 − 176 = 304, the scroll at which 304 + 176 reaches the map's 480 width; the edge
		// there reads 4 unless the pig bounces or moves away, and moving left the edge at scrollX
		// 0 reads 4.
		pig.scrollX = 20 * 24 - 176;
		assertEquals(4, mission.probeAhead());
		pig.bouncing = true;
		assertEquals(-1, mission.probeAhead());
		pig.bouncing = false;
		pig.speed = -4;
		assertEquals(-1, mission.probeAhead());
		pig.scrollX = 0;
		assertEquals(4, mission.probeAhead());
	}

	@Test
	public void behindProbeLooksTheOtherWayWithNoMapEdge() {
		flatMap();
		pig.scrollX = 20 * 24 - 176;
		mission.grid[5][14] = 8;
		assertEquals(4, mission.probeAhead());
		// Behind reads tile 8 at column 14 as 2, and once that tile is cleared it gives -1 even at
		// the right end, so it has no edge case.
		assertEquals(2, mission.probeBehind());
		mission.grid[5][14] = 0;
		assertEquals(-1, mission.probeBehind());
	}

	@Test
	public void onlyABoardKeepsCollidingWhileThePigIsOnIt() {
		flatMap();
		Obstacle coin = new Obstacle(0, 30, 160, pig);
		// A coin collides once and is spent, a board at the pig's position keeps colliding, a
		// spring is spent like a coin, and a board at x 200 is too far away to touch.
		assertTrue(coin.checkCollision());
		assertFalse(coin.checkCollision());
		Obstacle board = new Obstacle(1, 24, 160, pig);
		assertTrue(board.checkCollision());
		assertTrue(board.checkCollision());
		Obstacle spring = new Obstacle(3, 24, 160, pig);
		assertTrue(spring.checkCollision());
		assertFalse(spring.checkCollision());
		assertFalse(new Obstacle(1, 200, 160, pig).checkCollision());
	}

	@Test
	public void aTriggeredEffectPlaysEachFrameThenEnds() throws Exception {
		flatMap();
		// Sprite slots 4 to 8 get blank strips as wide as one frame times its frame count, so
		// drawing works without the game's own images.
		ImageBank.sprites = new Image[9];
		for (int type = 0; type < 5; type++) {
			ImageBank.sprites[4 + type] = Image.createImage(Obstacle.sizes[type][0] * Obstacle.frameCounts[type], Obstacle.sizes[type][1]);
		}
		Graphics graphics = Image.createImage(176, 208).getGraphics();
		Obstacle slope = new Obstacle(2, 24, 160, pig);
		// The slope starts at frame 0; the loop then animates and draws until drawing fails,
		// collecting frames 0, 1 and 2, after which animate reports false.
		assertTrue(slope.animate());
		assertTrue(slope.drawIfVisible(graphics));
		assertEquals(0, Phone.get(slope, "frame"));
		assertTrue(slope.checkCollision());
		Set<Object> drawn = new TreeSet<>();
		Phone.waitFor("the slope's end", () -> {
			slope.animate();
			if (slope.drawIfVisible(graphics)) {
				drawn.add(Phone.get(slope, "frame"));
				return false;
			}
			return true;
		});
		assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), drawn);
		assertFalse(slope.animate());
	}

	@Test
	public void keysMapToBitsAndDigitsToGameActions() {
		GameScreen screen = GameScreen.getInstance();
		// Soft keys -22 and -21 and the digit and pound keys map to single bits; getGameAction
		// turns bits back into actions and returns a bit with no action, such as 131072,
		// unchanged.
		assertEquals(131072, screen.mapKey(-22));
		assertEquals(262144, screen.mapKey(-21));
		assertEquals(128, screen.mapKey(Canvas.KEY_NUM2));
		assertEquals(65536, screen.mapKey(Canvas.KEY_POUND));
		assertEquals(2, screen.mapKey(screen.getKeyCode(Canvas.UP)));
		assertEquals(1, screen.mapKey(screen.getKeyCode(Canvas.FIRE)));
		assertEquals(2, screen.getGameAction(128));
		assertEquals(8, screen.getGameAction(512));
		assertEquals(16, screen.getGameAction(2048));
		assertEquals(4, screen.getGameAction(8192));
		assertEquals(1, screen.getGameAction(1024));
		assertEquals(131072, screen.getGameAction(131072));
	}

	@Test
	public void aTransitionRunsAtFiftyMillisecondsThenAtTheIntervalBeforeIt() throws Exception {
		Phone.start();
		GameScreen screen = GameScreen.getInstance();
		Phone.expect(screen, "preloading", false);
		// The transition runs at 50 ms and then restores the 80 set just before it; setting 90
		// before confirming shows the game's own scene change restores it too.
		screen.preloadScene(new MainScreen());
		screen.setInterval(80);
		screen.activatePreloaded();
		assertEquals(50, screen.getInterval());
		MainScreen cover = Phone.waitForMainScreen("the cover");
		assertEquals(80, screen.getInterval());
		Phone.openMenu(cover, 0);
		screen.setInterval(90);
		Phone.confirmToGame();
		assertEquals(90, screen.getInterval());
	}

	@Test
	public void theFirstHitCostsFiveAndANegativeScoreRestartsTheMission() throws Exception {
		// The first hit takes 5 from a score of 0, and a second hit straight after leaves -5; the
		// next update sees the negative score, enters state 1 and later state 4.
		pig.loseCoin();
		assertEquals(-5, mission.score);
		pig.loseCoin();
		assertEquals(-5, mission.score);
		pig.update();
		assertEquals(1, Phone.get(game, "state"));
		Phone.waitFor("the restart", () -> {
			pig.update();
			return Phone.get(game, "state").equals(4);
		});
	}

	@Test
	public void aFallBelowTheScreenRestartsTheMission() throws Exception {
		// 208 + 20 puts the pig 20 below the 208-high view; one fall update enters state 1, the
		// next enters state 4.
		pig.posY = 208 + 20;
		pig.updateFall();
		assertEquals(1, Phone.get(game, "state"));
		pig.updateFall();
		assertEquals(4, Phone.get(game, "state"));
	}
}
