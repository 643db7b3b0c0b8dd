/*
 * Plays world 1 in two parts. In the tower stack it steers the aim onto the path of each thrown
 * block. After the stack times out and the columns scene opens, it answers each column and each
 * aim. The steps between consecutive shots of an aim are recorded and must all be positive. An
 * idle replay then has to score less.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** World 1: the tower stack, then the three columns built from the blocks stacked there. */
public class TowerStackTest {
    @BeforeClass
    public static void startFreePlay() throws Exception {
        Harness.start("Play-World: 1");
    }



    /** Steers the aim up and down to where the next thrown block crosses it. */
    static void steerToTheBlocks() {
        GameScene5 scene = Engine.currentScene;
        for (int i = 0; i < 700 && !GameScene5.isLaunched(); i++) {
            int aimX = Harness.field(scene, "aimTargetX");
            int target = -1;
            // Each visible block with state 0 that is still right of the aim is stepped forward
            // until it reaches aimX. Its y there becomes the target, so the last matching block in
            // the array wins.
            for (TrailSprite block : (TrailSprite[]) Harness.value(scene, "blocks")) {
                if (block.visible && block.state == 0 && block.posX > aimX) {
                    int x = block.posX, y = block.posY, vy = block.velocityY;
                    while (x > aimX) {
                        x += block.originX;
                        y += vy;
                        // vy grows by speed each step but never passes 20.
                        vy = Math.min(vy + block.speed, 20);
                    }
                    target = y;
                }
            }
            int aimY = Harness.field(scene, "aimTargetY");
            // A band of ±4 around aimY holds no key. With no target (-1), 2 is never held.
            Harness.hold(target > aimY + 4 ? Canvas.KEY_NUM8 : target >= 0 && target < aimY - 4 ? Canvas.KEY_NUM2 : 0);
            Harness.frame();
        }
        // Releases the held key so it does not carry into the next scene.
        Harness.hold(0);
    }

    /**
     * Answers each column's fire window with its key (7, 8, 9) and each aim with select. Returns
     * the steps in y from each later shot of an aim to the next.
     */
    static java.util.List<Integer> answerTheColumns() {
        GameScene5 scene = Engine.currentScene;
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        java.util.List<Integer> steps = new java.util.ArrayList<>();
        int shot = -1, shotY = 0;
        for (int i = 0; i < 800 && !GameScene5.isTimeUp(); i++) {
            int[][] columns = (int[][]) Harness.value(scene, "waitress");
            for (int c = 0; c < 3; c++) {
                // A column whose [3] is 4 and whose [5] is below 50 gets a press and release of
                // its own key.
                if (columns[c][3] == 4 && columns[c][5] < 50) {
                    Engine.canvas.keyPressed(keys[c]);
                    Engine.canvas.keyReleased(keys[c]);
                }
            }
            if (Harness.field(scene, "laserPhase") == 1) {
                Engine.canvas.keyPressed(Harness.SELECT);
                Engine.canvas.keyReleased(Harness.SELECT);
            }
            Harness.frame();
            int slot = Harness.field(scene, "laserSlotIndex");
            // The slot is recorded once per shot, on laserAnimFrame 2. Only a slot directly after
            // a recorded slot of 1 or more adds a step: slot 1 at aimY 40 then slot 2 at 52 adds
            // 12.
            if (Harness.field(scene, "laserPhase") == 1 && Harness.field(scene, "laserAnimFrame") == 2 && slot != shot) {
                if (shot >= 1 && slot == shot + 1) {
                    steps.add(Harness.field(scene, "aimY") - shotY);
                }
                shot = slot;
                shotY = Harness.field(scene, "aimY");
            }
        }
        return steps;
    }

    @Test
    public void stackingAndAnsweringScoreHigherThanIdling() throws Exception {
        assertTrue(Engine.currentScene instanceof TowerStackScreen);
        Harness.toPlay(1);
        steerToTheBlocks();
        assertTrue(Harness.until(GameScene5::isTimedOut, 400));
        Harness.tap(Harness.SELECT);
        assertTrue(Harness.until(() -> Engine.currentScene instanceof GameScene, 5));
        // slots[4] set shows the stack got far enough to supply blocks for the columns.
        assertTrue(TowerStackScreen.slots[4] != -1);
        Harness.toPlay(11);
        java.util.List<Integer> steps = answerTheColumns();
        // The later shots of an aim step down the column.
        assertTrue(steps.toString(), !steps.isEmpty() && steps.stream().allMatch(step -> step > 0));
        int playing = Harness.finishWorld();
        assertTrue(Engine.currentScene instanceof TowerStackScreen);
        Harness.toPlay(1);
        assertTrue(Harness.until(GameScene5::isTimedOut, 2000));
        // Idling can still fill slots[4]. In that case the idle run must also cross into the
        // columns scene.
        if (TowerStackScreen.slots[4] != -1) {
            // Blocks that pass the aim where it rests are caught all the same.
            Harness.tap(Harness.SELECT);
            assertTrue(Harness.until(() -> Engine.currentScene instanceof GameScene, 5));
            Harness.toPlay(11);
        }
        int idle = Harness.finishWorld();
        assertTrue(playing + " > " + idle, playing > idle);
    }
}
