/*
 * Tests the purchase flow in one running game: each buy presses a key, sees the game pause in
 * state 53 behind a confirmation form, answers it, and waits for the canvas to return. While the
 * emulator's SMS connection is set unpaid, the tests check that nothing changes. In name order,
 * the tests unlock and play chapter 2, buy hp and rage, revive, and end the chapter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SMS purchases (the carrier stand-in refuses unless the test sets it paid) and chapter 2 to its
 * ending screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTwoTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
        game = (GameCanvas) Phone.display().getCurrent();
    }

    /** Takes a purchase key, answers the confirmation screen and waits for the game screen. */
    static void buy(int key, Command answer, boolean paid) {
        // The key goes straight to the display; the release is sent only once the form is showing.
        Phone.display().keyPressed(key);
        Phone.waitFor("confirmation", () -> Phone.display().getCurrent() instanceof Form);
        assertEquals("the game pauses", 53, GameCanvas.state);
        Phone.display().keyReleased(key);
        Phone.display().commandAction(answer, Phone.display().getCurrent());
        // Only a paid purchase is awaited through an Alert; either way, the wait ends when the
        // canvas is current again with no key pending.
        if (paid) {
            Phone.waitFor("done", () -> Phone.display().getCurrent() instanceof Alert);
        }
        Phone.waitFor("game screen", () -> Phone.display().getCurrent() == game && !GameCanvas.keyPending);
    }

    @Test
    public void a_unpaidChapterStaysLockedAndBackReturns() {
        // Fire, fire, down, fire from the main menu reaches state 110, where the purchase key is
        // pressed.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(110, GameCanvas.state);
        buy(Phone.FIRE, ConfirmDialog.yes, false);
        // Unpaid, the game stays paused in 53 until right soft goes back to the stage list (106),
        // with chapter 2 still locked.
        assertEquals(53, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(106, GameCanvas.state);
        assertEquals(0, GameCanvas.stageUnlocks[1]);
        // Choosing the locked chapter keeps the list at 106 instead of starting it.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(106, GameCanvas.state);
        Phone.press(Phone.FIRE);
        // Declining the confirmation also leaves the chapter locked.
        buy(Phone.FIRE, ConfirmDialog.no, false);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(106, GameCanvas.state);
        assertEquals(0, GameCanvas.stageUnlocks[1]);
    }

    @Test
    public void b_paidChapterUnlocksStaysUnlockedAndLoads() throws Exception {
        // From here on, purchases succeed, and byte 1 of record 2 stores the unlock.
        org.microemu.cldc.sms.Connection.setPaid(true);
        Phone.press(Phone.FIRE);
        buy(Phone.FIRE, ConfirmDialog.yes, true);
        assertEquals(1, GameCanvas.stageUnlocks[1]);
        RecordStore store = RecordStore.openRecordStore("SanGuoII_SMS", false);
        assertEquals(1, store.getRecord(2)[1]);
        store.closeRecordStore();
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.waitFor("chapter 2 dialog", () -> GameCanvas.state == 12);
        assertEquals("/2.s", game.cmdFile);
        Phone.skipToPlay();
        assertEquals(42, game.goalType);
    }

    @Test
    public void c_shopSellsFullHpAndRageOnlyWhenPaid() {
        Actor player = GameCanvas.player;
        // Unpaid, the full-hp purchase leaves hp at 10 and right soft returns to state 37; paid,
        // the same purchase fills hp, and a second one after right soft and one DOWN fills rage.
        org.microemu.cldc.sms.Connection.setPaid(false);
        player.hp = 10;
        player.rage = 0;
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN);
        buy(Phone.FIRE, ConfirmDialog.yes, false);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(37, GameCanvas.state);
        assertEquals(10, player.hp);
        org.microemu.cldc.sms.Connection.setPaid(true);
        buy(Phone.FIRE, ConfirmDialog.yes, true);
        assertEquals(player.maxHp, player.hp);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
        buy(Phone.FIRE, ConfirmDialog.yes, true);
        assertEquals(player.maxRage, player.rage);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void d_reviveOnlyWhenPaid() {
        Actor player = GameCanvas.player;
        Actor soldier = GameCanvas.actors[4];
        player.hp = 1;
        // Each poll steps the player toward the soldier, horizontally while they are more than 24
        // px apart in x and otherwise vertically, until the blow on 1 hp ends play.
        Phone.waitFor("the soldier's blow", () -> {
            int dx = soldier.posX - player.posX;
            int dy = soldier.posY - player.posY;
            Phone.hold(Math.abs(dx) > 24 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP), 80);
            return GameCanvas.state != 11;
        });
        Phone.waitFor("revive menu", () -> GameCanvas.state == 38);
        org.microemu.cldc.sms.Connection.setPaid(false);
        // Unpaid, right soft leaves the revive menu open; paid, play resumes with healAmount set
        // to maxHp and movable at 1.
        buy(Phone.FIRE, ConfirmDialog.yes, false);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(38, GameCanvas.state);
        org.microemu.cldc.sms.Connection.setPaid(true);
        buy(Phone.FIRE, ConfirmDialog.yes, true);
        assertEquals(11, GameCanvas.state);
        assertEquals(player.maxHp, player.healAmount);
        assertEquals(1, player.movable);
    }

    @Test
    public void e_flagsEndTheChapterInTheEndingScreen() {
        Actor soldier = GameCanvas.actors[4];
        Phone.fightUntil("soldier killed", soldier, () -> soldier.action == 12);
        // along the row of the flags, whose hit boxes span y 96 to 102
        Phone.walkTo(100, 96, false);
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("ending", () -> GameCanvas.state == 17);
        Phone.display().keyReleased(Phone.RIGHT);
        MenuWidget story = game.messageBox;
        // The ending text scrolls without a key press before fire closes it, and the chapter 2
        // unlock survives the ending.
        Phone.waitFor("scrolls", () -> story.top > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> GameCanvas.state == 103);
        assertTrue(GameCanvas.stageUnlocks[1] == 1);
    }
}
