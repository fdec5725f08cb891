/*
 * Plays chapter 1 on from the main menu in one running game, with the tests run in name order and
 * each starting where the last one stopped. The player takes weapon level 2 and burns the
 * barricade in slot 6, then triggers the east tile's dialog and knocks the officer in slot 7 down.
 * Last, the player dies and leaves through the revive menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1 past the barricade (slot 6) to the officer (slot 7), and the player's death.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterOneEastTest {
    /**
     * Kept before any test swaps in a loaded die, so that the real generator can be put back
     * afterwards.
     */
    static final Random realRandom = BaseCanvas.random;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.skipToPlay();
    }

    @Test
    public void a_fireWeaponBurnsTheBarricade() {
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE,
                Phone.RIGHT_SOFT);
        assertEquals(2, ((GameCanvas) Phone.display().getCurrent()).weaponLevel);
        Actor barricade = GameCanvas.actors[6];
        assertEquals(37, barricade.type);
        // Goes down to y 200 first, then along y 163 in two legs to x 378, where facing right and
        // striking reaches the barricade.
        Phone.walkTo(48, 200, false);
        Phone.walkTo(370, 163, true);
        Phone.walkTo(378, 163, true);
        Phone.face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.actors[6] == null || GameCanvas.actors[6].type != 37);
    }

    @Test
    public void b_theEastTileStartsItsScriptAndOfficersAreKnockedDown() {
        // RIGHT is pressed by hand and stays held until the tile's script opens its dialog.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor("tile script dialog", () -> GameCanvas.state == 12);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.skipToPlay();
        Actor officer = GameCanvas.actors[7];
        // Rolls then read 61, 161, 261 and so on, each 61 modulo 100; finally restores the real
        // generator even if the fight times out.
        BaseCanvas.random = Phone.dice(61);
        try {
            Phone.fightUntil("knocked down", officer, () -> officer.action == 10);
        } finally {
            BaseCanvas.random = realRandom;
        }
        assertTrue(officer.damageTaken >= 90);
        assertTrue(officer.hp > 0);
    }

    @Test
    public void c_atNoHpTheDeathLeadsToTheReviveMenuAndBack() {
        Actor player = GameCanvas.player;
        player.hp = 1;
        Phone.waitFor("death", () -> GameCanvas.state == 18);
        assertEquals(12, player.action);
        Phone.waitFor("revive menu", () -> GameCanvas.state == 38);
        assertNotEquals(0, player.actionFrame);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> GameCanvas.state == 103);
    }
}
