/*
 * Drives the archery free-play world through the shared Harness. A helper fires six shots, each
 * only once the aim point lies inside a ring around the target. The test compares the world score
 * of that run against a run left idle, reading GameScene5 fields by reflection along the way, and
 * probes rankFor on both sides of its thresholds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArcheryTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 6");
    }

    /** Shoots each arrow when the aim is inside the target's ring. */
    static void shootInsideTheRing() throws InterruptedException {
        GameScene5 scene = Engine.currentScene;
        for (int shots = 0; shots < 6; shots++) {
            Thread.sleep(310);
            // Steps up to 300 frames until the aim is inside the ring, and fails the test if it
            // never gets there.
            assertTrue(Harness.until(() -> {
                int dx = Harness.field(scene, "aimX") - Harness.field(scene, "targetX");
                int dy = Harness.field(scene, "aimY") - Harness.field(scene, "targetY");
                // With aimRadius 40 the ring is 16, so dx 10 and dy 12 pass: 244 is less than 256.
                int ring = Harness.field(scene, "aimRadius") / 2 - 4;
                return dx * dx + dy * dy < ring * ring;
            }, 300));
            Harness.tap(Harness.SELECT);
            // Gives each shot six frames before the next wait begins.
            Harness.frames(6);
        }
    }

    @Test
    public void freePlayRunsToTheResultAndHitsScoreHigher() throws Exception {
        assertEquals(1, GameScene5.orderMode);
        assertTrue(Engine.currentScene instanceof ArcheryScene);
        Harness.toPlay(6);
        shootInsideTheRing();
        int hitting = Harness.finishWorld();
        assertEquals(5, Harness.field(GameScene5.class, "subCount"));
        assertTrue(Engine.currentScene instanceof ArcheryScene);
        // The second run starts from the scene that finishWorld left, which the assertion above
        // requires to be the archery scene again.
        Harness.toPlay(6);
        int idle = Harness.finishWorld();
        assertEquals(0, Harness.field(GameScene5.class, "subCount"));
        assertTrue(hitting + " > " + idle, hitting > idle);
    }

    @Test
    public void rankThresholds() {
        // 90 and above give 0, 60 to 89 give 2, and 59 gives 1.
        assertEquals(0, GameScene5.rankFor(90));
        assertEquals(2, GameScene5.rankFor(89));
        assertEquals(2, GameScene5.rankFor(60));
        assertEquals(1, GameScene5.rankFor(59));
    }
}
