/*
 * Plays world 19 twice and requires the active run to score higher than the idle one.
 * pushAndStrike holds select for the whole round, scans the scene's items table by reflection each
 * step, and taps the lane key of a waiting item. The idle run only waits for the time-out and
 * checks that misses were counted.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 19 (GameScreen): strike the red items in their lanes, let the others land, hold 5 to push. */
public class GameScreenTest {
    /**
     * Indexed by the lane number that an item carries in column 11.
     */
    private static final int[] LANE_KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3};

    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 19");
    }


    /** Holds 5 the whole round and strikes each waiting item 8 or 9 with its lane key. */
    static void pushAndStrike() throws ReflectiveOperationException {
        GameScene5 scene = Engine.currentScene;
        Engine.canvas.keyPressed(Harness.SELECT);
        // The loop is bounded at 1000 steps so that a round that never launches ends the loop.
        for (int i = 0; i < 1000 && !GameScene5.isLaunched(); i++) {
            int lane = -1;
            for (int[] item : Harness.table(scene, "items")) {
                // An item qualifies when column 6 is nonzero, column 7 is zero and column 9 is 8
                // or more. When several qualify, the last one in the table decides the lane.
                if (item[6] != 0 && item[7] == 0 && item[9] >= 8) {
                    lane = item[11];
                }
            }
            if (lane >= 0) {
                Harness.tap(LANE_KEYS[lane]);
            } else {
                Harness.frame();
            }
        }
        Engine.canvas.keyReleased(Harness.SELECT);
    }

    @Test
    public void pushingAndStrikingScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof GameScreen);
        Harness.toPlay(22);
        pushAndStrike();
        // At least one strike must have counted before the score is taken.
        assertTrue(Harness.field(Engine.currentScene, "escapeCount") > 0);
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof GameScreen);
        Harness.toPlay(22);
        // Items 8 and 9 left to land are misses.
        assertTrue(Harness.until(GameScene5::isTimedOut, 2000));
        assertTrue(Harness.field(Engine.currentScene, "missCount") > 0);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
