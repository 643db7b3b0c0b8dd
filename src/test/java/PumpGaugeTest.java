/*
 * Plays world 11 by holding select to raise the gauge, releasing once it passes a third of the way
 * into the band, then firing with 8. Only the state where superiorState is 3 is acted on. The hit
 * count is read before finishWorld, and it must be positive along with a score above the idle run.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 11 (ArcheryScene2): pump the gauge (select held) into its band, then fire (down). */
public class PumpGaugeTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 11");
    }

    /** Each shot: pump until the gauge is a little into the band, let go, and fire inside it. */
    private static void pumpAndFire() {
        GameScene5 scene = Engine.currentScene;
        while (!GameScene5.isTimeUp()) {
            int level = Harness.field(scene, "gaugeLevel");
            // The release point is bottom + (top - bottom) / 3: with a band of 40 to 100 it is 60.
            int bottom = Harness.field(scene, "zoneBottom");
            int top = Harness.field(scene, "zoneTop");
            if (Harness.field(scene, "superiorState") != 3) {
                Harness.frame();
            } else if (level <= bottom + (top - bottom) / 3) {
                // keyPressed and keyReleased are called directly rather than tap, so the key stays
                // down while until polls. bottom and top are the values read before pressing.
                Engine.canvas.keyPressed(Harness.SELECT);
                Harness.until(() -> GameScene5.isTimeUp()
                        || Harness.field(scene, "gaugeLevel") > bottom + (top - bottom) / 3, 200);
                Engine.canvas.keyReleased(Harness.SELECT);
                Harness.frame();
            } else {
                Harness.tap(Canvas.KEY_NUM8);
            }
        }
    }

    @Test
    public void shotsInTheBandScoreHigherThanIdling() {
        assertTrue(Engine.currentScene instanceof ArcheryScene2);
        Harness.toPlay(13);
        pumpAndFire();
        int hits = Harness.field(Engine.currentScene, "numHits");
        int pumping = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof ArcheryScene2);
        Harness.toPlay(13);
        int idle = Harness.finishWorld();
        assertTrue(hits + " hits: " + pumping + " > " + idle, hits > 0 && pumping > idle);
    }
}
