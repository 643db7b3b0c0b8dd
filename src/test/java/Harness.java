import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM under MicroEmulator's headless device and drives its frames. */
final class Harness {
    private Harness() {
    }

    static synchronized void start() throws InterruptedException {
        if (Engine.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GameTST2P20100827120541875"});
        }
        for (int i = 0; i < 200 && Engine.frameClock == 0; i++) {
            Thread.sleep(25);
        }
    }

    /** Stops the loop thread's frames so that the test runs them itself. */
    static void takeOver() throws InterruptedException {
        Engine.setPaused(true);
        Thread.sleep(2 * Engine.FRAME_MS);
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

    static final int SELECT = Canvas.KEY_NUM5;
}
