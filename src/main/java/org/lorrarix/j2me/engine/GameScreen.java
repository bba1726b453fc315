package org.lorrarix.j2me.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.lorrarix.j2me.util.FrameTimer;
import org.lorrarix.j2me.util.GameUtil;

/**
 * 游戏面板类。<br>
 * <p>
 * 游戏面板类的主体逻辑由<code>GameScreen</code>完成，画面由<code>Scene</code>完成。<br>
 * 一旦<code>GameScreen</code>对象建立，将会启动线程执行<code>run()</code>方法；然后<code>GameScreen</code>类会调用场景的逻辑方法<code>Scene.tick()</code>和绘制方法<code>Scene.paint()</code>。<br>
 * 而各个游戏场景之间的切换，调用的是<code>GameScreen.setScene()</code>方法。<br>
 * 除常规方法以外，增加了过场动画和场景预加载的方法。<br>
 * 按键先经{@link #mapKey(int) mapKey()}映射为按键位，再派发给当前场景。
 * </p>
 * <p>
 * 该类使用步骤：<br>
 * <ol>
 * <li>{@linkplain #create(MIDlet, int, int, int, int) create()}：建立对象；</li>
 * <li>{@linkplain #getInstance() getInstance()}：获得对象供使用；</li>
 * <li>{@linkplain #setScene(Scene) setScene()}：设置第一个游戏场景；</li>
 * <li>{@linkplain #show() show()}：展示面板；</li>
 * <li>{@linkplain #stop() stop()}、{@linkplain #resume() resume()}：终止、继续游戏；</li>
 * <li>{@linkplain #destroy() destroy()}：游戏销毁。</li>
 * </ol>
 * </p>
 * @see Scene
 * @see javax.microedition.lcdui.Canvas Canvas
 * @see javax.microedition.lcdui.game.GameCanvas GameCanvas
 */

public final class GameScreen extends GameCanvas implements Runnable {

	private static GameScreen instance;//实例
	private final int leftSoftKey;//左软键码
	private final int rightSoftKey;//右软键码
	public final int width;//画面宽度
	public final int height;//画面高度
	public final int centerX;//画面中心X坐标
	public final int centerY;//画面中心Y坐标
	public final MIDlet midlet;//主类
	public final Display display;//显示设备
	private FrameTimer timer;//逻辑时间计时器
	private Graphics graphics;//GameCanvas提供的绘图对象
	private Scene currentScene;//当前场景
	private Scene preloadedScene;//预加载场景
	private boolean startPending;//新启动的线程是否尚未进入主循环
	private boolean running;//主循环是否继续运行
	private boolean finished;//线程是否已经结束
	private boolean inTransition;//场景是否在转换
	private boolean preloading;//场景是否在预加载
	private boolean holding;//过场动画播完后是否再等待一个tick
	private int keyState;//当前按下的按键位
	private int lastKey;//最后按下的按键位
	private int transitionFrames;//过场动画总帧数
	private int preloadFrames;//预加载场景动画总帧数
	private String message;//当前信息
	private long pausedTime;//过场动画结束后恢复的游戏间隔

	/**
	 * 游戏主面板构造方法。
	 * <br>私有构造方法，必须通过{@link #create(MIDlet,int,int,int,int) create()}建立对象。
	 * 该方法初始化画面尺寸、计时器、显示设备、GameCanvas绘图对象，并开启线程。
	 * @param midlet 主类{@linkplain MIDlet MIDlet}对象的引用。
	 * @param width 游戏画面宽度。
	 * @param height 游戏画面高度。
	 * @param leftSoftKey 左软键码。
	 * @param rightSoftKey 右软键码。
	 * @see #create(MIDlet,int,int,int,int)
	 */
	private GameScreen(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		// Passing false keeps keyPressed and keyReleased being called, and all key handling here
		// goes through them.
		super(false);
		setFullScreenMode(true);
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.width = width;
		this.height = height;
		centerX = width >> 1;
		centerY = height >> 1;
		Font.getDefaultFont();//预先创建字体
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.midlet = midlet;
		this.display = Display.getDisplay(this.midlet);
		timer = new FrameTimer(100);
		graphics = getGraphics();
		running = true;
		keyState = 0;
		lastKey = 0;
		// Set before the thread starts, because render can reach paintLoading, which reads the
		// instance back through getInstance.
		instance = this;
		// run enters the loop only while this flag is set, and it clears the flag first.
		startPending = true;
		new Thread(this).start();
	}

