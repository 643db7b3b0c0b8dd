/*
 * Plays world 13 through its two sub-levels, then replays it idle and compares the scores. In
 * ThrowScene it presses once per waiting item. After confirming the rank, the ArrowAimScreen loop
 * fires while the aim angle is in a window and shoots while the bar is near its middle. The idle
 * run still has to pass the rank screen to reach the end.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * World 13: ThrowScene (one press per item shown) and then ArrowAimScreen (fire with the aim on
 * the board, then hit the swing bar in its middle).
 */
public class ThrowAndAimTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 13");
    }

    /** One select press per item while items wait to be thrown. */
    private static void throwEachItem() {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            // Throws only while phase is 2 and items remain. Otherwise it advances a frame, so it
            // never sends two presses in one frame.
            if (Harness.field(scene, "phase") == 2 && Harness.field(scene, "itemCount") > 0) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    /** Fires when the aim is on the board, then shoots when the swing bar is in its middle. */
    private static void aimAndHit() {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            int stage = Harness.field(scene, "stage3");
            int angle = Harness.field(scene, "angle1");
            int bar = Harness.field(scene, "barPosition");
            // Stage 0 fires with phase12 at 1 and an angle of 104..120. Stage 2 shoots with a bar
            // of 34..46. Every other case only advances a frame.
            if (stage == 0 && Harness.field(scene, "phase12") == 1 && angle >= 104 && angle <= 120
                    || stage == 2 && bar >= 34 && bar <= 46) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    /** Plays the first sub-level to its rank and confirms it: the second one starts. */
    private static void toSecondSubLevel() {
        // Waits up to 2000 of Harness.until's steps for the rank, then select confirms it and must
        // open ArrowAimScreen.
        assertTrue(Harness.until(GameScene5::isTimedOut, 2000));
        Harness.tap(Harness.SELECT);
        assertTrue(Engine.currentScene instanceof ArrowAimScreen);
        Harness.toPlay(16);
    }

    @Test
    public void throwingAndAimingScoreHigherThanIdling() {
        assertTrue(Engine.currentScene instanceof ThrowScene);
        Harness.toPlay(15);
        throwEachItem();
        // The round count is read before leaving ThrowScene, while it still covers only the
        // throws.
        int rounds = Engine.roundsDone();
        toSecondSubLevel();
        aimAndHit();
        int hits = Harness.field(Engine.currentScene, "hitCount");
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof ThrowScene);
        Harness.toPlay(15);
        toSecondSubLevel();
        int idle = Harness.finishWorld();
        // Both counts must be positive, so each sub-level's input did something and not only the
        // total score.
        assertTrue(rounds + " rounds, " + hits + " hits: " + playing + " > " + idle, rounds > 0 && hits > 0 && playing > idle);
    }
}
