import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short animation on the map: kind 0 the leaves falling in front of a shaken tree, kind 1 the
 * apple dropping behind the figures. The image is a strip of frameCount frames; frames 0 to
 * lastFrame play one per update, falling as they go, and the effect is then finished. Nothing
 * reads the figure that made it, so it is not kept.
 */
public class Effect {
    Image image;
    int x;
    int y;
    int frame;
    int frameW;
    int lastFrame;
    boolean finished;
    boolean foreground;

    public Effect(Actor owner, int kind, Image image, int x, int y, int frameCount, int lastFrame) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.lastFrame = lastFrame;
        frameW = image.getWidth() / frameCount;
        foreground = kind == 0;
    }

    public void update() {
        if (frame < lastFrame) {
            frame++;
            y += 3;
        } else {
            finished = true;
        }
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        GameCanvas.drawFrameFromSheet(graphics, image, x + cameraX, y + cameraY, frame, frameW, image.getHeight(), 0);
    }
}
