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
        Engine.setPaused(false);
        assertEquals(240, Engine.screenWidth);
        assertEquals(320, Engine.screenHeight);
        int before = Engine.frameClock;
        Thread.sleep(20 * Engine.FRAME_MS);
        assertTrue(Engine.frameClock > before + 5);
    }

    @Test
    public void keyReadsAsHeldAndPressedOnceAndReleaseClearsIt() throws Exception {
        Harness.takeOver();
        Engine.canvas.keyPressed(Canvas.KEY_NUM4);
        Engine.frame();
        assertTrue(Engine.isKeyPressed(64));
        assertTrue(Engine.isKeyDown(1 << 16));
        Engine.frame();
        assertFalse(Engine.isKeyPressed(64));
        assertTrue(Engine.isKeyDown(64));
        Engine.canvas.keyReleased(Canvas.KEY_NUM4);
        Engine.frame();
        assertFalse(Engine.isKeyDown(64));
        Engine.canvas.keyPressed(Canvas.KEY_NUM5);
        Engine.frame();
        Engine.resetKey(16);
        assertFalse(Engine.isKeyDown(16));
        assertTrue(Engine.isKeyDown(32768));
        Engine.canvas.keyReleased(Canvas.KEY_NUM5);
    }

    @Test
    public void onceAnimationEndsAfterItsFramesAndLoopNever() {
        SpriteLayer once = new SpriteLayer().setPlane(12, 0).setAnimation(0, 0, false);
        for (int i = 0; i < 7; i++) {
            once.updateFrame(66);
        }
        assertFalse(once.isFinished());
        once.updateFrame(66);
        assertTrue(once.isFinished());
        SpriteLayer loop = new SpriteLayer().setPlane(12, 6).setAnimation(6, 0, true);
        for (int i = 0; i < 50; i++) {
            loop.updateFrame(66);
            assertFalse(loop.isFinished());
        }
    }

    @Test
    public void boundsAndHitTestGiveTheDataFileBox() {
        SpriteLayer box = new SpriteLayer().setPlane(12, 0).setAnimation(6, 0, true).setOffset(100, 50);
        box.computeBounds();
        assertEquals(-4, SpriteLayer.bounds[0]);
        assertEquals(-4, SpriteLayer.bounds[1]);
        assertEquals(4, SpriteLayer.bounds[2]);
        assertEquals(4, SpriteLayer.bounds[3]);
        assertTrue(box.hitTest(97, 53, 0) >= 1485);
        assertEquals(-1, box.hitTest(105, 50, 0));
        box.setAnimation(6, 2, true);
        box.computeBounds();
        assertEquals(-4, SpriteLayer.bounds[0]);
        assertEquals(4, SpriteLayer.bounds[2]);
    }
}
