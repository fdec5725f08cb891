/*
 * Checks the main menu's first screen, help, settings and stage list. Since no method order is
 * fixed, each test leaves the game at the main menu (103) with the cursor back on the first item.
 * A listener added at start collects the emulator's message texts, and that is where the help
 * menu's community link shows up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The jobs of the main menu, reached from the start.
 */
public class MainMenuTest {
    static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void start() {
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.startToMainMenu();
    }

    @Test
    public void startShowsTheGameScreenAndMainMenu() {
        assertTrue(Phone.display().getCurrent() instanceof GameCanvas);
        assertEquals(176, GameCanvas.screenWidth);
        assertEquals(188, GameCanvas.viewHeight);
        assertNotNull(GameCanvas.menuBg);
        assertNotNull(GameCanvas.plCrd);
        assertEquals(39, GameCanvas.actorTypeCount);
    }

    @Test
    public void helpOpensEachTextAndTheCommunityPage() {
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(33, GameCanvas.state);
        GameCanvas game = (GameCanvas) Phone.display().getCurrent();
        // The first four help items each open a text box (107); all but the third run longer than
        // the box's rows, so DOWN scrolls them by one line, and right soft returns to help (33).
        for (int item = 0; item < 4; item++) {
            assertEquals(item, game.infoMenu.getSelected());
            Phone.press(Phone.FIRE);
            assertEquals(107, GameCanvas.state);
            MenuWidget box = game.messageBox;
            assertTrue(box.items.length > box.rows || item == 2);
            int top = box.top;
            Phone.press(Phone.DOWN);
            assertTrue("scrolls", box.items.length <= box.rows || box.top == top + 1);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(33, GameCanvas.state);
            Phone.press(Phone.DOWN);
        }
        // The fifth item opens the community page, which is seen as an emulator message containing
        // its address fragment.
        Phone.press(Phone.FIRE);
        Phone.waitFor("url", () -> messages.toString().contains("wap_listb.asp?boardID=3"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(103, GameCanvas.state);
        // UP puts the main-menu cursor back on the first item for whichever test runs next.
        Phone.press(Phone.UP);
    }

    @Test
    public void settingsSwitchMusicOffAndOn() {
        // Two DOWN presses reach settings; LEFT turns the music flag to 0 and RIGHT back to 1; UP,
        // UP returns the cursor to the top.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(34, GameCanvas.state);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.saveFlags[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.saveFlags[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(103, GameCanvas.state);
        Phone.press(Phone.UP, Phone.UP);
    }

    @Test
    public void startLeadsToTheStageListAndBackOneLevelAtATime() {
        GameCanvas game = (GameCanvas) Phone.display().getCurrent();
        Phone.press(Phone.FIRE);
        assertEquals(105, GameCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(106, GameCanvas.state);
        assertEquals(2, game.chapterMenu.items.length);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(105, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(103, GameCanvas.state);
    }
}
