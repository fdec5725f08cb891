import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Full-screen canvas shared by the game screen. The view is the screen above the 32 px HUD.
 */
public abstract class BaseCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Random random = new Random();

    public BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight - 32;
    }
}
