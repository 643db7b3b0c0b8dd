/*
 * Plays world 18 by keeping the player on the row of an enemy it has not yet passed, and tapping
 * select whenever phase2 reads 2. Positions, offsets and the enemy table are read from the scene
 * each frame. After at most 1000 passes the test requires every enemy beaten and a score above an
 * idle run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 18 (RunnerScene): steer onto the row of the next enemy and beat it with key 5. */
public class RunnerSceneTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 18");
    }


    /** Each frame: strike while touching an enemy, else move toward the row of the next one ahead. */
    static void beatTheEnemies() throws ReflectiveOperationException {
        GameScene5 scene = Engine.currentScene;
        for (int i = 0; i < 1000 && !GameScene5.isLaunched(); i++) {
            // left is the player's left edge: playerX plus the sprite's left offset.
            int left = Harness.field(scene, "playerX") + Harness.field(scene, "spriteLeft");
            int y = Harness.field(scene, "playerY");
            // the middle of the player's y range that touches an enemy's box (its top to its y)
            int middle = (Harness.field(scene, "hitTopOffset") - Harness.field(scene, "spriteTop")
                    - Harness.field(scene, "spriteBottom")) / 2;
            int targetY = y;
            int nearest = Integer.MIN_VALUE;
            for (int[] enemy : Harness.table(scene, "enemies")) {
                // An enemy is still ahead while its right hit edge is at or past the player's left
                // edge. Among these, the one with the largest x sets the target row.
                if (enemy[3] != 0 && enemy[0] + Harness.field(scene, "hitRightOffset") >= left && enemy[0] > nearest) {
                    nearest = enemy[0];
                    targetY = enemy[1] + middle;
                }
            }
            // phase2 is checked first, so striking wins over steering.
            if (Harness.field(scene, "phase2") == 2) {
                Harness.tap(Harness.SELECT);
            } else if (y > targetY + 3) {
                // A 3-pixel dead band applies: with y 100 and targetY 90, 100 > 93, so 2 is
                // tapped. With no enemy, targetY stays y and only a frame passes.
                Harness.tap(Canvas.KEY_NUM2);
            } else if (y < targetY - 3) {
                Harness.tap(Canvas.KEY_NUM8);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void beatingTheEnemiesScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof RunnerScene);
        Harness.toPlay(21);
        beatTheEnemies();
        assertEquals(0, Harness.field(Engine.currentScene, "remainingEnemies"));
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof RunnerScene);
        Harness.toPlay(21);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
