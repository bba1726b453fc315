/*
 * Moves and animates the runner through a five-state machine. Its position fields are read by
 * Mission's probes and written by its own movement code. Each update first applies any effects it
 * touches, then runs the current state's branch, which calls the Mission probes to decide whether
 * to scroll, fall, step up, get pushed back or bounce off a screen edge. Hazards call loseCoin,
 * which costs score and spawns a falling coin that draw animates. Mission's constructor calls
 * startLevel, which must run before update, draw or handleKey, since those all use level.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.lorrarix.j2me.engine.GameScreen;
import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

/**
 * Runner state machine: scrolls the level, reacts to tiles and effects, loses coins that cost
 * score.
 */
public final class Player {

	/*************************************
	 * FRAMES VS STATE 
	 *************************************/
	private static final int[][] animFrames = { {0, 1}, {3, 3, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6}, {1, 2, 0, 0, 0, 0, 0}, {4, 5, 6}, {4, 5, 6} };	
	
	/*************************************
	 * FIELDS
	 *************************************/
	public  int  scrollX;
	/**
	 * scrollX is the world scroll, screenX is the player's x on screen, and world x is their sum;
	 * the sprite is drawn with its bottom at posY.
	 */
	public  int  screenX;
	public  int  posY; 
	/**
	 * Signed: positive means moving right. Its magnitude also sets the scroll step and how fast
	 * stunTimer drains.
	 */
	public  int  speed;
	
	/**
	 * While true, screenX moves instead of scrollX, until a screen margin reverses the direction.
	 */
	public  boolean bouncing;
	
	private int    frameIndex;
	private int    stunTimer;
	private int    climbTimer;
	/**
	 * Set to 72 on entering state 3 or 4, and reduced by 4 each update in those states, so it
	 * lasts 18 updates.
	 */
	private int    invulnTimer;
	
	/*************************************
	 * PLAYER STATES
	 *************************************/
	private int   state;
	
	/*************************************
	 * FOR ANIMATION
	 *************************************/
	private FrameTimer animTimer,
	                   actionTimer,
	                   lossTimer;

	/*************************************
	 * AUXILIARY
	 *************************************/
	private GameScene listener;
	private Mission   level;

	private GameScreen screen;
	
	/**
	 * Holds int[3] entries of world x, y and animation step, added by loseCoin and drawn by draw.
	 */
	private Vector lostCoins;
	
	/*************************************
	 * INITIALIZATION
	 *************************************/
	/**
	 * Constructor
	 */
	public Player(GameScene listener) {
		this.listener = listener;
		screen        = GameScreen.getInstance();

		animTimer     = new FrameTimer(300);
		actionTimer   = new FrameTimer(650);
		lossTimer     = new FrameTimer(1000);
		
		lostCoins     = new Vector();
		
		// loseCoin and the retry check in update both test this timer's remaining time for zero.
		lossTimer.stop();
		
		// movement speed
		speed        =  4;
	}
	
	/**
	 * setState(0) does nothing if the state is already 0, so frameIndex then keeps its value.
	 */
	public final void startLevel(Mission level) {
		this.level = level;
		
        // reset characteristics
		scrollX    = 0;
		posY       = 0;
		climbTimer = 0;
		screenX    = 24; 
		
		bouncing   = false;
		
		// back to the initial state
		setState(0);
		
		// set vertical position
		while (level.probeGround() != 1) {
			// Lowers the player from y 0 one pixel at a time until probeGround returns 1, so the
			// feet rest on the top of the first solid tile; e.g. with mapOffsetY 80 and the first
			// solid tile in row 5, this stops at 200.
			posY++;
		}
	}
	
    /**
     * Horizontal (left/right) movement
     */
    public final void updateScroll() {
    	if (bouncing) {
			if (speed > 0) {
				// Bouncing right moves screenX to the right margin, 48 pixels from the edge;
				// bouncing left moves it to 24. On reaching either margin, speed flips and normal
				// scrolling resumes.
				if (screenX < (screen.width - 48)) {
					screenX += speed;
				}
				else {
					speed = -speed;
					bouncing = false;
				}
			}
			else {
				if (screenX > 24) {
					screenX += speed;
				}
				else {
					speed = -speed;
					bouncing = false;
				}
			}
    	}
    	else {
    		scrollX += speed;
    	}
    }
    
    /**
     * Fall down, retry once below the screen
     */
    public final void updateFall() {
    	posY += 4;
    	
    	// Retries once the sprite's top, 24 pixels above posY, is below the screen.
    	if (posY - 24 > screen.height) {
    		listener.retryLevel();
    	}
    }
    
