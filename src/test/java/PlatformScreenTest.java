/*
 * Plays world 21 by predicting, every frame, where a block dropped now would meet the floor line,
 * and tapping select only when that point is inside the platform. The prediction copies the
 * scene's motion rules from its private fields. The test then requires no misses and a higher
 * score than an idle run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 21 (PlatformScreen): drop each block when it will land on the sliding platform. */
public class PlatformScreenTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 21");
    }

    private static int f(String name) {
        return Harness.field(Engine.currentScene, name);
    }

    /** Whether a block let go in the next frame lands: the hook sways, then platform and block move each frame. */
    static boolean landsIfDroppedNow() {
        int x = f("centerX3") + (f("swingDir") == 0 ? f("swaySpeed") : -f("swaySpeed"));
        int platform = f("offsetX");
        int speed = f("swingSpeed");
        int y = f("dropY");
        int vy = 0;
        while (true) {
            // The platform moves first and bounces: past either bound it is clamped to that bound
            // and its speed flips.
            platform += speed;
            if (platform > f("rightOffset") || platform < f("leftOffset")) {
                platform = platform > f("rightOffset") ? f("rightOffset") : f("leftOffset");
                speed = -speed;
            }
            int before = y;
            y += vy;
            // Velocity starts at 0 and grows by 2 after each move, so the block has fallen 0, 2,
            // 6, 12 after successive frames. A block 10 above floorY crosses it on the fourth
            // frame.
            vy += 2;
            // Landing is the frame in which the block passes floorY from above. The 4-pixel
            // margins keep the block clear of both platform edges.
            if (before < f("floorY") && y >= f("floorY")) {
                return x > platform + f("minX") + 4 && x < platform + f("maxX") - 4;
            }
        }
    }

    static void dropOnThePlatform() {
        for (int i = 0; i < 1000 && !GameScene5.isLaunched(); i++) {
            // A drop is only tried while state2 is 1.
            if (f("state2") == 1 && landsIfDroppedNow()) {
                Harness.tap(Harness.SELECT);
            } else {
                Harness.frame();
            }
        }
    }

    @Test
    public void droppingOnThePlatformScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof PlatformScreen);
        Harness.toPlay(24);
        dropOnThePlatform();
        assertEquals(0, f("missCount"));
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof PlatformScreen);
        Harness.toPlay(24);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
