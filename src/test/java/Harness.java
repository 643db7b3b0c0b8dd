import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM under MicroEmulator's headless device and drives its frames. */
final class Harness {
    static final int SELECT = Canvas.KEY_NUM5;

    private Harness() {
    }

    /** Starts the game (first launch: the tutorial) and takes its frames over from the loop thread. */
    static synchronized void start() throws InterruptedException {
        if (Engine.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameTST2P20100827120541875"});
        }
        for (int i = 0; i < 200 && Engine.state == 0; i++) {
            Thread.sleep(25);
        }
        Engine.setPaused(true);
        Thread.sleep(3 * Engine.FRAME_MS);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Engine.frame();
        }
    }

    /** A key pressed and released on the canvas between two frames. */
    static void tap(int keyCode) {
        Engine.canvas.keyPressed(keyCode);
        Engine.canvas.keyReleased(keyCode);
        Engine.frame();
    }

    /** Frames until the condition holds, at most n. */
    static boolean until(java.util.function.BooleanSupplier condition, int n) {
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            Engine.frame();
        }
        return condition.getAsBoolean();
    }

    /** Leaves the tutorial and enters the restaurant level that the progress reaches, as on a new start. */
    static void enterLevel(int chapter, int level) {
        GameScene5.musicOn = false;
        boolean before = true;
        for (int i = 0; i < Engine.CHAPTER_ORDER.length; i++) {
            int ch = Engine.CHAPTER_ORDER[i];
            ChefLevelScreen.levelStars[ch] = ch == chapter ? level : before ? 3 : -1;
            before &= ch != chapter;
        }
        Engine.hub.isDone();
        Engine.prepareRetry();
        Engine.resetStage();
        Engine.enterHub();
        tap(SELECT);
    }
}
