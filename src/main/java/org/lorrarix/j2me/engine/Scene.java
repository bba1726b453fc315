package org.lorrarix.j2me.engine;

import javax.microedition.lcdui.Graphics;

/**
 * 场景抽象类，定义场景需要实现的方法。
 * 必须实现的有{@link #getTotalFrames() getTotalFrames()}、{@link #update() update()}、{@link #tick() tick()}、{@link #paint(javax.microedition.lcdui.Graphics) paint()}。<br>
 * 可以重写的有{@link #paintLoading(javax.microedition.lcdui.Graphics, int, int) paintLoading()}，默认效果是显示文字“载入数据”和进度条。<br>
 * 可以重写事件按键服务方法，比如{@link #onKey(int) onKey()}。
 * @see #getTotalFrames()
 * @see #update()
 * @see #tick()
 * @see #paint(javax.microedition.lcdui.Graphics)
 * @see #paintLoading(javax.microedition.lcdui.Graphics, int, int)
 * @see #onKey(int)
 * @see GameScreen
 */

public abstract class Scene {

	/** 当前帧数，该字段供{@link org.lorrarix.j2me.engine.GameScreen GameScreen}使用，请勿再次定义或者做其他用途。 */
	public int frame;

	/**
	 * 按键事件处理方法，子类可重写。该方法在游戏场景接受到按键时由{@linkplain GameScreen GameScreen}调用。
	 * @param keyId 映射后的按键位。
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int) keyPressed()
	 * @see GameScreen#mapKey(int) mapKey()
	 */
	public void onKey(int keyId) {
	}

	/**
	 * 场景隐藏时的事件处理方法，子类可重写。在游戏场景隐藏时由{@linkplain GameScreen GameScreen}调用。
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	public void onHide() {
	}

	/**
	 * 场景进入时的事件处理方法，子类可重写。该方法在场景进入之前调用。
	 * @see #onExit()
	 */
	public void onEnter() {
	}

	/**
	 * 场景退出时的事件处理方法，子类可重写。该方法在场景退出时调用。
	 * @see #onEnter()
	 */
	public void onExit() {
	}

	/**
	 * 返回本场景总共的帧数。子类必须实现该方法。
	 * @return 本场景总共的帧数。
	 */
	abstract public int getTotalFrames();

	/**
	 * 过场动画逻辑方法。子类必须实现该方法。
	 * @return 返回<code>true</code>时{@link #frame frame}加一；返回<code>false</code>时下一个tick再次执行本帧。
	 * @see #frame
	 */
	abstract public boolean update();

	/**
	 * 游戏逻辑方法。子类必须实现该方法。
	 */
	abstract public void tick();

	/**
	 * 游戏画面绘制方法。子类必须实现该方法。
	 * @param g 用于绘制游戏画面的<code>Graphics</code>对象。
	 */
	abstract public void paint(Graphics g);

	/**
	 * 加载进度条绘制方法，子类可重写。
	 * <p>
	 * 默认效果是显示文字“载入数据”和进度条。
	 * @param g 用于绘制游戏画面的<code>Graphics</code>对象。
	 * @param currentFrame 当前是第几帧，取<code>frame</code>的值。
	 * @param totalFrames 本场景总共的帧数。
	 * @see #frame
	 * @see #update()
	 * @see #getTotalFrames()
	 */
	public void paintLoading(Graphics g, int currentFrame, int totalFrames) {
		GameScreen screen = GameScreen.getInstance();
		g.setColor(0);
		g.fillRect(0, 0, screen.width, screen.height);
		g.setColor(0xa3b8cc);
		// Both labels sit on the same baseline 5 px above center, aligned to the left and right
		// edges of the bar drawn below.
		g.drawString("载入数据", screen.centerX - 50, screen.centerY - 5, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xa3b8cc);
		// Integer percentage: frame 3 of 8 gives 300 / 8 = 37%. GameScreen calls this only while a
		// transition is running, and a transition needs totalFrames above 0.
		g.drawString((currentFrame * 100 / totalFrames) + "%", screen.centerX + 50, screen.centerY - 5, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0xeeeeee);
		g.fillRect(screen.centerX - 50, screen.centerY + 5, 100, 6);
		g.setColor(0xa3b8cc);
		// The filled part scales to 98 px so it stays inside the 1 px border of the 100 px frame.
		// For example, 3 of 8 frames gives 294 / 8 = 36 px.
		g.fillRect(screen.centerX - 49, screen.centerY + 6, currentFrame * 98 / totalFrames, 4);
	}

}
