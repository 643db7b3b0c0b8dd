/*
 * Walks the first tutorial order from the menus into world 6 and back, checking GameScene5.mode at
 * each menu step and the order's recorded result after serving. The order object is read from
 * ChefLevelScreen before play and reused after finishWorld. So the same SpinSlot instance must
 * carry lastValue and pendingCount.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial's first order, a dish of world 6, played from the restaurant and served. */
public class OrderTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void theFirstOrderIsPlayedAndServedWithItsStars() throws Exception {
        for (int i = 0; i < 3; i++) {
            Harness.tap(Harness.SELECT);
        }
        assertEquals(13, GameScene5.mode);
        assertTrue(Harness.until(() -> GameScene5.mode == 1, 200));
        Harness.tap(Harness.SELECT);
        // Taps 2 up to five times, stopping as soon as mode leaves 1; the next assertion requires
        // it to have reached 2.
        for (int i = 0; i < 5 && GameScene5.mode == 1; i++) {
            Harness.tap(Canvas.KEY_NUM2);
        }
        assertEquals(2, GameScene5.mode);
        Harness.tap(Harness.SELECT);
        Harness.tap(Harness.SELECT);
        assertTrue(Engine.currentScene instanceof ArcheryScene);
        SpinSlot order = ChefLevelScreen.orders[ChefLevelScreen.findSelectedIndex()];
        assertEquals(1, order.selection);
        Harness.toPlay(6);
        ArcheryTest.shootInsideTheRing();
        int score = Harness.finishWorld();
        assertTrue(Engine.currentScene == Engine.hub);
        assertNull("the world's rank overlay is left on the restaurant", Harness.value(Engine.class, "overlaySprite"));
        assertEquals(score, order.lastValue);
        // A score under 20 leaves nothing pending: 19 expects 0 and 20 expects 1.
        assertEquals(score < 20 ? 0 : 1, order.pendingCount);
        Harness.tap(Harness.SELECT);
        // The final select serves the order, after which selection must read -1 within 40 polls.
        assertTrue(Harness.until(() -> order.selection == -1, 40));
    }
}
