/*
 * Plays world 14 by swinging the bat only when a bonus thing is about to reach the bat's ring and
 * nothing else is. It then replays the world idle and checks that swinging scored more. nears
 * reads rows of the scene's private objects array and steps each one three frames ahead.
 * swingAtTheBonus calls it once per frame and either taps select or just advances a frame.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 14: things thrown from the right are swung at; only the bonus ones (19, 21) should be hit. */
public class SwingTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 14");
    }

    /** Whether a flying thing of the kind asked for reaches the bat's ring within the next three frames. */
    static boolean nears(int[][] things, boolean bonus, int speed) {
        for (int[] t : things) {
            // Skips a row unless [2] is nonzero, [9] is 1 and [12] is 0. It also keeps only bonus
            // kinds (19, 21) or only the other kinds, whichever bonus asks for.
            if (t[2] == 0 || t[9] != 1 || t[12] != 0 || (t[8] == 19 || t[8] == 21) != bonus) {
                continue;
            }
            int x = t[13], y = t[14], vx = t[10], vy = t[11];
            for (int n = 0; n < 3; n++) {
                // Moves are scaled by speed/10, so speed 10 is one full velocity step per frame.
                // Gravity from [4] is added to vy only after the move.
                x += vx * speed / 10;
                y += vy * speed / 10;
                vy += t[4] * speed / 10;
                // Shifting by 10 turns the fixed-point value into whole units. The ring is
                // measured from (10,142): x=80<<10, y=142<<10 gives d=70, which lies inside the
                // open range 68..88.
                int dx = (x >> 10) - 10, dy = (y >> 10) - 142;
                int d = (int) Math.sqrt(dx * dx + dy * dy);
                if (d > 68 && d < 88) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Swings when a bonus thing comes into reach and nothing else does. */
    static void swingAtTheBonus() throws Exception {
        GameScene5 scene = Engine.currentScene;
        java.lang.reflect.Field field = scene.getClass().getDeclaredField("objects");
        field.setAccessible(true);
        // The scene's pace ratio is scaled by 10 and truncated: speedNum 3 over speedDen 2 gives
        // 15.
        int speed = Harness.field(scene, "speedNum") * 10 / Harness.field(scene, "speedDen");
        // The loop is capped at 400 frames so it ends even if time never runs out.
        for (int i = 0; i < 400 && !GameScene5.isTimeUp(); i++) {
            int[][] things = (int[][]) field.get(scene);
            // batState must be 1 first. A non-bonus thing in reach vetoes the swing even when a
            // bonus thing is also in reach.
            if (Harness.field(scene, "batState") == 1 && nears(things, true, speed) && !nears(things, false, speed)) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void swingingAtTheBonusScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof EnemyWaveScene);
        Harness.toPlay(17);
        swingAtTheBonus();
        // At least one bonus hit shows the loop really swung, so the score comparison below is not
        // only noise.
        assertTrue(Harness.field(Engine.currentScene, "bonusHits") > 0);
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof EnemyWaveScene);
        Harness.toPlay(17);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
