/*
 * Plays chapter 1 from the main menu to its end in one running game, with the tests run in name
 * order and each relying on where the last one left the player. The run covers the opening dialog
 * and save, a soldier fight, shaking the tree, the item menu and weapon change, and breaking boxes
 * until the script's box counter ends the chapter. goal reads that counter from the script
 * variables, and effectShown looks for an effect image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1 from the stage list to its end. Actors by slot: 1 tree, 2-4 boxes, 5 soldier,
 * 6 barricade, 7 officer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterOneTest {
    static final Random realRandom = BaseCanvas.random;
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
        game = (GameCanvas) Phone.display().getCurrent();
    }

    /**
     * True when any of the first 20 effect slots holds exactly this image object, compared by
     * identity.
     */
    static boolean effectShown(Image image) {
        for (int i = 0; i < 20; i++) {
            if (GameCanvas.effects[i] != null && GameCanvas.effects[i].image == image) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_chapterLoadsAndItsDialogPages() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("dialog", () -> GameCanvas.state == 12);
        assertNotNull(GameCanvas.headImg);
        assertTrue(GameCanvas.dialogLines.length > 1);
        Phone.pause(400);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.dialogLineIdx);
        Phone.press(Phone.UP);
        assertEquals(0, game.dialogLineIdx);
        Phone.skipToPlay();
        assertEquals(32, game.goalType);
        // Save flag 3 and byte 3 of record 1 both read 3 once the chapter starts; openRecordStore
        // with false throws if the store was never made.
        assertEquals(3, GameCanvas.saveFlags[3]);
        RecordStore store = RecordStore.openRecordStore("SanGuoII_SMS", false);
        assertEquals("weapons obtained stored", 3, store.getRecord(1)[3]);
        store.closeRecordStore();
    }

    @Test
    public void b_enemyHurtsThePlayerAndDiesOfItsHits() {
        Actor player = GameCanvas.player;
        Actor soldier = GameCanvas.actors[5];
        // Waits for the soldier to land a hit first; the player then faces down to strike back.
        Phone.waitFor("soldier's hit", () -> player.hp < player.maxHp);
        Phone.face(Phone.DOWN);
        int y = soldier.posY;
        Phone.attackUntil("soldier hurt", () -> soldier.hp < soldier.maxHp);
        // Either the hit pushed the soldier down the screen or the soldier is already dying.
        assertTrue("pushed", soldier.posY > y || soldier.action == 12);
        Phone.fightUntil("soldier killed", soldier, () -> soldier.action == 12);
        // Ends once slot 5 is emptied or holds another actor object.
        Phone.waitFor("body flown off", () -> GameCanvas.actors[5] != soldier);
    }

    @Test
    public void c_treeShakesAndDropsAnApple() {
        Actor tree = GameCanvas.actors[1];
        Phone.walkTo(100, 112, false);
        Phone.face(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("leaves", () -> effectShown(GameCanvas.leafImg));
        assertTrue(tree.hitCount > 0);
        Phone.attackUntil("apple", () -> effectShown(GameCanvas.aplImg));
        // After the strikes the tree's hp is still full; only its hit count rose.
        assertEquals(tree.maxHp, tree.hp);
    }

    @Test
    public void d_itemMenu() {
        Actor player = GameCanvas.player;
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(37, GameCanvas.state);
        Phone.press(Phone.FIRE);
        assertEquals(39, GameCanvas.state);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(40, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(32, GameCanvas.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(14, GameCanvas.state);
        assertTrue(GameCanvas.textLines[1].startsWith("\u51fb\u7834"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(32, GameCanvas.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(35, GameCanvas.state);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("the fourth weapon is not obtained", 35, GameCanvas.state);
        Image sprite = player.image;
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(32, GameCanvas.state);
        assertEquals(1, game.weaponLevel);
        // Equipping another weapon replaces the player's sprite object, checked by identity.
        assertNotSame(sprite, player.image);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void e_boxesFreezeBreakAndLeavePickups() {
        Actor box = GameCanvas.actors[2];
        Phone.walkTo(106, 158, false);
        Phone.face(Phone.RIGHT);
        // dice(0) makes every roll read 0 modulo 100 while the box is struck until it is stunned.
        BaseCanvas.random = Phone.dice(0);
        Phone.attackUntil("stunned", () -> box.action == 9);
        BaseCanvas.random = realRandom;
        assertEquals("frozen by the second weapon", 1, box.statusEffect);
        // no 5% extra drop beside the box's own pickup
        BaseCanvas.random = Phone.dice(99);
        Phone.attackUntil("box broken", () -> GameCanvas.actors[2] != box);
        Phone.waitFor("box counted", () -> goal("box") == 1);
        BaseCanvas.random = realRandom;
        Actor pickup = null;
        // Scans from slot 1 and keeps the last type-12 actor found.
        for (int i = 1; i < GameCanvas.actors.length; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == 12) {
                pickup = GameCanvas.actors[i];
            }
        }
        assertNotNull("the box leaves a pickup", pickup);
        Actor player = GameCanvas.player;
        player.hp = 10;
        // rage is 0 here; after the walk, the pickup has raised hp from 10 to 60 and rage from 0
        // to 20.
        int rage = player.rage = 0;
        // round the boxes by the row below, then up across the pickup
        Phone.walkTo(pickup.posX + pickup.hitOffX + 6, 200, false);
        Phone.walkTo(pickup.posX + pickup.hitOffX + 6, 150, true);
        assertEquals(60, player.hp);
        assertEquals(rage + 20, player.rage);
    }

    @Test
    public void f_theLastBoxEndsTheChapter() {
        Actor player = GameCanvas.player;
        // Starts at full hp; each box is reached from the row at y 200 and struck from its left.
        player.hp = player.maxHp;
        Phone.walkTo(134, 200, false);
        Phone.walkTo(134, 158, false);
        Phone.face(Phone.RIGHT);
        Phone.attackUntil("second box broken", () -> goal("box") == 2);
        Phone.walkTo(166, 200, false);
        Phone.walkTo(166, 158, false);
        Phone.face(Phone.RIGHT);
        // Breaking the third box makes the state leave play (11); the game then returns to the
        // main menu without further keys.
        Phone.attackUntil("chapter over", () -> GameCanvas.state != 11);
        Phone.waitFor("main menu", () -> GameCanvas.state == 103);
        assertEquals(3, GameCanvas.saveFlags[3]);
        // Fire, down, fire from the main menu opens the tutorial, the same path that
        // Phone.playTutorialToMenu takes.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("tutorial text", () -> GameCanvas.state == 14);
        assertEquals("tutorial has no goal counter", 0, game.goalType);
    }

    /**
     * Returns the value of the first script variable with this name, or -1 when none exists, so a
     * counter that has not been declared never matches a positive goal.
     */
    static int goal(String name) {
        for (int i = 0; i < GameCanvas.scriptVars.size(); i++) {
            ScriptCommand variable = (ScriptCommand) GameCanvas.scriptVars.elementAt(i);
            if (variable.name.equals(name)) {
                return variable.value;
            }
        }
        return -1;
    }
}