	/*************************************
	 * ANIMATION
	 *************************************/
	/**
	 * Changes player state
	 */
	private void setState(int state) {
		// Re-entering the same state keeps the animation frame and invulnerability, so repeated
		// hits do not restart them.
		if (this.state != state) {
			this.state = state;
			frameIndex = 0;
			
			if (state == 1) {
				animTimer.setInterval(200);
				animTimer.stop();
			}
			else
			if (state == 3  ||  state == 4) {
				animTimer.setInterval(200);
				animTimer.stop();
				
				invulnTimer = 72;
			}
			else {
				animTimer.setInterval(300);
				animTimer.stop();
			}
		}
	}
	
	/**
	 * Updates player state, position etc.
	 */
	public final void update() {
		boolean onPlane = true;
		Obstacle item;
		
		// check for effects
		for (int i = 0; i < level.effects.size(); i++) {
			item = (Obstacle) level.effects.elementAt(i);
			
			if (item.checkCollision()) {
				switch (item.type) {
					case 2:
						// The stun lasts 48 / |speed| updates, which is 12 at speed 4; the player
						// is also moved one cell ahead in the direction of travel.
						stunTimer  = 48;
						posY       = item.y; 
						
						if (speed > 0) {
							scrollX += 24; 
						}
						else {
							scrollX -= 24;
						}
						
						setState(2);
						break;
						
					case 3:
						// Starts a 60-pixel climb that state 1 performs in steps of 6, and snaps
						// the world position so the player stands at the effect's x.
						climbTimer = 60;
						posY       = item.y;						
						
						setState(1);
						
						if (speed > 0) {
							scrollX = item.x - screenX;
						}
						else {
							scrollX = item.x - screenX;
						}
						
						onPlane = false;
						break;
						
					case 4:
						onPlane = false;
						break;
						
					case 1:
						posY    = item.y;
						onPlane = false;
						break;
				}
			}
		}
		
		// player-dependent movement
		switch (state) {
			
			case 0: {
				// check ground first
				if (onPlane) {
					switch (level.probeGround()) {
						case -1:
							updateFall();
							break;
							
						case 3:
							setState(3);
							loseCoin();
							break;						
					}
				}
					
				// then check block ahead
				switch (level.probeAhead()) {
					// The ahead-probe codes map to: -1 clear, keep moving; 1 wall, pushed back; 2
					// code-8 tile, step up a cell and keep moving; 3 code-7 tile, pushed back; 4
					// map edge, start bouncing.
					case -1:
						updateScroll();
						break;
							
					case 1:
						setState(4);
						loseCoin(); 
						break; 
							
					case 2:
						setState(3);
						posY -= 24;
						updateScroll();
						loseCoin();
						break;
							
					case 3:
						setState(4);
						loseCoin();
						break;
							
					case 4:
						bouncing = true;
						break;
				}
				break;
			}
			
			case 1: {
				if (climbTimer > 0) {
					posY -= 6;
					climbTimer -= 6;				
				}
				else {
					if (onPlane) {
						switch (level.probeGround()) {
							case -1:
								updateFall();
								break;
								
							case 3:
								// Moves up while the ground probe still hits something, then down
								// one pixel, so the feet land on the top edge of the tile.
								while (level.probeGround() != -1) {
									posY--;
								}
								
								posY++;
								
								loseCoin();
								setState(3);
								break;
								
							default:
								while (level.probeGround() != -1) {
									posY--;
								}
								
								posY++;
								
								setState(0);
								break;
						}
					}	
				}
				break;
			}
			
			case 2: {
				// check block ahead
				switch (level.probeAhead()) {
					case -1:
						updateScroll();
						break;
							
					case 1:
						setState(4);
						loseCoin(); 
						break;
							
					case 2:
						setState(3);
						posY -= 24;
						updateScroll();
						loseCoin();
						break;
							
					case 3:
						setState(4);
						loseCoin();
						break;
							
					case 4:
						bouncing = true;
						break;
				}
				
				if (climbTimer > 0) {
					posY -= 12;
					climbTimer -= 12;					
				}
				
				if (stunTimer > 0) {
					// Drains by the speed's magnitude; ground is checked again only after the stun
					// ends.
					stunTimer -= Math.abs(speed);
				}
				else {
					switch (level.probeGround()) {
						case -1:
							updateFall();
							break;
							
						case 3:
							loseCoin();
							setState(3);
							break;
							
						default:
							setState(0);
							break;
					}
				}
				break;
			}
			
			case 3: {
				// state management
				if (onPlane) {
					switch (level.probeGround()) {
						case -1:
							updateFall();
							break;
							
						case 1:
							// After a hit, the player returns to state 0 only once the
							// invulnerability has run out.
							if (invulnTimer <= 0) {
								setState(0);
							}
							break;
							
						case 2:
							loseCoin(); 
							break;							
							
						case 3:
							setState(3);
							loseCoin(); 
							break;
					}
				}
					
					// move
					switch (level.probeAhead()) {
						case -1:
							updateScroll();
							break;
							
						case 1:
							setState(4);
							loseCoin(); 
							break;
							
						case 2:
							posY -= 24;
							updateScroll();
							loseCoin();
							break;
							
						case 3:
							setState(3);
							posY -= 24;
							updateScroll();
							loseCoin();
							break;
							
						case 4:
							bouncing = true;
							break;
						}
				
				if (invulnTimer > 0) {
					invulnTimer -= 4;
				}
				break;
			}
			
			case 4: {
                // plane management
                if (onPlane) {
                	switch (level.probeGround()) {
                		case -1:
                			updateFall();
                			break;
                			
                		case 1:
                			if (invulnTimer <= 0) {
                				setState(0);
                			}
                			break;

                		case 2:
                			loseCoin(); 
                			break;							
							
                		case 3:
                			setState(3); 
                			loseCoin(); 
                			break;
                	}
                }
				
				// player-plane synchronization
				switch (level.probeBehind()) {
					// Pushed-back movement: scroll against the direction of travel unless a wall
					// is behind, and step up a cell over tiles with code 7 or 8.
					case 1:
						break;
						
					case 2:
						posY -= 24;
						scrollX -= speed;
						loseCoin();
						break;
						
					case 3:
						posY -= 24;
						scrollX -= speed;						
						loseCoin();
						break;
					
					default:
						scrollX -= speed;
						break;
				}
				
				if (invulnTimer > 0) {
					invulnTimer -= 4;
				}
				break;
			}
		}
		
		/*************************************
		 * ANIMATE
		 *************************************/
        if (animTimer.getRemainingTime() == 0L) {
        	animTimer.start();
        	
        	// Advances one entry per timer expiry and wraps at the length of the current state's
        	// row.
        	if (++frameIndex == animFrames[state].length) {
        		frameIndex = 0;
        	}
        }
        
        /*************************************
         * INSTANT RETRY
         *************************************/
        if (lossTimer.getRemainingTime() == 0L  &&  level.score < 0) {
        	listener.retryLevel();
        }
	}
	
