/*
 * Shared test driver. start boots the MIDlet once per JVM under the headless device, passing
 * properties through a temporary JAD. It then waits for the engine to leave state 0 and pauses the
 * loop thread, so tests step frames themselves, each painted onto an offscreen 240x320 image. tap,
 * hold and until feed keys through the canvas and advance frames; value, field and table read
 * private fields by reflection. enterLevel and toPlay move from the tutorial into a level and up
 * to a mini-game's play, and finishWorld plays the result screen through and returns the score.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM under MicroEmulator's headless device and drives its frames. */
final class Harness {
    static final int SELECT = Canvas.KEY_NUM5;

    private Harness() {
    }

    private static Graphics screen;

    /**
     * Starts the game (first launch: the tutorial) and takes its frames over from the loop thread.
     * Properties such as "Play-World: 6" reach the MIDlet through a JAD, as on a phone.
     */
    static synchronized void start(String... properties) throws InterruptedException, IOException {
        // Only the first call in a JVM boots the MIDlet, so the properties given to later calls
        // are never written.
        if (Engine.canvas == null) {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            try (FileWriter out = new FileWriter(jad)) {
                out.write("MIDlet-1: Game,,GameTST2P20100827120541875\nMIDlet-Name: Game\n");
                for (String property : properties) {
                    out.write(property + "\n");
                }
            }
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "--propertiesjad", jad.getAbsolutePath(),
                    "GameTST2P20100827120541875"});
        }
        // Waits up to 200 × 25 ms, about 5 seconds, for the engine to leave state 0.
        for (int i = 0; i < 200 && Engine.state == 0; i++) {
            Thread.sleep(25);
        }
        Engine.setPaused(true);
        // Gives the loop thread three frame times after the pause is set.
        Thread.sleep(3 * Engine.FRAME_MS);
        screen = Image.createImage(240, 320).getGraphics();
    }

    /** One frame, painted as the canvas would be (scenes move some things while they paint). */
    static void frame() {
        Engine.frame();
        Engine.paintScreen(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed and released on the canvas between two frames. */
    static void tap(int keyCode) {
        Engine.canvas.keyPressed(keyCode);
        Engine.canvas.keyReleased(keyCode);
        frame();
    }

    /** Frames until the condition holds, at most n. */
    static boolean until(java.util.function.BooleanSupplier condition, int n) {
        // The condition is tested before each frame, so n = 0 only reports its current value.
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            frame();
        }
        return condition.getAsBoolean();
    }

    /** Leaves the tutorial and enters the restaurant level that the progress reaches, as on a new start. */
    static void enterLevel(int chapter, int level) {
        synchronized (Engine.class) {
            enterHub(chapter, level);
        }
        tap(SELECT);
    }

    private static void enterHub(int chapter, int level) {
        GameScene5.tutorialOn = false;
        boolean before = true;
        for (int i = 0; i < Engine.CHAPTER_ORDER.length; i++) {
            int ch = Engine.CHAPTER_ORDER[i];
            // With an order {a, b, c}, chapter b and level 1, a gets 3, b gets 1 and c gets -1.
            ChefLevelScreen.levelStars[ch] = ch == chapter ? level : before ? 3 : -1;
            // before stays true until the chosen chapter is passed; if it is absent from the
            // order, every chapter gets 3.
            before &= ch != chapter;
        }
        Engine.hub.dispose();
        Engine.prepareRetry();
        Engine.resetStage();
        Engine.enterHub();
    }

    /** Runs a mini-game's intro, its instruction pages (turned with select) and its countdown, up to play. */
    static void toPlay(int levelKind) {
        // Runs up to 30 rounds of ten frames and a select tap until levelProgress for this kind
        // turns nonzero, then allows 200 frames for isFinished.
        for (int i = 0; i < 30 && Engine.levelProgress[levelKind] == 0; i++) {
            frames(10);
            tap(SELECT);
        }
        assertTrue(until(GameScene5::isFinished, 200));
    }

    /** A private field of a scene (or, given a class, a static one), read to watch the play. */
    static Object value(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A static field is read with a null owner.
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of raising a checked exception.
            throw new AssertionError(e);
        }
    }

    static int field(Object owner, String name) {
        // Unboxing fails with a ClassCastException if the field does not hold an Integer.
        return (Integer) value(owner, name);
    }

    static int[][] table(Object owner, String name) {
        return (int[][]) value(owner, name);
    }

    private static int held;

    /** Holds this key alone (0: none). */
    static void hold(int key) {
        // Pressing the same key again does nothing; any other key first releases the one held, so
        // at most one key is down through hold.
        if (key != held) {
            if (held != 0) {
                Engine.canvas.keyReleased(held);
            }
            if (key != 0) {
                Engine.canvas.keyPressed(key);
            }
            held = key;
        }
    }

    /** After play: confirms the rank and plays the result screen through; returns the world's score. */
    static int finishWorld() {
        // Allows up to 2000 frames for the round to time out; the tap then confirms the rank, and
        // state 106 must follow within five frames.
        assertTrue(until(() -> GameScene5.isTimedOut(), 2000));
        tap(SELECT);
        assertTrue(until(() -> Engine.state == 106, 5));
        // The score is read before the result screen is played through.
        int score = GameScene5.worldScore;
        // Up to 20 rounds of ten frames and a select tap, after which the result screen must have
        // been left.
        for (int i = 0; i < 20 && Engine.state == 106; i++) {
            frames(10);
            tap(SELECT);
        }
        assertTrue(Engine.state != 106);
        return score;
    }

    static void assertTrue(boolean condition) {
        org.junit.Assert.assertTrue(condition);
    }
}
