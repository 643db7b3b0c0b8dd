/*
 * Plays world 10 twice, once shooting and once idle, and requires the shooting run to score
 * higher. shoot repeats until time runs out. It waits for state 0, derives an aim angle from the
 * first target's x, waits for the swinging aim to reach that angle, and then holds select for the
 * frames that give the wanted charge. play checks the scene, runs the intro up to play and returns
 * the score from finishWorld.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * World 10 (ArcheryGame): each shot is released when the swinging aim points at the table spot
 * above the target, with a charge that brings the ball back to the platform.
 */
public class BounceShotTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 10");
    }


    /**
     * With the placeholder table the ball first meets the table about 1.75 px further left for
     * each degree above 94 (174 px at 94). A steeper shot needs more power to come back over the
     * gap to the platform: about 40 up to 100 degrees, then 3 less for each 4 degrees; holding
     * select n frames charges power 2n - 2.
     */
    static void shoot() throws Exception {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            // If neither state 0 nor time-up comes within 400 frames, shoot gives up.
            if (!Harness.until(() -> Harness.field(scene, "state") == 0 || GameScene5.isTimeUp(), 400)) {
                return;
            }
            // A target at x 139 gives 94 + (174 - 139) / 1.75 = 114.
            int angle = 94 + (int) ((174 - Harness.table(scene, "targets")[0][0]) / 1.75f);
            // Clearing the low bit makes the angle even, so 115 becomes 114. The clamp keeps it in
            // 94 to 122; a target right of 174 gives an angle under 94, which is raised to 94.
            int aim = Math.max(94, Math.min(122, angle & ~1));
            // The press is read on the next frame, after the aim has moved one step.
            Harness.until(() -> Harness.field(scene, "aimAngle") + Harness.field(scene, "angleStep") == aim || GameScene5.isTimeUp(), 200);
            // For aim 114 this is 42 - 14 * 3 / 4 = 42 - 10 = 32.
            int power = aim <= 100 ? 40 : 42 - (aim - 100) * 3 / 4;
            Engine.canvas.keyPressed(Harness.SELECT);
            // Power 32 holds for 17 frames, which charges 2 * 17 - 2 = 32.
            Harness.frames(power / 2 + 1);
            Engine.canvas.keyReleased(Harness.SELECT);
            // One frame after the release lets the scene read it.
            Harness.frame();
        }
    }

    static int play(boolean doTheTask) throws Exception {
        assertTrue(Engine.currentScene instanceof ArcheryGame);
        Harness.toPlay(10);
        if (doTheTask) {
            shoot();
        }
        return Harness.finishWorld();
    }

    @Test
    public void shotsThatComeHomeWithATargetScoreHigherThanIdling() throws Exception {
        // The shooting run goes first; play(false) then reenters world 10 from the scene that
        // finishWorld returned to.
        int shooting = play(true);
        int idle = play(false);
        assertTrue(shooting + " > " + idle, shooting > idle);
    }
}
