package org.lorrarix.j2me.util;

/**
 * 游戏帧时钟。<br>
 * <p>
 * 每次调用<code>start()</code>方法记录起始时间，之后调用<code>getRemainingTime()</code>方法得到的结果是
 * interval-(<code>System.currentTimeMillis()</code>-startTime)，最小为0，可用于线程sleep。
 */

public final class FrameTimer {

	/** 游戏每帧时间。 */
	private long interval;
	/** 本帧起始时间。 */
	private long lastTime;

	/**
	 * 帧计时器构造方法。
	 * @param interval 设置游戏每帧时间。
	 */
	public FrameTimer(long interval) {
		setInterval(interval);
		// Started here so getRemainingTime is valid before the first start().
		start();
	}

	/**
	 * 计时器开始，记录起始时间。
	 */
	public final void start() {
		lastTime = System.currentTimeMillis();
	}

	/**
	 * 计时器停止，将起始时间清零。
	 */
	public final void stop() {
		// After stop, getRemainingTime returns 0 until start is called.
		lastTime = 0;
	}

	/**
	 * 设定线程间隔。
	 * @param interval 游戏每帧时间。
	 */
	public final void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 获得线程间隔。
	 * @return 游戏每帧时间。
	 */
	public final long getInterval() {
		return interval;
	}

	/**
	 * 获取距离下一帧的时间。
	 * <br>如果逻辑时间超过每帧时间，则返回0。
	 * @return 距离下一帧时间。
	 */
	public final long getRemainingTime() {
		long remainingTime;
		// Interval 100: a frame taking 30 ms leaves 70, one taking 120 ms gives 0.
		if ((remainingTime = lastTime + interval - System.currentTimeMillis()) > 0) {
			return remainingTime;
		}
		return 0;
	}

}
