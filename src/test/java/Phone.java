import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as a user does, through AppShell in MicroEmulator's headless mode, and presses
 * its keys. Key codes are those the emulator gives a full-screen canvas.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_3 = 51;

    /** Starts the MIDlet and waits for the main menu (state 103), pressing fire on the title. */
    static void startToMainMenu() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppShell"});
        waitFor("title", () -> GameCanvas.state == 102 || GameCanvas.state == 103);
        waitFor("main menu", () -> GameCanvas.state == 103);
    }

    /** From the main menu, plays the tutorial through every step up to its menu (state 36). */
    static void playTutorialToMenu() {
        press(FIRE, DOWN, FIRE);
        waitFor("first text", () -> GameCanvas.state == 14);
        press(RIGHT_SOFT);
        hold(RIGHT, 600);
        nextStep();
        press(FIRE);
        nextStep();
        display().keyPressed(RIGHT);
        pause(200);
        press(FIRE);
        display().keyReleased(RIGHT);
        nextStep();
        press(FIRE, FIRE, FIRE);
        nextStep();
        press(KEY_1);
        nextStep();
        press(KEY_3);
        waitFor("success", () -> GameCanvas.state == 14);
        press(RIGHT_SOFT);
        waitFor("tutorial menu", () -> GameCanvas.state == 36);
    }

    /** Closes the success text of a tutorial step and the text of the next one. */
    static void nextStep() {
        waitFor("success", () -> GameCanvas.state == 14 && GameCanvas.textLines[0].equals("\u64cd\u4f5c\u6210\u529f\uff01"));
        press(RIGHT_SOFT);
        waitFor("next step", () -> GameCanvas.state == 14);
        press(RIGHT_SOFT);
        waitFor("play", () -> GameCanvas.state == 11);
    }

    /** Walks the player's hit box to x, then to y (or y first), holding the direction keys. */
    static void walkTo(int x, int y, boolean horizontalFirst) {
        for (int leg = 0; leg < 2; leg++) {
            boolean horizontal = (leg == 0) == horizontalFirst;
            Actor player = GameCanvas.player;
            int key = horizontal ? (player.posX + player.hitOffX < x ? RIGHT : LEFT) : (player.posY + player.hitOffY < y ? DOWN : UP);
            Condition there = () -> horizontal ? Math.abs(player.posX + player.hitOffX - x) <= player.speed
                    : Math.abs(player.posY + player.hitOffY - y) <= player.speed;
            if (there.holds()) {
                continue;
            }
            keyDown(key);
            waitFor("walk to " + x + "," + y, there);
            display().keyReleased(key);
            pause(100);
        }
    }

    /** Turns the player, by a direction key held against what blocks it, or a tap. */
    static void face(int key) {
        int direction = key == DOWN ? 1 : key == LEFT ? 2 : key == UP ? 3 : 4;
        keyDown(key);
        waitFor("turned", () -> GameCanvas.player.direction == direction);
        display().keyReleased(key);
        pause(150);
    }

    /** Presses fire until the condition holds. */
    static void attackUntil(String what, Condition condition) {
        fightUntil(what, null, condition);
    }

    /**
     * Closes in on the enemy, if any, faces it and strikes, until the condition holds. The
     * condition is watched while each strike lands, so a short state such as a knockdown is seen.
     */
    static void fightUntil(String what, Actor enemy, Condition condition) {
        Actor player = GameCanvas.player;
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out attacking until " + what);
            }
            if (enemy != null) {
                int dx = enemy.posX + enemy.hitOffX - player.posX - player.hitOffX;
                int dy = enemy.posY + enemy.hitOffY - player.posY - player.hitOffY;
                int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
                if (Math.abs(dx) > 24 || Math.abs(dy) > 14) {
                    hold(key, 80);
                } else {
                    face(key);
                }
            }
            keyDown(FIRE);
            display().keyReleased(FIRE);
            long strikeEnd = System.currentTimeMillis() + 250;
            while (!condition.holds() && System.currentTimeMillis() < strikeEnd) {
                pause(10);
            }
        }
    }

    /** Presses fire through the dialog pages and the right soft key through text boxes until play. */
    static void skipToPlay() {
        waitFor("play", () -> {
            if (GameCanvas.state == 12) {
                press(FIRE);
            } else if (GameCanvas.state == 14) {
                press(RIGHT_SOFT);
            }
            return GameCanvas.state == 11 && GameCanvas.mode == 5;
        });
    }

    /**
     * A die whose rolls all end in roll modulo 100, so the game's percent chances come out one way,
     * while the tiles picked modulo the map size still vary.
     */
    static java.util.Random dice(final int roll) {
        return new java.util.Random() {
            int throwCount;

            public int nextInt() {
                return roll + 100 * throwCount++;
            }
        };
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses a key and waits until the game thread has handled it. The press reaches the canvas
     * through the emulator's event queue, so a call queued behind it marks its delivery. The game
     * takes the press at the start of a frame, and the frame count moves on once it is handled. A
     * release that came before the game handled the press would leave a direction held.
     */
    static void keyDown(int keyCode) {
        display().keyPressed(keyCode);
        final boolean[] delivered = {false};
        Display.getDisplay(AppShell.browser).callSerially(() -> delivered[0] = true);
        waitFor("key delivered", () -> delivered[0]);
        waitFor("key taken", () -> !GameCanvas.keyPending);
        long frame = AppShell.canvas.totalTicks;
        waitFor("key handled", () -> AppShell.canvas.totalTicks != frame);
    }

    /** Presses and releases a key, waiting until the game thread has handled it. */
    static void press(int keyCode) {
        keyDown(keyCode);
        display().keyReleased(keyCode);
        pause(100);
    }

    /** Presses keys one after another. */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, int millis) {
        keyDown(keyCode);
        pause(millis);
        display().keyReleased(keyCode);
        pause(100);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            pause(20);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
