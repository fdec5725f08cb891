import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short animation drawn on the map.
 */
public class Effect {
    boolean finished;
    boolean foreground;

    public Effect(Actor owner, int kind, Image image, int x, int y, int frames, int lastFrame) {
    }

    public void update() {
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
    }
}