	/**
	 * 线程主要业务方法，游戏面板一直运行在这里。
	 * @see #resume()
	 */
	public final void run() {
		if (startPending) {
			startPending = false;
			try {
				while (running) {
					timer.start();
					tick();
					render(graphics);
					// Sleeps only for what is left of the interval after tick and render. An
					// overrun gives sleep(0).
					Thread.sleep(timer.getRemainingTime());
				}
			} catch (InterruptedException e) {
				GameUtil.showError(e, getClass().getName(), display);
			}
		}
		// resume restarts only after this is set, so stop followed at once by resume does nothing
		// while the old loop is still exiting.
		finished = true;
	}

	/**
	 * 按键按下事件。过场动画期间忽略；否则将按键码映射为按键位，记入按键状态，并交给当前场景的{@linkplain Scene#onKey(int) onKey()}处理。
	 * @param keyCode 由操作系统提供的按键码
	 * @see #mapKey(int)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final synchronized void keyPressed(int keyCode) {
		if (!inTransition) {
			int key = mapKey(keyCode);
			// keyState is a bitmask of held keys, e.g. UP(2) | FIRE(1) = 3. Unmapped keys give 0
			// and change nothing.
			keyState |= key;
			lastKey = key;
			//游戏场景处理该键事件
			if (currentScene != null) {
				currentScene.onKey(key);
			}
		}
	}

	/**
	 * 按键事件。在按键释放时触发，从按键状态中清除该按键位。
	 * @param keyCode 由操作系统提供的按键码。
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	protected final void keyReleased(int keyCode) {
		if (!inTransition) {
			int key = mapKey(keyCode);
			keyState &= ~key;
			// Releasing an older key leaves lastKey on the newest one.
			if (lastKey == key) {
				lastKey = 0;
			}
		}
	}

	/**
	 * 触屏按下事件。
	 * @param x 落笔X坐标。
	 * @param y 落笔Y坐标。
	 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int) Canvas.pointerPressed()
	 */
	protected final void pointerPressed(int x, int y) {
	}

	/**
	 * 触屏拖动事件。
	 * @param x 落笔X坐标。
	 * @param y 落笔Y坐标。
	 * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int) Canvas.pointerDragged()
	 */
	protected final void pointerDragged(int x, int y) {
	}

	/**
	 * 触屏释放事件。
	 * @param x 落笔X坐标。
	 * @param y 落笔Y坐标。
	 * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int) Canvas.pointerReleased()
	 */
	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * 切换回面板事件。
	 * @see javax.microedition.lcdui.Canvas#showNotify() showNotify()
	 */
	protected final void showNotify() {
	}

	/**
	 * 切换走面板事件。<br>
	 * 直接调用该方法进行场景隐藏时的游戏逻辑处理。
	 * @see Scene#onHide()
	 * @see javax.microedition.lcdui.Canvas#hideNotify() hideNotify()
	 */
	protected final synchronized void hideNotify() {
		if (currentScene != null) {
			currentScene.onHide();
		}
	}

	/**
	 * 游戏逻辑方法。
	 * 过场动画期间执行当前场景的{@linkplain Scene#update() update()}，否则执行{@linkplain Scene#tick() tick()}；
	 * 另外在预加载期间执行预加载场景的{@linkplain Scene#update() update()}。
	 * @see Scene#update()
	 * @see Scene#tick()
	 * @see Scene#frame
	 */
	private synchronized void tick() {
		if (currentScene != null) {
			if (inTransition) {
				// frame advances only when update returns true. False repeats the same frame next
				// tick.
				if (currentScene.frame < transitionFrames) {
					if (currentScene.update()) {
						currentScene.frame++;
					}
				} else {
					//过场动画播完后再等待一个tick
					if (holding) {
						holding = false;
					} else {
						// Must be cleared before setInterval, which otherwise only stores the
						// value in pausedTime.
						inTransition = false;
						//过场动画过场完了，要把间隔调回来
						setInterval(pausedTime);
					}
				}
			} else {
				currentScene.tick();
			}
		}
		if (preloadedScene != null && preloading) {
			if (preloadedScene.frame < preloadFrames) {
				// tick holds the lock that activatePreloaded takes while moving the preloaded scene
				// into currentScene.
				if (preloadedScene.update()) {
					preloadedScene.frame++;
				}
			} else {
				// Once done, activatePreloaded switches scenes without a transition.
				preloading = false;
			}
		}
	}

