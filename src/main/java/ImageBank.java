/*
 * Holds the shared image arrays that Mission and Player draw from.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank {
	public static Image[] menuImages, hudImages, sprites;
}
