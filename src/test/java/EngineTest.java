/*
 * Checks the engine core under the headless MIDlet that Harness starts. The frame loop advances
 * frameClock while unpaused, and a key press becomes pressed-once and held bits frame by frame.
 * SpriteLayer animations finish or loop as the plane data sets them, and bounds and hit tests
 * follow the data file's box. Apart from the first test, these tests step Engine.frame themselves
 * while the loop thread stays paused, as Harness.start leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void midletStartsAndLoopRunsFrames() throws Exception {
        // Unpausing lets the engine's own thread run frames for the real time slept below.
        Engine.setPaused(false);
        assertEquals(240, Engine.screenWidth);
        assertEquals(320, Engine.screenHeight);
        int before = Engine.frameClock;
        Thread.sleep(20 * Engine.FRAME_MS);
        Engine.setPaused(true);
        Thread.sleep(2 * Engine.FRAME_MS);
        // About 20 frame times are slept, but more than 5 frames is enough to pass.
        assertTrue(Engine.frameClock > before + 5);
    }

    @Test
    public void keyReadsAsHeldAndPressedOnceAndReleaseClearsIt() throws Exception {
        Engine.canvas.keyPressed(Canvas.KEY_NUM4);
        Engine.frame();
        // On the first frame after the press, KEY_NUM4 reads as pressed (bit 64) and also sets bit
        // 1 << 16 as held.
        assertTrue(Engine.isKeyPressed(64));
        assertTrue(Engine.isKeyDown(1 << 16));
        Engine.frame();
        // One frame later the pressed reading is gone while the key still reads as held.
        assertFalse(Engine.isKeyPressed(64));
        assertTrue(Engine.isKeyDown(64));
        Engine.canvas.keyReleased(Canvas.KEY_NUM4);
        Engine.frame();
        assertFalse(Engine.isKeyDown(64));
        Engine.canvas.keyPressed(Canvas.KEY_NUM6);
        Engine.frame();
        // resetKey clears bit 32 of KEY_NUM6 at once, without a frame, while its bit 1 << 14 stays
        // held.
        Engine.resetKey(32);
        assertFalse(Engine.isKeyDown(32));
        assertTrue(Engine.isKeyDown(1 << 14));
        // The release leaves no key held for the tests that follow.
        Engine.canvas.keyReleased(Canvas.KEY_NUM6);
    }

    @Test
    public void onceAnimationEndsAfterItsFramesAndLoopNever() {
        SpriteLayer once = new SpriteLayer().setPlane(13, 0).setAnimation(5, 0, false);
        for (int i = 0; i < 11; i++) {
            once.updateFrame(66);
        }
        assertFalse(once.isFinished());
        // Only the twelfth update of 66, 792 in all, finishes the once-animation.
        once.updateFrame(66);
        assertTrue(once.isFinished());
        SpriteLayer loop = new SpriteLayer().setPlane(12, 0).setAnimation(6, 0, true);
        for (int i = 0; i < 50; i++) {
            loop.updateFrame(66);
            // The looping animation never reports finished, checked after each of 50 updates.
            assertFalse(loop.isFinished());
        }
    }

    @Test
    public void boundsAndHitTestGiveTheDataFileBox() {
        // (13,0) anim 5 is the box -40,-10 80x20 in planes.txt
        SpriteLayer box = new SpriteLayer().setPlane(13, 0).setAnimation(5, 0, true).setOffset(100, 50);
        // computeBounds writes left, top, right and bottom into the static SpriteLayer.bounds,
        // relative to the layer's origin and without the offset.
        box.computeBounds();
        assertEquals(-40, SpriteLayer.bounds[0]);
        assertEquals(-10, SpriteLayer.bounds[1]);
        assertEquals(40, SpriteLayer.bounds[2]);
        assertEquals(10, SpriteLayer.bounds[3]);
        // With offset (100, 50) the box spans x 60 to 140 and y 40 to 60, so (61, 41) is inside
        // and (141, 50) is one pixel past the right edge.
        assertTrue(box.hitTest(61, 41, 0) >= 1485);
        assertEquals(-1, box.hitTest(141, 50, 0));
        // Frame 1 of the same animation keeps the vertical extent of -10 to 10.
        box.setAnimation(5, 1, true);
        box.computeBounds();
        assertEquals(-10, SpriteLayer.bounds[1]);
        assertEquals(10, SpriteLayer.bounds[3]);
    }
}
