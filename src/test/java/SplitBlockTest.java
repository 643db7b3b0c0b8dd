/*
 * Plays world 5 by tapping select on every frame where Particle.suppressed and Particle.shaking
 * are both set, and compares that run's score with an idle one. play runs each, entering through
 * Harness.toPlay(5) and ending at finishWorld.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 5 (GameScene2): the thrown block is cut with key 16 while the slow motion lasts. */
public class SplitBlockTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 5");
    }

    /** Presses select on each frame of the slow motion; each press makes one cut. */
    static void cutInSlowMotion() {
        while (!GameScene5.isTimeUp()) {
            if (Particle.suppressed && Particle.shaking) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    static int play(boolean doTheTask) {
        assertTrue(Engine.currentScene instanceof GameScene2);
        Harness.toPlay(5);
        if (doTheTask) {
            cutInSlowMotion();
        }
        return Harness.finishWorld();
    }

    @Test
    public void cuttingInSlowMotionScoresHigherThanIdling() {
        // The idle run needs finishWorld to leave GameScene2 current, since play asserts it on
        // entry.
        int cutting = play(true);
        int idle = play(false);
        assertTrue(cutting + " > " + idle, cutting > idle);
    }
}
