/*
 * Plays world 15 by polling the scene's private state each frame. The notes table picks a lane
 * key, and the cursorState, countdown, holding and waitTimer fields pick the climb and throw keys.
 * A playing run and an idle run both start through Harness.toPlay(18) and end with finishWorld,
 * and the playing score must be higher.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 15: rings close in on four lanes, then a timed climb, then a throw and a catch. */
public class LanesTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 15");
    }

    /**
     * Reads a private boolean by reflection. getDeclaredField looks only at the owner's own class,
     * so a field declared in a superclass throws NoSuchFieldException.
     */
    static boolean flag(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(owner);
    }

    /** The key of each lane: 0 up, 2 left, 3 right, 4 down. */
    private static final int[] LANE_KEYS = {Canvas.KEY_NUM2, 0, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};

    /** Judges each ring inside the hit window, climbs while the count lasts, throws and catches. */
    static void playTheSteps() throws Exception {
        GameScene5 scene = Engine.currentScene;
        java.lang.reflect.Field field = scene.getClass().getDeclaredField("notes");
        field.setAccessible(true);
        // Capped at 600 passes, so the loop ends even if the world never reports launched.
        for (int i = 0; i < 600 && !GameScene5.isLaunched(); i++) {
            int key = 0;
            int cursor = Harness.field(scene, "cursorState");
            for (int[] note : (int[][]) field.get(scene)) {
                // A note counts when its slot is live (column 0 not -1) and column 1 is at most
                // 40. The last such note sets the key, and lane 1 maps to 0, so it taps nothing.
                if (note[0] != -1 && note[1] <= 40) {
                    key = LANE_KEYS[note[2]];
                }
            }
            // The cursor checks run after the notes and override their key. Java binds && tighter
            // than ||, so cursor 10 alone taps select, while cursor 13 also needs no hold and a
            // positive waitTimer.
            if ((cursor == 5 || cursor == 7) && Harness.field(scene, "countdown") >= 0) {
                key = Canvas.KEY_NUM2;
            } else if (cursor == 10 || cursor == 13 && !flag(scene, "holding") && Harness.field(scene, "waitTimer") > 0) {
                key = Harness.SELECT;
            }
            if (key != 0) {
                Harness.tap(key);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void playingTheStepsScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof GameScene4);
        Harness.toPlay(18);
        playTheSteps();
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof GameScene4);
        Harness.toPlay(18);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
