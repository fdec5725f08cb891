/*
 * Picks the fourth main-menu item and checks that the MIDlet ends and the emulator shows its
 * launcher instead of the game canvas.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Phone.startToMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end and the launcher to show", () -> !(MIDletBridge.getCurrentMIDlet() instanceof AppShell)
                && Phone.display() != null);
        assertFalse(Phone.display().getCurrent() instanceof GameCanvas);
    }
}
