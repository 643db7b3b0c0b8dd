/*
 * Plays world 2 by predicting whether a rope fired now would touch a flying target and tapping
 * select only then, pacing frames with a short sleep. ropeWouldMeet samples the rope tip and each
 * target along the same steps k. targets reads the private table from GameScene3 by reflection.
 * The test requires at least one catch and a score above an idle run.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 2 (GameScene3): the rope shot from the gun catches the flying targets. */
public class RopeCatchTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 2");
    }

    private static int[][] targets(GameScene5 scene) {
        try {
            java.lang.reflect.Field f = GameScene3.class.getDeclaredField("targets");
            f.setAccessible(true);
            return (int[][]) f.get(scene);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** True when the rope, shot now along the next aim angle, meets a flying target that is not kind 9. */
    private static boolean ropeWouldMeet(GameScene5 scene) {
        // The aim is taken one step on, the angle the aim reaches next.
        int angle = Harness.field(scene, "aimAngle") + Harness.field(scene, "angleStep");
        for (int[] t : targets(scene)) {
            // Skipped: empty slots (column 0 is 0), targets whose column 8 is not 1, and kind 9.
            if (t[0] == 0 || t[8] != 1 || t[1] == 9) {
                continue;
            }
            for (int k = 1; k < 14; k++) {
                // The tip starts from (120, 220) and its length grows by 15 per step from 75, so k
                // = 1 gives 90 and k = 13 gives 270. The >> 10 treats Engine.cos and sin as scaled
                // by 1024.
                int tipX = 120 + (Engine.cos(angle) * (75 + 15 * k) >> 10);
                int tipY = 220 + (Engine.sin(angle) * (75 + 15 * k) >> 10);
                // The target circles its centre (columns 3 and 4) at radius column 5 / 2, its
                // angle advancing by column 2 per step from column 7.
                int a = t[7] + t[2] * k;
                int x = t[3] + (Engine.cos(a) * t[5] / 2 >> 10);
                int y = t[4] + (Engine.sin(a) * t[5] / 2 >> 10);
                // A catch is predicted when tip and target are within 15 pixels, compared squared
                // to avoid a square root.
                if ((tipX - x) * (tipX - x) + (tipY - y) * (tipY - y) < 15 * 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shoots the rope whenever it would meet a target, until five catches or the time is up. The
     * targets come on the wall clock, so the frames are paced.
     */
    private static void catchTargets() throws InterruptedException {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp() && Harness.field(scene, "hitCount") < 5) {
            if (Harness.field(scene, "fireState") == 0 && ropeWouldMeet(scene)) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
            // About 20 ms pass between passes, since targets appear by the wall clock rather than
            // by frame count.
            Thread.sleep(20);
        }
    }

    @Test
    public void catchingScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof GameScene3);
        Harness.toPlay(2);
        catchTargets();
        int catches = Harness.field(Engine.currentScene, "hitCount");
        int catching = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof GameScene3);
        Harness.toPlay(2);
        int idle = Harness.finishWorld();
        assertTrue(catches + " catches: " + catching + " > " + idle, catches > 0 && catching > idle);
    }
}
