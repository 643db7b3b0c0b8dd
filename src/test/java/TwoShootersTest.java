/*
 * Plays world 16 by firing each shooter only while its angle is within 6 of its target: 70 for the
 * left, 110 for the right. It then replays idle and requires hits plus a higher score.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 16 (ShotScene): each shooter (left key, right key) fires when its aim is on its target. */
public class TwoShootersTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 16");
    }

    /** Left fires at about 70 degrees from (40,110), right at about 110 from (200,110). */
    private static void shootAtTheTargets() {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            int angle = Harness.field(scene, "angle");
            int angleB = Harness.field(scene, "angleB");
            // The left shooter is checked first, so when both are in their windows only 4 is
            // tapped this frame. The right one fires on a later frame.
            if (Harness.field(scene, "stepA") == 2 && angle >= 64 && angle <= 76) {
                Harness.tap(Canvas.KEY_NUM4);
            } else if (Harness.field(scene, "stepB") == 2 && angleB >= 104 && angleB <= 116) {
                Harness.tap(Canvas.KEY_NUM6);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void aimedShotsScoreHigherThanIdling() {
        assertTrue(Engine.currentScene instanceof ShotScene);
        Harness.toPlay(19);
        shootAtTheTargets();
        // Hits and misses are read before finishWorld, while the scene still holds them.
        int hits = Harness.field(Engine.currentScene, "hits");
        int misses = Harness.field(Engine.currentScene, "missCount");
        int shooting = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof ShotScene);
        Harness.toPlay(19);
        int idle = Harness.finishWorld();
        // Requiring hits shows that shots landed, and not only that firing beat idling.
        assertTrue(hits + " hits: " + shooting + " > " + idle, hits > 0 && shooting > idle);
    }
}
