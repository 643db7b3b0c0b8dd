/*
 * Plays world 20 by tapping select only when the current target is close enough to y 125. It
 * checks that all six shots hit and that the score beats an idle run. The idle run needs an extra
 * wait before finishWorld.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 20 (ShooterScreen2): fire each shot while the bouncing target is at the centre line. */
public class ShooterScreen2Test {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 20");
    }


    /** Taps 5 when the target is within the hit window of y 125, less one frame's move. */
    static void shootAtTheCentre() throws ReflectiveOperationException {
        GameScene5 scene = Engine.currentScene;
        for (int i = 0; i < 1000 && !GameScene5.isLaunched(); i++) {
            int[] target = Harness.table(scene, "slots")[Harness.field(scene, "currentSlot")];
            // Target columns 1 and 3 are fixed-point with 10 fraction bits, and adding a frame's
            // move makes the test stricter. Example: y 128 and move 2 give 3 + 2 = 5, which fires
            // under a hitWindow of 6.
            int distance = Math.abs((target[1] >> 10) - 125) + (target[3] >> 10);
            // Shots are only tried while state8 is 2.
            if (Harness.field(scene, "state8") == 2 && distance <= Harness.field(scene, "hitWindow")) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void shootingAtTheCentreScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof ShooterScreen2);
        Harness.toPlay(23);
        shootAtTheCentre();
        assertEquals(6, Harness.field(Engine.currentScene, "hitCount"));
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof ShooterScreen2);
        Harness.toPlay(23);
        // Idle, the waiting shot reads the first select after time-up; the result comes with the bonus, 2 s on.
        assertTrue(Harness.until(GameScene5::isTimedOut, 2000));
        // 2100 ms gives the 2 s bonus delay a 100 ms margin.
        Thread.sleep(2100);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
