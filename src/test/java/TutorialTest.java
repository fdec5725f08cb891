/*
 * Plays the tutorial in one running game, in name order: loading the map, walking and camera
 * scrolling, each attack and special with its rage cost, the tutorial menu and the pause menu.
 * Last, Phone.playTutorialToMenu runs the tutorial again and goes on into chapter 1. Each tutorial
 * step ends in a success text that is closed with right soft.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial: start game, tutorial, each step, its menu, and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
        game = (GameCanvas) Phone.display().getCurrent();
    }

    @Test
    public void a_tutorialLoadsTheMapWithPlayerAndHud() {
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Loading (state 13) is seen with lines already read, before the first text box appears.
        Phone.waitFor("loading", () -> GameCanvas.state == 13 && game.lineCount > 0);
        Phone.waitFor("first text", () -> GameCanvas.state == 14);
        assertEquals(24, game.mapCols);
        assertEquals(100, GameCanvas.player.hp);
        assertEquals(100, GameCanvas.player.rage);
        // centred on tile 5, 5 by walking the player there
        assertEquals(5 * 16, GameCanvas.player.posX + GameCanvas.player.hitOffX);
        assertEquals(5 * 16, GameCanvas.player.posY + GameCanvas.player.hitOffY);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void b_walkingScrollsTheCameraAndStopsAtWalls() {
        Actor player = GameCanvas.player;
        // After 1.5 s of RIGHT, the camera has scrolled and the player's hit-box centre sits at or
        // right of the screen's middle, 88 px on a 176 px screen, less one step.
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue("camera scrolled", GameCanvas.cameraX < 0);
        assertTrue(player.screenX + player.hitOffX + player.hitW / 2 >= GameCanvas.screenWidth / 2 - player.speed);
        Phone.waitFor("success", () -> GameCanvas.state == 14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.hold(Phone.LEFT, 4000);
        // Checked to within player.speed of x 16.
        assertEquals("stopped by the wall column", 16, player.posX + player.hitOffX, player.speed);
        Phone.hold(Phone.UP, 3000);
        assertTrue("top 25 px closed", player.posY + player.hitOffY >= 25);
        assertEquals(0, GameCanvas.cameraY);
        Phone.hold(Phone.DOWN, 5000);
        assertTrue("camera scrolled down", GameCanvas.cameraY < 0);
        // The bottom of the hit box stays above y 240, that is 15 rows × 16 px.
        assertTrue("stopped above the bottom wall", player.posY + player.hitOffY + player.hitH < 15 * 16);
        // the camera jumps two tiles right and up between paints, then back
        for (int jump = 32; jump >= -32; jump -= 64) {
            GameCanvas.cameraX -= jump;
            GameCanvas.cameraY += jump;
            // Unary minus binds before the shift, so a cameraX of -40 gives tile 40 >> 4 = 2; the
            // loop runs only for jumps of 32 and -32.
            Phone.waitFor("painted", () -> game.lastCamTileX == -GameCanvas.cameraX >> 4
                    && game.lastCamTileY == -GameCanvas.cameraY >> 4);
            assertEquals("first view column at the left edge", 0, game.colMap[game.bufOffsetX]);
            assertEquals("first view row at the top edge", 0, game.rowMap[game.bufOffsetY]);
        }
    }

    @Test
    public void c_attacksAndSpecials() {
        Actor player = GameCanvas.player;
        Phone.press(Phone.FIRE);
        // Accepts the thrust or the step's success text, whichever the poll sees first.
        Phone.waitFor("short thrust", () -> player.action == 3 || GameCanvas.state == 14);
        Phone.nextStep();
        // RIGHT held together with fire gives action 4; three quick fires give action 5.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.pause(200);
        Phone.press(Phone.FIRE);
        assertEquals(4, player.action);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.nextStep();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(5, player.action);
        Phone.nextStep();
        Phone.press(Phone.KEY_1);
        // KEY_1 takes 25 rage (100 to 75) and briefly freezes play in state 51; KEY_3 later takes
        // 50 (75 to 25).
        assertEquals(75, player.rage);
        Phone.waitFor("freeze", () -> GameCanvas.state == 51);
        Phone.waitFor("after the special", () -> player.action == 13);
        Phone.nextStep();
        Phone.press(Phone.KEY_3);
        assertEquals(25, player.rage);
        Phone.waitFor("after the special", () -> player.action == 13);
        Phone.waitFor("success", () -> GameCanvas.state == 14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("tutorial menu", () -> GameCanvas.state == 36);
    }

    @Test
    public void d_tutorialMenuContinuesAndTooLittleRageIsTold() {
        Phone.press(Phone.FIRE);
        assertEquals(11, GameCanvas.state);
        // With only 25 rage left, KEY_3 opens a text box instead and spends nothing.
        Phone.press(Phone.KEY_3);
        assertEquals(14, GameCanvas.state);
        assertTrue(GameCanvas.textLines[0].startsWith("\u6012\u6c14\u4e0d\u8db3"));
        assertEquals(25, GameCanvas.player.rage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void e_pauseMenu() {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(31, GameCanvas.state);
        // The pause menu keeps its cursor, so after the text (107) one DOWN reaches settings (34),
        // and after that one more reaches the item that returns to the main menu.
        Phone.press(Phone.FIRE);
        assertEquals(11, GameCanvas.state);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(107, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(31, GameCanvas.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(34, GameCanvas.state);
        // The music switch turned off here must survive the return to the main menu.
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.saveFlags[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(31, GameCanvas.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> GameCanvas.state == 103);
        assertEquals("music switch saved off", 0, GameCanvas.saveFlags[0]);
    }

    @Test
    public void f_tutorialMenuGoesOnToChapterOne() {
        // This is a fresh tutorial run; DOWN, FIRE on its menu enters chapter 1, then the player
        // is left with 1 hp and the test waits for death (18).
        Phone.playTutorialToMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("chapter 1 dialog", () -> GameCanvas.state == 12);
        assertEquals("/1.s", game.cmdFile);
        assertEquals(40, game.mapCols);
        Phone.skipToPlay();
        GameCanvas.player.hp = 1;
        Phone.waitFor("death in chapter 1", () -> GameCanvas.state == 18);
    }
}
