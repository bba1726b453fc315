/*
 * Loads a level grid from a bundled "/missionN.map" resource and runs that level's rules: item
 * pickups, score, the timer and the HUD. The constructor reads the grid and spawns items, and
 * loading the grid calls Player.startLevel, so the Player must already exist. Each frame the
 * Player reads the tile probes (probeAhead, probeBehind, probeGround) to decide how to move. It
 * adds effects through addEffect, which are kept in the same kind of list as items. Items and
 * effects are Vectors of Obstacle that the render loops animate, draw and remove in place. The
 * grid uses 24-pixel cells, with the bottom row drawn at the bottom of the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.util.GameUtil;

public final class Mission {

	/*************************************
	 * LEVEL REQUIREMENTS - item limit, target collection 
	 *************************************/
	public static final int[] 
	    itemLimits = { 20, 25, 40, 20, 33, 55, 56, 20, 70, 85 },
	    targets    = { 20, 20, 30, 20, 30, 45, 50, 20, 60, 75 };

	/*************************************
	 * FIELDS
	 *************************************/	
	private GameScene listener;
	
	private GameScreen screen;
	
	/**
	 * Vectors of Obstacle; the render loop removes collected items and finished effects while
	 * iterating.
	 */
	public  Vector items, effects;
	
	/**
	 * Tile codes indexed as grid[row][column]; rows count from the top of the map.
	 */
	public  int[][] grid;
	/**
	 * Screen y of the top of row 0; row r's top edge is mapOffsetY + r * 24.
	 */
	private int mapOffsetY;
	
	private Player player;
	
	/**
	 * Indexes itemLimits and targets, so it must be between 0 and 9.
	 */
	public  int mission;
	
	public  int collected;
	public  int score;
	/**
	 * Scratch value reused by drawHud for minutes and then seconds.
	 */
	private int displayValue;
	
	/**
	 * Zero means the timer is stopped; updateElapsed then leaves elapsedSeconds at its last value.
	 */
	private long startTime;
	public  int elapsedSeconds;

	/**
	 * Incremented on every drawHud call and used to pick the HUD icon frame.
	 */
	private long animationTick;

	/*************************************
	 * CONSTRUCTOR
	 *************************************/
	public Mission(int mission, GameScene listener, Player player) {
		this.mission  = mission;
		this.listener = listener;
		this.player   = player;
        items         = new Vector(); 
        effects       = new Vector();
		screen        = GameScreen.getInstance();
		
		// Items must be spawned after loadMap, because spawnItems needs grid and mapOffsetY.
		loadMap(mission);
		spawnItems();
	}
	
	private void loadMap(int no) {
		DataInputStream in;
		
		try {
			in   = new DataInputStream(getClass().getResourceAsStream("/mission" + no + ".map"));
		
			// rows, then columns
			grid = new int[in.readInt()][in.readInt()];
			
			// Aligns the map's bottom with the screen's bottom; e.g. a 320-pixel screen and 10
			// rows give 320 - 240 = 80.
			mapOffsetY = screen.height - (grid.length * 24);
			
			// Cells follow the two header ints row by row, each as a 4-byte int.
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid[0].length; j++) {
					grid[i][j] = in.readInt(); 
				}
			}
			
			// initialize player
			player.startLevel(this);
			
			// clean
			in.close();
			
		}
		catch (IOException e) {
			// On a read failure, grid may be null or only partly filled, so the later code that
			// reads it cannot rely on it.
			GameUtil.showError(e, getClass().getName(), screen.display);
		}
	}
	
	/**
	 * Places one item on every cell with code 6, centred horizontally in that cell and resting on
	 * the cell's bottom edge. For example, with an obstacle width of 16, column 2 gives x = 48 + 4
	 * = 52.
	 */
	public final void spawnItems() {
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				if (grid[i][j] == 6) {
					items.addElement(new Obstacle(0,
                           (j * 24) + (24 - Obstacle.sizes[0][0]) / 2, 
                           (i * 24) + 24 + mapOffsetY, 
                           player));
				}
			}
		}
		
		// Randomly drops spawned items until no more than this mission's limit remain; if there
		// are fewer, none are removed.
		while (items.size() > itemLimits[mission]) {
			items.removeElementAt(GameUtil.randomRange(0, items.size() - 1)); 
		}
	}
	
	public final void addEffect(int type) {
		// The type comes from Player.handleKey: key 2 gives 3, key 8 gives 1, key 16 gives 2.
		effects.addElement(new Obstacle(type, player));
	}
	
	public final void startTimer() {
		startTime = System.currentTimeMillis();
	}
	
	public final void stopTimer() {
		startTime = 0L;
	}
	
	/**
	 * Truncates to whole seconds; e.g. 125 900 ms elapsed gives 125.
	 */
	public final void updateElapsed() {
		if (startTime > 0) {
			elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);			
		}
	}
	
	

	/*************************************
	 * COLLISION TESTING
	 * 
	 * checks the map tiles at the player's position
	 * 
	 * return:
	 *     -1 = nothing 
	 *     1  = tiles 1..5 (ahead/behind: also below the map)
	 *     2  = tile 8
	 *     3  = tile 7
	 *     4  = scrolled to the map edge (ahead only)
	 *         
	 *************************************/
	public final int probeAhead() {
		// block ahead
		int absX = player.scrollX + player.screenX + player.speed,
			col  =  absX / 24,
		    row  =  (player.posY - mapOffsetY - 1) / 24;
		
		// screen boundary
		if (! player.bouncing) {
			// The edge test applies only when not bouncing: moving right stops once scrollX
			// reaches the map width minus the screen width, and moving left stops at scroll 0; the
			// caller then sets bouncing.
			if (player.speed > 0) {
				if (player.scrollX >= (grid[0].length * 24) - screen.width) {
					return 4; 
				}
			}
			else if (player.scrollX <= 0)  {
				return 4;
			}
		}
		
		// off bounds
		if (row < 0) {
			// Java division truncates toward zero, so offsets from -23 to -1 still give row 0;
			// only an offset of -24 or less counts as above the map.
			return -1;
		}
		else if (row >= grid.length) {
			return 1;
		}
		
		// check objects
		switch (grid[row][col]) {
			case 1:  case 2:  case 3:
			case 4:  case 5:  
			    return 1;
			    
			case 7: return 3;
			case 8: return 2;
			
			default:
				// A player x that is not a multiple of 24 overlaps two columns, so the right-hand
				// neighbour is checked as well; e.g. absX 50 gives column 2 with remainder 2, so
				// column 3 is tested too.
				if ((absX % 24) != 0) {
					col++;
					
					switch (grid[row][col]) {
						case 1:  case 2:  case 3:
						case 4:  case 5:  
						    return 1;
						    
						case 7: return 3;
						case 8: return 2;
					}
				}
				
				return -1;
		}		
	}	
	
	/**
	 * Same as probeAhead but tests the position one speed step back, with no screen-edge result;
	 * Player uses it while pushed back in state 4.
	 */
	public final int probeBehind() {
		// block behind
		int absX = (player.scrollX + player.screenX - player.speed),
			col  =  absX / 24, 	
			row;
		
		// The row is the one just above the feet: posY minus one pixel, so standing exactly on a
		// tile top tests the row above it.
		if ((row = (player.posY - mapOffsetY - 1) / 24) < 0) {
			return -1;
		}
		else if (row >= grid.length) {
			return 1;
		}
		
		// check objects
		switch (grid[row][col]) {
			case 1:  case 2:  case 3:
			case 4:  case 5:  
			    return 1;
			    
			case 7: return 3;
			case 8: return 2;
			
			default:
				if ((absX % 24) != 0) {
					col++;
					
					switch (grid[row][col]) {
						case 1:  case 2:  case 3:
						case 4:  case 5:  
						    return 1;
						    
						case 7: return 3;
						case 8: return 2;
					}
				}
				
				return -1;
		}				
	}
	
	/**
	 * Tests the cell that holds posY itself, so a player standing on a tile's top edge hits that
	 * tile.
	 */
	public final int probeGround() {
		// block under the player
		int absX = (player.scrollX + player.screenX),
			col  =  absX / 24,
		    row  =  (player.posY - mapOffsetY) / 24;
		
		// off bounds 
		if (row < 0  ||  row >= grid.length){
			// Unlike the other probes, it also returns -1 below the map, which makes the Player
			// fall.
			return -1;
		}
		
		// check objects
		switch (grid[row][col]) {
			case 1:  case 2:  case 3:
			case 4:  case 5:
			    return 1;
			
			case 7: return 3;
			case 8: return 2;
			
			default:
				if ((absX % 24) != 0) {
					col++;
					
					switch (grid[row][col]) {
						case 1:  case 2:  case 3:
						case 4:  case 5:  
						    return 1;
						    
						case 7: return 3;
						case 8: return 2;
					}
				}
				
				return -1;
			
		}	
	}	
	
	/*************************************
	 * PAINTING
	 *************************************/
	public final void render(Graphics g) {
		// The HUD is drawn first, and the world is drawn and updated afterwards.
		drawHud(g);
		updateAndDrawWorld(g);
	}
	
	public final void drawHud(Graphics g) {
		animationTick++;
		
		// animated icon
		g.setClip(115, 3, 16, 16);
		// Within the 16×16 clip, the sheet is shifted left by 16 on ticks where tick % 4 is 0 or
		// 1, so each half shows for two frames; e.g. ticks 1 to 4 give offsets -16, 0, 0, -16.
		g.drawImage(ImageBank.sprites[4], 115 - (animationTick % 4L < 2L ? 16 : 0), 3, Graphics.LEFT | Graphics.TOP);
		// Restores the full-screen clip so the rest of the frame is not cut to the icon.
		g.setClip(0, 0, screen.width, screen.height);
		
		// collected / target
		g.drawString(
       (collected < 10 ? (collected < 0 ? "00" : ("0".concat("" + collected))) : ("" + collected))
                     .concat("/").concat(
       (targets[mission] < 10 ? (targets[mission] < 0 ? "00" : ("0".concat("" + targets[mission]))) : ("" + targets[mission]))
		             ), 140, 21, Graphics.LEFT | Graphics.BOTTOM); 
		
		// timer
		displayValue = elapsedSeconds / 60;
		// Zero-pads to two digits; e.g. 125 seconds draws 02 for minutes, then a colon and 05 for
		// seconds.
		g.drawString((displayValue < 10 ? ("0".concat("" + displayValue)) : "" + displayValue), 20, 21, Graphics.RIGHT | Graphics.BOTTOM);
		
		g.drawString(":", 25, 21, Graphics.LEFT | Graphics.BOTTOM);
		
		displayValue = elapsedSeconds % 60;
		g.drawString((displayValue < 10 ? ("0".concat("" + displayValue)) : "" + displayValue), 30, 21, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	/**
	 * Draws the tile rows from the bottom of the screen upward, 24 pixels each, and shifts the map
	 * left by scrollX. It then resolves item pickups, updating collected and score, and animates
	 * effects, pruning those that report they are finished or not drawn.
	 */
	public final void updateAndDrawWorld(Graphics g) {
		Obstacle obstacle;
		int posX,
			posY = screen.height;
		
		for (int i = grid.length - 1; i >= 0; i--) {
			posX = -player.scrollX;
			
			for (int j = 0; j < grid[0].length; j++) {
				// Cells are skipped unless posX is between -50 and the screen width; the 50-pixel
				// left margin still lets the 48-pixel-wide code 9 sprite show when it starts off
				// screen.
				if (posX > -50  &&  posX < screen.width) {
					switch (grid[i][j]) {
						case 1: 
						    g.drawLine(posX, posY, posX, posY - 24);
							break;
							
						case 2:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
							break;
						
						case 3:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
						    g.drawLine(posX, posY, posX, posY - 24);
							break;
							
						case 4:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
						    g.drawLine(posX + 24, posY, posX + 24, posY - 24);
							break;
							
						case 5:
						    g.drawLine(posX + 24, posY, posX + 24, posY - 24);
							break;
							
						case 7: g.drawImage(ImageBank.sprites[1], posX, posY, Graphics.LEFT | Graphics.BOTTOM); break;
						case 8: g.drawImage(ImageBank.sprites[2], posX, posY, Graphics.LEFT | Graphics.BOTTOM); break;
					
						// Code 9 draws a 48×36 region that rises 12 pixels above its cell; its
						// transform argument is 0 in column 0 and 1 elsewhere.
						case 9: GameUtil.drawTransformedRegion(g, ImageBank.sprites[3], 0, 0, 48, 36,
								                               j == 0 ? 0 : 1,
								                               posX, posY - 36); break;
					}
				}
				
				// move right
				posX += 24;
			}
			
			// move up
			posY -= 24;
		}
		
		// draw items
		for (int i = 0; i < items.size();) {
			obstacle = (Obstacle) items.elementAt(i);
			
			// The index advances only when nothing was removed, because removeElement shifts later
			// items down into slot i.
			if (obstacle.checkCollision()) {
				items.removeElement(obstacle);
				
				// update stats
				collected++; 
				score++;
				
				// complete level?
				if (collected >= targets[mission]) {
					// Called on every pickup that leaves collected at or above the target, so more
					// than one call can happen.
					listener.onLevelComplete();
				}
			}
			else {
				obstacle.animate();
				obstacle.drawIfVisible(g);
				
				i++;
			}
		}
		
		// draw effects
		for (int i = 0; i < effects.size();) {			
			obstacle = (Obstacle) effects.elementAt(i);
			
			// An effect survives only while animate() and drawIfVisible() both return true.
			if (obstacle.animate()) {
                if (obstacle.drawIfVisible(g)) {
                	i++;
                }
                else {
					effects.removeElement(obstacle);
                }
			}
			else {
				effects.removeElement(obstacle);
			}
		}
	}
	
	/**
	 * Draws the same tiles, items and effects as updateAndDrawWorld, but with no collisions, score
	 * changes or removals, and effects are not animated.
	 */
	public final void drawScene(Graphics g) {
		Obstacle obstacle;
		int posX,
			posY = screen.height;
		
		for (int i = grid.length - 1; i >= 0; i--) {
			posX = -player.scrollX;
			
			for (int j = 0; j < grid[0].length; j++) {
				if (posX > -50  &&  posX < screen.width) {
					switch (grid[i][j]) {
						case 1: 
						    g.drawLine(posX, posY, posX, posY - 24);
							break;
							
						case 2:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
							break;
						
						case 3:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
						    g.drawLine(posX, posY, posX, posY - 24);
							break;
							
						case 4:
						    g.drawLine(posX, posY - 24, posX + 24, posY - 24);
						    g.drawLine(posX + 24, posY, posX + 24, posY - 24);
							break;
							
						case 5:
						    g.drawLine(posX + 24, posY, posX + 24, posY - 24);
							break;
							
						case 7: g.drawImage(ImageBank.sprites[1], posX, posY, Graphics.LEFT | Graphics.BOTTOM); break;
						case 8: g.drawImage(ImageBank.sprites[2], posX, posY, Graphics.LEFT | Graphics.BOTTOM); break;
					
						case 9: GameUtil.drawTransformedRegion(g, ImageBank.sprites[3], 0, 0, 48, 36,
								                               j == 0 ? 0 : 1,
								                               posX, posY - 36); break;
					}
				}
				
				// move right
				posX += 24;
			}
			
			// move up
			posY -= 24;
		}
		
		// draw items
		for (int i = 0; i < items.size(); i++) {
			obstacle = (Obstacle) items.elementAt(i);
			obstacle.animate();
			obstacle.drawIfVisible(g);
		}
		
		// draw effects
		for (int i = 0; i < effects.size(); i++) {			
			((Obstacle) effects.elementAt(i)).drawIfVisible(g);
		}
	}
	
}
