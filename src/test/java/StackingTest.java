/*
 * Plays world 4 by holding left or right each frame, so the base sits under the lowest falling
 * piece when it is still wanted and slides away when it is not. Pieces come from ObjectPool's
 * static items array, read by reflection, and the stack's landing point comes from ActorRegistry.
 * The test first waits for the thrower to begin lifting, then compares against an idle run.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 4: pieces thrown in from the right are caught on a base moved with left and right. */
public class StackingTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 4");
    }


    /**
     * Moves the base under the lowest falling piece when its type is still wanted, and away from it
     * otherwise. The piece the thrower is still lifting is not thrown yet.
     */
    static void catchWantedPieces() throws Exception {
        java.lang.reflect.Field pool = ObjectPool.class.getDeclaredField("items");
        pool.setAccessible(true);
        Object thrower = Harness.value(Engine.currentScene, "thrower");
        for (int i = 0; i < 700 && !GameScene5.isLaunched(); i++) {
            // While the thrower's state is 0, its actor is still being lifted and is left out.
            Object lifted = Harness.field(thrower, "state") == 0 ? Harness.value(thrower, "actor") : null;
            Actor next = null;
            for (Actor a : (Actor[]) pool.get(null)) {
                // The lowest falling piece is the one with the largest posY among spinning pieces
                // that are not hit or removed.
                if (a != null && a != lifted && a.spin > 0 && !a.hit && !a.removed && (next == null || a.posY > next.posY)) {
                    next = a;
                }
            }
            Actor top = ActorRegistry.lastSlot();
            // A piece lands on the left edge of an empty stack; otherwise it lands at the top
            // piece's offset from the origin.
            int lands = top == null ? ActorRegistry.getLeftEdge() : ActorRegistry.getOriginX() + top.offsetX;
            int dx = next == null ? 0 : next.posX - lands;
            // The type > 5 test comes first, so counts and limits are only indexed for types 0 to
            // 5.
            if (next != null && (next.type > 5 || ActorRegistry.counts[next.type] >= ActorRegistry.limits[next.type])) {
                // Unwanted pieces: beyond 40 pixels no move is made; otherwise step 7 away, going
                // left when the piece is to the right or the landing point is past 180. For
                // example, dx 10 gives -7.
                dx = Math.abs(dx) > 40 ? 0 : dx > 0 || lands > 180 ? -7 : 7;
            }
            // A 3-pixel dead band applies; 0 holds no direction.
            Harness.hold(dx > 3 ? Canvas.KEY_NUM6 : dx < -3 ? Canvas.KEY_NUM4 : 0);
            Harness.frame();
        }
        // Ends holding no direction, so nothing carries into finishWorld.
        Harness.hold(0);
    }

    @Test
    public void catchingScoresHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof GameScreen2);
        Harness.toPlay(4);
        // The thrower lifts each new piece before it throws it.
        Object thrower = Harness.value(Engine.currentScene, "thrower");
        assertTrue(Harness.until(() -> Harness.field(thrower, "state") == 0
                && Harness.field(thrower, "lift") < Harness.field(thrower, "maxLift"), 100));
        catchWantedPieces();
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof GameScreen2);
        Harness.toPlay(4);
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
