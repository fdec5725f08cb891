import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen on start. It also hands web addresses to the handset.
 */
public class AppShell extends MIDlet {
    static AppShell browser;
    static GameCanvas canvas;

    public AppShell() {
        browser = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet; called by the game loop once state is -1.
     */
    public static void exit() {
        browser.destroyApp(true);
        browser.notifyDestroyed();
    }

    /**
     * Opens the address in the handset's browser.
     */
    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            GameCanvas.logException(e);
        }
    }
}
