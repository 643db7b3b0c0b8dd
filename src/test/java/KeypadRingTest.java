/*
 * Drives world 12 by reading GameLevel's private slots table through reflection and tapping the
 * keypad key of any ring small enough. The test then checks that a run that strikes outscores one
 * that idles. Each run enters play through Harness.toPlay, and the score compared is the one
 * Harness.finishWorld returns.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 12 (GameLevel): each ring is struck with its keypad key once it has shrunk to the best window. */
public class KeypadRingTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 12");
    }

    /** Keys 1..9 strike the cells 0..8 of the 3x3 grid. */
    static final int[] CELL_KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};

    static void strikeRings() throws Exception {
        GameScene5 scene = Engine.currentScene;
        java.lang.reflect.Field f = GameLevel.class.getDeclaredField("slots");
        f.setAccessible(true);
        // Each pass issues exactly one tap or one frame call, until the world's time is up.
        while (!GameScene5.isTimeUp()) {
            int key = 0;
            // a waiting ring (state 0) whose radius is 35 or less
            for (int[] slot : (int[][]) f.get(scene)) {
                // Slot columns as used here: 0 is -1 for an empty slot, 1 is the state, 2 the
                // radius and 6 the grid cell. If several rings qualify, the last one in the table
                // sets the key for this pass.
                if (slot[0] != -1 && slot[1] == 0 && slot[2] <= 35) {
                    key = CELL_KEYS[slot[6]];
                }
            }
            if (key != 0) {
                Harness.tap(key);
            } else {
                Harness.frame();
            }
        }
    }

    static int play(boolean doTheTask) throws Exception {
        assertTrue(Engine.currentScene instanceof GameLevel);
        Harness.toPlay(14);
        if (doTheTask) {
            strikeRings();
        }
        return Harness.finishWorld();
    }

    @Test
    public void strikingTheRingsScoresHigherThanIdling() throws Exception {
        // The striking run goes first. play asserts GameLevel again on entry, so the idle run
        // needs finishWorld to have returned to that scene.
        int striking = play(true);
        int idle = play(false);
        assertTrue(striking + " > " + idle, striking > idle);
    }
}