	/**
	 * 游戏画面绘制方法。
	 * 采用{@linkplain #currentScene currentScene}==null判断当前是否已经指定场景，未指定时绘制黑屏。
	 * @param g 用于绘制的Graphics对象，从GameCanvas里来。
	 * @see #currentScene
	 */
	private void render(Graphics g) {
		// Reset before and after the scene paints, so a clip left by the scene never cuts the
		// message overlay.
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		// The scene paints under the lock that a switch of scenes takes; flushGraphics stays
		// outside it, as it waits for the phone's event thread, which delivers the keys.
		synchronized(this) {
			//如果游戏场景尚未指定
			if (currentScene == null) {
				g.fillRect(0, 0, width, height);
			} else {
				//过场动画交给场景绘制loading画面
				if (inTransition) {
					currentScene.paintLoading(g, currentScene.frame, transitionFrames);
				} else {
					currentScene.paint(g);
				}
			}
		}
		g.setClip(0, 0, width, height);
		if (message != null && message.length() > 0) {
			g.setColor(0xffffff);
			GameUtil.drawShadowString(g, 0x6c6c6c, message, width - 2, 1, Graphics.TOP | Graphics.RIGHT);
		}
		flushGraphics();
	}

	/**
	 * 单体模式设计。若已有实例，则先停止它。
	 * @param midlet {@linkplain MIDlet MIDlet}主类对象的引用。
	 * @param width 游戏画面宽度。
	 * @param height 游戏画面高度。
	 * @param leftSoftKey 左软键码。
	 * @param rightSoftKey 右软键码。
	 * @return 新建的<code>GameScreen</code>实例。
	 */
	public static final GameScreen create(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		if (instance != null) {
			instance.stop();
		}
		instance = new GameScreen(midlet, width, height, leftSoftKey, rightSoftKey);
		return instance;
	}

	/**
	 * 获得实例。
	 * @return <code>GameScreen</code>实例之引用。
	 */
	public final static GameScreen getInstance() {
		return instance;
	}

	/**
	 * 设置当前游戏场景。
	 * 退出原场景并进入新场景；若新场景总帧数大于0，则先播放过场动画，期间游戏间隔设为50ms，过场动画结束后恢复原间隔。
	 * @param scene 将要指定的游戏场景，可为null。
	 */
	public final synchronized void setScene(Scene scene) {
		if (!inTransition) {
			pausedTime = getInterval();
		}
		// A switch during a running transition cancels it, and the interval it held comes back.
		inTransition = false;
		timer.setInterval(pausedTime);
		if (currentScene != null) {
			Scene waitingScene = currentScene;
			// Cleared before onExit, so the exiting scene is no longer current while it exits;
			// tick and render wait on this method's lock meanwhile.
			currentScene = null;
			waitingScene.onExit();
			System.gc();
		}
		if (scene != null) {
			// Reset so a reused scene starts its transition from 0.
			scene.frame = 0;
			scene.onEnter();
			transitionFrames = scene.getTotalFrames();
			if (transitionFrames > 0) {
				// The interval after the transition, one that onEnter set included.
				pausedTime = getInterval();
				inTransition = true;
				holding = true;
				//过场动画期间使用固定间隔
				timer.setInterval(50);
			}
		}
		currentScene = scene;
		// Keys held before the switch do not carry into the new scene.
		keyState = 0;
		lastKey = 0;
	}

	/**
	 * 预加载新场景。
	 * <p>
	 * 调用新场景的{@linkplain Scene#onEnter() onEnter()}后，由{@linkplain #tick() tick()}方法每个tick调用其{@linkplain Scene#update() update()}，直到达到总帧数。
	 * </p>
	 * @param scene 要预加载的新场景。
	 */
	public final void preloadScene(Scene scene) {
		// Any earlier preloaded scene is dropped without onExit.
		preloadedScene = scene;
		preloading = false;
		if (preloadedScene != null) {
			preloadedScene.frame = 0;
			preloadedScene.onEnter();
			preloadFrames = preloadedScene.getTotalFrames();
			if (preloadFrames > 0) {
				preloading = true;
			}
		}
	}

