package org.lorrarix.j2me.util;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏工具类。<br>
 * <p>
 * 可实现如随机数生成、文字效果绘制等功能。
 * <dl>
 * <dt><b>功能纵览</b></dt>
 * <dd>随机数生成{@link #randomUpTo(int) randomUpTo()}、{@link #randomRange(int, int) randomRange()}、{@link #randomChance(int) randomChance()}</dd>
 * <dd>阴影及外轮廓文字绘制、图形变换绘制</dd>
 * <dd>标准异常弹出框处理{@link #showError(Throwable, String, Display) showError()}</dd>
 * </dl>
 * </p>
 * @see #random
 */
public final class GameUtil {

	/** 随机对象，用于生成随机数。 */
	private static Random random = new Random();

	/**
	 * 得到0到上限之间的随机数。
	 * @param range 包括在内的上限数。
	 * @return 可能返回的值。
	 */
	public static final synchronized int randomUpTo(int range) {
		// Inclusive upper bound: range 5 gives 0..5. range -1 divides by zero.
		return Math.abs(random.nextInt()) % (range + 1);
	}

	/**
	 * 得到<code>i</code>到<code>j</code>之间的随机数（包括两端）。
	 * @param i 最小的值。
	 * @param j 最大的值。
	 * @return 可能返回的值。
	 */
	public final static synchronized int randomRange(int i, int j) {
		// Counts down from j: i=2, j=5 gives 5 minus 0..3, i.e. 2..5.
		return j - Math.abs(random.nextInt()) % (j - i + 1);
	}

	/**
	 * 以<code>1/i</code>的几率返回<code>true</code>。
	 * @param i 几率分母。
	 * @return <code>true</code>如果满足几率，<code>false</code>如果不满足几率。
	 */
	public static final synchronized boolean randomChance(int i) {
		// i must not be 0. i=1 always returns true.
		if (Math.abs(random.nextInt()) % i == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 阴影文字绘制。
	 * <p>
	 * 先用阴影颜色在右下偏移1像素处绘制文字，再用当前颜色绘制文字。
	 * </p>
	 * @param g 用于绘制的Graphics对象。
	 * @param shadowColor 阴影颜色。
	 * @param text 要画的文字。
	 * @param x 文字绘制X坐标。
	 * @param y 文字绘制Y坐标。
	 * @param anchor 参考锚点。
	 * @see Graphics#drawString(String, int, int, int) drawString()
	 * @see #drawOutlinedString(Graphics, int, String, int, int, int)
	 */
	public static final void drawShadowString(Graphics g, int shadowColor, String text, int x, int y, int anchor) {
		// The caller's color is restored afterwards.
		int color0 = g.getColor();
		g.setColor(shadowColor);
		// The shadow is drawn first so the main text lands on top of it.
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color0);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * 外轮廓文字绘制。
	 * <p>
	 * 先用轮廓颜色在周围8个偏移1像素的位置绘制文字，再用当前颜色绘制文字。
	 * </p>
	 * @param g 用于绘制的Graphics对象。
	 * @param outlineColor 轮廓颜色。
	 * @param text 要画的文字。
	 * @param x 文字绘制X坐标。
	 * @param y 文字绘制Y坐标。
	 * @param anchor 参考锚点。
	 * @see #drawShadowString(Graphics, int, String, int, int, int)
	 */
	public static final void drawOutlinedString(Graphics g, int outlineColor, String text, int x, int y, int anchor) {
		int color0 = g.getColor();
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color0);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * 图形变换绘制方法。
	 * <p>
	 * 将本引擎的变换码换算为{@link Sprite}的变换码后调用<code>Graphics.drawRegion()</code>，锚点为左上角。
	 * </p>
	 * @param g 用于绘制的Graphics对象。
	 * @param img 要绘制的图片。
	 * @param	x_src	源区域左上角X坐标。
	 * @param	y_src	源区域左上角Y坐标。
	 * @param	width	源区域宽度。
	 * @param	height	源区域高度。
	 * @param   transform 变换码，允许的值为0、1、2、3、4、8、16。
	 * @param	x_dest	目标X坐标。
	 * @param	y_dest	目标Y坐标。
	 * @throws IllegalArgumentException 如果变换码无效。
	 */
	public final static void drawTransformedRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
		int trans;
		switch (transform) {
		case 0:
			trans = Sprite.TRANS_NONE;
			break;
		case 1:
			trans = Sprite.TRANS_MIRROR;
			break;
		case 2:
			trans = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
		// 3 and 8 both map to a 180° rotation.
		case 8:
			trans = Sprite.TRANS_ROT180;
			break;
		case 4:
			trans = Sprite.TRANS_ROT90;
			break;
		case 16:
			trans = Sprite.TRANS_ROT270;
			break;
		default:
			// Any other value throws before anything is drawn.
			throw new IllegalArgumentException("该异常由Help的drawRegionImage(Graphics g,Image img,int x_src,int y_src,int width,int height,int transform,int x_dest,int y_dest)方法抛出，参数transform无效。");
		}
		g.drawRegion(img, x_src, y_src, width, height, trans, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 提示错误消息框。
	 * @param t 错误异常或者null。
	 * @param message 错误信息或者null。
	 * @param d 显示设备对象，可为null（此时不会弹出错误框）。
	 * @see Display
	 */
	public final static void showError(Throwable t, String message, Display d) {
		// With a null display nothing happens, not even the stack trace.
		if (d != null) {
			if (t != null) {
				t.printStackTrace();
			}
			Alert alert = new Alert("程序错误", "错误信息：" + (t == null ? "" : t.toString()) + (message == null ? "" : "\n错误来源：" + message), null, AlertType.ERROR);
			// The alert stays until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			d.setCurrent(alert);
		}
	}

}
