/*
 * Drives the game in MicroEmulator's headless host as a player would. start boots GameMidlet and
 * finds its GameCanvas; press and holdUntil send key events straight to that canvas; waitFor polls
 * conditions on its state. save writes a record in the layout GameCanvas reads, so play can reach
 * any level through the menu's Load. Tests read private fields through get, getInt and getBoolean,
 * and find sprites in the canvas's live array. start must set the canvas field before any other
 * helper runs.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMidlet in MicroEmulator's headless host and drives it with keys, as a player would.
 * Each test class runs in a JVM of its own (Surefire reuseForks=false).
 */
final class Game {
    /**
     * Negative codes for the arrows, fire and the two soft keys; digit keys are sent as their
     * character codes, as ComboTest does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static GameCanvas canvas;

    static GameCanvas start() {
        Headless.main(new String[]{"--appclassloader", "system", "unnamed.GameMidlet"});
        // current is null until a MIDlet is current, so this wait covers the whole boot.
        waitFor("the GameCanvas on screen", 20000, () -> current() instanceof GameCanvas);
        canvas = (GameCanvas) current();
        return canvas;
    }

    /** Starts the game and waits for the main menu. */
    static GameCanvas toMenu() {
        start();
        waitMode(46, 20000);
        return canvas;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object current() {
        MIDlet midlet = midlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Holds a key for three 50 ms frames, then releases it and lets a frame pass. */
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(150);
        canvas.keyReleased(key);
        sleep(60);
    }

    /** Holds a key until the condition holds, then releases it. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        canvas.keyPressed(key);
        // finally releases the key even when the wait fails, so a timeout never leaves it held.
        try {
            waitFor(what, 15000, condition);
        } finally {
            canvas.keyReleased(key);
        }
        sleep(60);
    }

    static void waitMode(int mode, long ms) {
        waitFor("mode " + mode + " (now " + canvas.mode + ")", ms, () -> canvas.mode == mode);
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline, so one that holds late still passes; on
        // timeout, fail throws an AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the canvas (or of another object), private ones included. */
    static Object get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        // Throws a ClassCastException unless the field holds an int.
        return ((Integer) get(canvas, name)).intValue();
    }

    static boolean getBoolean(String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    /** The live sprites of the level, in slot order. */
    static Sprite[] sprites() {
        // Returns the canvas's own array reference, so later reads see slots freed and refilled.
        return (Sprite[]) get(canvas, "sprites");
    }

    static Sprite sprite(int kind) {
        Sprite[] sprites = sprites();
        for (int i = 0; i < sprites.length; ++i) {
            // Returns the first match in slot order, or null when there is none.
            if (sprites[i] != null && sprites[i].kind == kind) {
                return sprites[i];
            }
        }
        return null;
    }

    /** The live enemy (kinds 1 to 7) nearest to the hero. */
    static Sprite nearest() {
        Sprite[] sprites = sprites();
        Sprite best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < sprites.length; ++i) {
            Sprite s = sprites[i];
            // Skips the story character, items and sprites dying or done; the distance is |dx| +
            // |dy|, and ties keep the earlier slot.
            if (s != null && s.kind < 8 && s.state < 14) {
                int distance = Math.abs(s.x - canvas.heroX) + Math.abs(s.y - canvas.heroY);
                if (distance < bestDistance) {
                    best = s;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Walks at the sprite and, once it is within reach ahead, presses the key (fire, or a skill
     * key) until the sprite is dying.
     */
    static void fight(Sprite s, int key) {
        waitFor("the sprite at " + s.x + "," + s.y + " to be defeated", 40000, () -> {
            // Acts only while the hero is idle in play, so presses never land mid-attack or
            // mid-dialog; each press sleeps 210 ms, which slows the poll.
            if (s.state < 14 && canvas.inGame && canvas.playerState == 0) {
                int dx = s.x - canvas.heroX;
                int dy = s.y - canvas.heroY;
                // Side by side when the rows overlap, else line up in one column first.
                boolean across = Math.abs(dy) < 32 || Math.abs(dx) >= 16;
                press(across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
                // dx 40 and dy 10 step right without attacking; dx 20 and dy 10 step right and
                // attack; dx 0 and dy 60 step down only.
                if (across ? Math.abs(dy) < 32 && Math.abs(dx) < 32 : Math.abs(dy) < 48) {
                    press(key);
                }
            }
            return s.state >= 14;
        });
    }

    static void defeat(Sprite s) {
        fight(s, FIRE);
        // GameCanvas frees the slot once it has applied the drop and the score.
        waitFor("the defeated sprite to be counted", 5000, () -> Arrays.asList(sprites()).indexOf(s) < 0);
    }

    /** Reads the current dialog to its end, one key a typed page; returns the pages. */
    static int readDialog() {
        waitFor("a dialog", 15000, () -> !canvas.inGame);
        int pages = 0;
        while (!canvas.inGame) {
            // dialogActive turns false once the page has finished typing, and only then does Fire
            // turn it.
            waitFor("a typed page", 15000, () -> canvas.inGame || !getBoolean("dialogActive"));
            if (!canvas.inGame) {
                press(FIRE);
                ++pages;
            }
        }
        return pages;
    }

    /** The save record as GameCanvas wrote it. */
    static byte[] record() {
        try {
            // With false, the store must already exist, or openRecordStore throws.
            RecordStore store = RecordStore.openRecordStore("dbname", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the save record of an earlier game in GameCanvas's layout: the defaults of a new
     * game, on the given level with levelCount, heroHp and score.
     */
    static void save(int level, int levelCount, int heroHp, int score) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Per level: its default entranceOpen, then two trues.
            for (int i = 0; i < 8; ++i) {
                out.writeBoolean(GameData.defaultEntranceOpen[i]);
                out.writeBoolean(true);
                out.writeBoolean(true);
            }
            // 22 falses, as many as there are dialog scripts, then four more.
            for (int i = 0; i < 22 + 4; ++i) {
                out.writeBoolean(false);
            }
            // Then the ints levelCount, heroHp, score, 0, level and 0, followed by a final false.
            out.writeInt(levelCount);
            out.writeInt(heroHp);
            out.writeInt(score);
            out.writeInt(0);
            out.writeInt(level);
            out.writeInt(0);
            out.writeBoolean(false);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("dbname", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu, Load (entry 1) and wait for play. */
    static void load() {
        // Right moves the menu cursor from entry 0 to Load.
        press(RIGHT);
        press(FIRE);
        waitMode(34, 20000);
        // The first frame of play also starts the music, which may take a while.
        sleep(300);
    }

    /** In play, opens the in-game menu (F1) and selects the entry. */
    static void inGameMenu(int entry) {
        press(SOFT1);
        // Mode 47 is the in-game menu; the entry is counted in Down presses from the top.
        waitMode(47, 3000);
        for (int i = 0; i < entry; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Saves a record, starts the game and loads the record from the main menu. */
    static GameCanvas play(int level, int levelCount, int heroHp, int score) {
        toMenu();
        save(level, levelCount, heroHp, score);
        load();
        return canvas;
    }
}