	/**
	 * 激活预加载的新场景。
	 * <p>
	 * 退出原场景，将{@linkplain #preloadedScene 预加载的场景}设为当前场景；若预加载尚未完成，则以过场动画继续加载剩余的帧。
	 * </p>
	 * @throws RuntimeException 如果尚未预加载场景。
	 * @see #preloadScene(Scene)
	 */
	public final synchronized void activatePreloaded() {
		//必须事先预加载
		if (preloadedScene == null) {
			// Also thrown on a second call, since activation nulls preloadedScene.
			throw new RuntimeException("该异常由FrameCanvas的usePreloadFrame()方法抛出，必须先设置预加载框架。");
		}
		if (!inTransition) {
			pausedTime = getInterval();
		}
		if (currentScene != null) {
			Scene waitingScene = currentScene;
			currentScene = null;
			waitingScene.onExit();
			System.gc();
		}
		// Unfinished preloading continues as a transition from its current frame. For example, 4
		// of 10 frames done starts the bar at 40%.
		if (preloading) {
			//获得本次切换场景过场动画总帧数
			transitionFrames = preloadFrames;
			inTransition = true;
			holding = true;
			timer.setInterval(50);
		} else {
			inTransition = false;
		}
		synchronized(this) {
			currentScene = preloadedScene;
			preloadedScene = null;
		}
		keyState = 0;
		lastKey = 0;
	}

	/**
	 * 设置游戏间隔。<br>
	 * 如果当前正处于过场动画中，则先保存本次游戏间隔，待过场动画结束后再设置。
	 * @param interval 新的游戏间隔（ms）。
	 */
	public final void setInterval(long interval) {
		// During a transition the value is held in pausedTime and applied when the transition
		// ends.
		if (inTransition) {
			pausedTime = interval;
		} else {
			timer.setInterval(interval);
		}
	}

	/**
	 * 获得游戏间隔。
	 * @return 当前游戏间隔（ms）。
	 */
	public final long getInterval() {
		return timer.getInterval();
	}

	/**
	 * 按键映射服务。将真实按键码映射为按键位：左右软键、数字键、*、#以及方向键和确认键。
	 * @param keyCode 真实按键码。
	 * @return 映射后的按键位，无法识别时返回0。
	 */
	public final int mapKey(int keyCode) {
		// Checked before the switch, so a soft key code equal to a digit code maps to the soft
		// key.
		if (keyCode == leftSoftKey) {
			// Each result is a single bit, so they combine in keyState: FIRE 1, UP 2, DOWN 4, LEFT
			// 8, RIGHT 16, digits 32–16384, * 32768, # 65536, softkeys 131072 and 262144.
			return 131072;
		} else if (keyCode == rightSoftKey) {
			return 262144;
		} else {
			switch (keyCode) {
				case Canvas.KEY_NUM0:
					return 32;
				case Canvas.KEY_NUM1:
					return 64;
				case Canvas.KEY_NUM2:
					return 128;
				case Canvas.KEY_NUM3:
					return 256;
				case Canvas.KEY_NUM4:
					return 512;
				case Canvas.KEY_NUM5:
					return 1024;
				case Canvas.KEY_NUM6:
					return 2048;
				case Canvas.KEY_NUM7:
					return 4096;
				case Canvas.KEY_NUM8:
					return 8192;
				case Canvas.KEY_NUM9:
					return 16384;
				case Canvas.KEY_STAR:
					return 32768;
				case Canvas.KEY_POUND:
					return 65536;
				default:
					// super is required because this class overrides getGameAction with a
					// bit-to-bit mapping.
					switch (super.getGameAction(keyCode)) {
						case GameCanvas.LEFT:
							return 8;
						case GameCanvas.RIGHT:
							return 16;
						case GameCanvas.UP:
							return 2;
						case GameCanvas.DOWN:
							return 4;
						case GameCanvas.FIRE:
							return 1;
						default:
							return 0;
					}
			}
		}
	}

	/**
	 * 游戏动作服务。将数字键2、4、5、6、8的按键位映射为上、左、确认、右、下的按键位，其他值原样返回。
	 * @param keyCode 按键位。
	 * @return 映射后的按键位。
	 */
	public final int getGameAction(int keyCode) {
		// Takes a key bit, not a raw code, e.g. NUM2 bit 128 becomes UP bit 2.
		switch (keyCode) {
			case 128:
				return 2;
			case 512:
				return 8;
			case 2048:
				return 16;
			case 8192:
				return 4;
			case 1024:
				return 1;
			default:
				return keyCode;
		}
	}

	/**
	 * 显示面板。
	 */
	public final void show() {
		display.setCurrent(this);
	}

	public final void resume() {
		if (finished) {
			finished = false;
			running = true;
			startPending = true;
			new Thread(this).start();
		}
	}

	public final void stop() {
		// The loop ends after its current frame; finished is set when the thread exits.
		running = false;
	}

	public final void destroy() {
		running = false;
		midlet.notifyDestroyed();
	}

}
