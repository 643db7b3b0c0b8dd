/*
 * Plays both halves of world 8 by reading private scene fields through Harness each frame. steer
 * pushes the pointer toward targets in PlayScene, and strike taps lane keys for tokens in
 * RhythmScreen. play chains the halves, waiting for the time-out and a select to reach
 * RhythmScreen. The test compares a full run with an idle one.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 8: steering the pointer over the targets (PlayScene), then striking the falling tokens (RhythmScreen). */
public class PlayRhythmTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 8");
    }


    /**
     * Each frame turns the pointer toward the nearest target (the area's centre while none shows);
     * the first turn starts the waves.
     */
    static void steer() throws Exception {
        GameScene5 scene = Engine.currentScene;
        // Also stops when the scene changes, so a switch away from PlayScene ends steering.
        while (!GameScene5.isTimeUp() && Engine.currentScene == scene) {
            int px = Harness.field(scene, "playerX");
            int py = Harness.field(scene, "playerY");
            int tx = 137;
            int ty = 127;
            int best = Integer.MAX_VALUE;
            for (int[] e : Harness.table(scene, "enemies")) {
                // Distance is Manhattan. It is computed for every entry, but only entries with
                // column 3 non-zero can become the target.
                int d = Math.abs(e[0] - px) + Math.abs(e[1] - py);
                if (e[3] != 0 && d < best) {
                    best = d;
                    tx = e[0];
                    ty = e[1];
                }
            }
            int vx = Harness.field(scene, "velocityX");
            int vy = Harness.field(scene, "velocityY");
            int key = 0;
            // Horizontal error is fixed before vertical, with a 6-pixel dead band. A key is tapped
            // only while the velocity is not already heading the right way: with px 100, tx 137
            // and vx 0 it taps 6, and once vx is positive it just steps a frame.
            if (Math.abs(tx - px) > 6) {
                key = tx > px ? (vx > 0 ? 0 : Canvas.KEY_NUM6) : (vx < 0 ? 0 : Canvas.KEY_NUM4);
            } else if (Math.abs(ty - py) > 6) {
                key = ty > py ? (vy > 0 ? 0 : Canvas.KEY_NUM8) : (vy < 0 ? 0 : Canvas.KEY_NUM2);
            }
            // State 4 overrides whatever key was chosen with 4.
            if (Harness.field(scene, "state3") == 4) {
                key = Canvas.KEY_NUM4;
            }
            if (key != 0) {
                Harness.tap(key);
            } else {
                Harness.frame();
            }
        }
    }

    /** Strikes a lane's key when its lowest falling token is inside the window above the line at 183. */
    static void strike() throws Exception {
        GameScene5 scene = Engine.currentScene;
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        while (!GameScene5.isTimeUp()) {
            int key = 0;
            for (int[] t : Harness.table(scene, "tokens")) {
                // A token counts when column 4 is not -1, its state is 1 or 4 and its y is at
                // least 172. Column 5 picks key 7, 8 or 9, and the last match wins.
                if (t[4] != -1 && (t[3] == 1 || t[3] == 4) && t[1] >= 172) {
                    key = keys[t[5]];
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
        assertTrue(Engine.currentScene instanceof PlayScene);
        Harness.toPlay(8);
        if (doTheTask) {
            steer();
        }
        // The idle run skips steering, so this wait of up to 2000 polls is what carries it to the
        // time-out.
        assertTrue(Harness.until(() -> GameScene5.isTimedOut(), 2000));
        Harness.tap(Harness.SELECT);
        assertTrue(Harness.until(() -> Engine.currentScene instanceof RhythmScreen, 5));
        Harness.toPlay(12);
        if (doTheTask) {
            strike();
        }
        return Harness.finishWorld();
    }

    @Test
    public void steeringAndStrikingScoreHigherThanIdling() throws Exception {
        int playing = play(true);
        int idle = play(false);
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
