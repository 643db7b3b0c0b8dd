/*
 * Plays world 17 by launching each wave with 2 and tapping select only when a simulation says the
 * cannon will hit a marked target. catchesIfSentNow replays the target's motion and the cannon's
 * sweep from the scene's private fields. catchTheMarkedTargets calls it only while shotPhase is 1.
 * The scored run must beat an idle one.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 17 (ShooterScreen): launch each wave with 2 and send the cannon with 5 when it will catch the marked target. */
public class ShooterScreenTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 17");
    }


    private static int f(String name) {
        return Harness.field(Engine.currentScene, name);
    }

    /** Whether 5 now catches the marked target: it moves each frame, the cannon sweeps left from the second. */
    static boolean catchesIfSentNow() throws ReflectiveOperationException {
        for (int[] o : Harness.table(Engine.currentScene, "objects")) {
            // Only live objects (column 2 non-zero) of kind 3 in column 7 are simulated.
            if (o[2] == 0 || o[7] != 3) {
                continue;
            }
            // Position and velocity are fixed-point with 10 fraction bits, hence the >> 10 and <<
            // 10 below.
            int x = o[0], y = o[1], vx = o[9], vy = o[10];
            int cannon = f("cannonX");
            // The simulation lasts until the cannon has swept past minX.
            for (int frame = 1; cannon >= f("minX"); frame++) {
                x += vx;
                y += vy;
                // Gravity is column 4, and the fall speed is capped at column 6.
                vy = Math.min(vy + o[4], o[6]);
                // A target falling below groundY ends the whole check with false, even if another
                // marked object remains.
                if (vy > 0 && y >> 10 > f("groundY")) {
                    return false;
                }
                int centre = f("centerX") << 10;
                // Objects with column 8 equal to 2 stop moving sideways once they reach the centre
                // line from either side.
                if (o[8] == 2 && (vx > 0 && x >= centre || vx < 0 && x <= centre)) {
                    vx = 0;
                }
                // The cannon stays put on the first frame, then moves left moveStep pixels per
                // frame, one pixel at a time so no overlap is skipped. With moveStep 3, frame 2
                // tests cannonX - 1 to cannonX - 3.
                for (int step = 0; frame > 1 && step < f("moveStep") && cannon >= f("minX"); step++) {
                    cannon--;
                    if (Engine.rectsIntersect((x >> 10) + f("targetLeftOffset"), (x >> 10) + f("targetRightOffset"),
                            (y >> 10) + f("targetTopOffset"), (y >> 10) + f("targetBottomOffset"),
                            cannon + f("cannonLeftOffset"), cannon + f("cannonRightOffset"),
                            f("cannonY") + f("cannonTopOffset"), f("cannonY") + f("cannonBottomOffset"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void catchTheMarkedTargets() throws ReflectiveOperationException {
        for (int i = 0; i < 1000 && !GameScene5.isLaunched(); i++) {
            if (f("phase") == 0) {
                Harness.tap(Canvas.KEY_NUM2);
            } else if (f("shotPhase") == 1 && catchesIfSentNow()) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void catchingTheMarkedTargetsScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof ShooterScreen);
        Harness.toPlay(20);
        catchTheMarkedTargets();
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof ShooterScreen);
        Harness.toPlay(20);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