	/*************************************
	 * PAINT
	 *************************************/
	public final void draw(Graphics g, boolean drawCursor) {
		// The world x of the screen centre, less half a cell; the cursor and key actions are
		// allowed only while this lies strictly between one screen width and the map width minus
		// one screen width.
		int worldX = scrollX + screen.centerX - 12;
		
		if (worldX > screen.width  &&  worldX < level.grid[0].length * 24 - screen.width  &&  drawCursor) {
			g.drawImage(ImageBank.sprites[8], screen.centerX, posY, Graphics.HCENTER | Graphics.BOTTOM);
		}

		/* 
		 * ANIMATION TIME 
		 */
		if (speed > 0  &&  state != 4) {
			// State 4 always uses transform 1, as does any negative speed.
			GameUtil.drawTransformedRegion(g, ImageBank.sprites[0], animFrames[state][frameIndex] * 26, 0, 26, 24, 0, screenX, posY - 24);
		}
		else {
			GameUtil.drawTransformedRegion(g, ImageBank.sprites[0], animFrames[state][frameIndex] * 26, 0, 26, 24, 1, screenX, posY - 24);
		}
		
		// draw lost coins
		for (int i = 0; i < lostCoins.size();) {
			int[] coords = (int[]) lostCoins.elementAt(i);
			
			GameUtil.drawTransformedRegion(g, ImageBank.sprites[4], 0, 0, 16, 16, 0, coords[0] - scrollX + 4, coords[1] - 24);
		
			// Each coin rises 10 pixels on each of its first two draws, then falls 15 per draw and
			// is removed once below the screen. Its x is converted from world to screen by
			// subtracting scrollX.
			if (coords[2] < 2) {
				coords[2]++;
				coords[1] -= 10;
				i++;
			}
			else {
				coords[1] += 15;
				if (coords[1] > screen.height) {
					lostCoins.removeElement(coords);
				}
				else {
					i++;
				}
			}
		}
	}
	
	/*************************************
	 * CONTROLS
	 *************************************/
	public final void handleKey(int key) {
		int worldX = scrollX + screen.centerX - 12;
		
		if (worldX > screen.width  &&  worldX < level.grid[0].length * 24 - screen.width) {
			// Only one action is accepted per actionTimer period; key 4 still uses up that period
			// without adding an effect.
			if (actionTimer.getRemainingTime() == 0L) {
				actionTimer.start();
				
				switch (key) {
					case 2: level.addEffect(3); break;
					case 4: break;
					case 8: level.addEffect(1); break;
					case 16: level.addEffect(2); break;
				}
			}
		}
	}
	
	public final void loseCoin() {
		// At most one coin per 1000 ms; each lost coin costs 5 score.
		if (lossTimer.getRemainingTime() == 0L) {
			lossTimer.start();
			
			level.score -= 5;
			
			// Stored at world x, so the coin stays fixed in the level while the view scrolls.
			lostCoins.addElement(new int[]{ scrollX + screenX, posY, 0 });
		}
	}
}
