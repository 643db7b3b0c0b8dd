/*
 * Plays world 9 in real time, holding 6 or 4 each frame so the scene's swingPos stays near 275. It
 * then plays again without steering and checks the steered score is higher. Each frame presses or
 * releases both keys from the current position and then sleeps one frame length, so the
 * timer-driven throws keep their pace against the frames.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * World 9 (SwingingHookScene): the thrower launches every 700 ms of real time, so the frames run at
 * the game's pace; holding 4 or 6 keeps the marker where the throws land on the bar.
 */
public class SwingingHookTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 9");
    }

    /**
     * Sends a press or a release every call, so a key that is already up still gets a release each
     * frame.
     */
    static void hold(int keyCode, boolean down) {
        if (down) {
            Engine.canvas.keyPressed(keyCode);
        } else {
            Engine.canvas.keyReleased(keyCode);
        }
    }

    /** Plays at 66 ms a frame until time is up, steering the marker toward 275 when steer is set. */
    static void playInTime(boolean steer) throws InterruptedException {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            int swing = Harness.field(scene, "swingPos");
            // Positions 272..278 press neither key, which keeps the marker from shaking around
            // 275.
            hold(Canvas.KEY_NUM6, steer && swing < 272);
            hold(Canvas.KEY_NUM4, steer && swing > 278);
            Harness.frame();
            Thread.sleep(Engine.FRAME_MS);
        }
        // Both keys are released once time is up, so no key stays down into the next play.
        hold(Canvas.KEY_NUM6, false);
        hold(Canvas.KEY_NUM4, false);
    }

    static int play(boolean doTheTask) throws InterruptedException {
        assertTrue(Engine.currentScene instanceof SwingingHookScene);
        Harness.toPlay(9);
        playInTime(doTheTask);
        return Harness.finishWorld();
    }

    @Test
    public void keepingTheSwingInTheGateScoresHigherThanIdling() throws Exception {
        // Steered play comes first. play asserts SwingingHookScene again for the idle run, so
        // finishWorld must have led back to it.
        int steering = play(true);
        int idle = play(false);
        assertTrue(steering + " > " + idle, steering > idle);
    }
}
