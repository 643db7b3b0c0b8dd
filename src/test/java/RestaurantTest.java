/*
 * Checks the restaurant's level flow: choosing an order, and the win and loss rules of a level's
 * last spin. finishLevel forces that last spin by setting SpinSlot.spinCount to maxSpins and
 * ChefLevelScreen.phase to 1. It then waits for the dialog, confirms it and reads Engine.state,
 * where 33 means the level was lost. Each test starts with Harness.enterLevel and then sets the
 * static value its goal depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RestaurantTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    /** Makes the coming spin the level's last and plays its result through; true if it was won. */
    private static boolean finishLevel() {
        int chapter = ChefLevelScreen.chapter;
        int stars = ChefLevelScreen.levelStars[chapter];
        SpinSlot.spinCount = SpinSlot.maxSpins;
        ChefLevelScreen.phase = 1;
        assertTrue(Harness.until(() -> !Engine.dialogClosed, 300));
        Harness.tap(Harness.SELECT);
        // After the select, either state 33 or a reopened dialog ends the wait; only state 33
        // decides the result.
        assertTrue(Harness.until(() -> Engine.state == 33 || !Engine.dialogClosed, 200));
        boolean won = Engine.state != 33;
        // A win adds exactly one star to the chapter's count, and a loss leaves it unchanged.
        assertEquals(won ? stars + 1 : stars, ChefLevelScreen.levelStars[chapter]);
        return won;
    }

    @Test
    public void selectingAnOrderSetsItsWorld() throws Exception {
        Harness.enterLevel(0, 0);
        Thread.sleep(1100);
        assertTrue(Harness.until(() -> ChefLevelScreen.phase == 1, 5));
        assertTrue(Harness.until(() -> ChefLevelScreen.phase == 2, 100));
        int dish = -1;
        for (int i = 0; i < 5; i++) {
            // The order whose slot is the active one gives the dish. If none matches, dish stays
            // -1 and the orderItems lookup below throws.
            if (ChefLevelScreen.orders[i].slot == SpinSlot.activeIndex) {
                dish = ChefLevelScreen.orders[i].selection;
            }
        }
        Harness.tap(Canvas.KEY_NUM2);
        Harness.tap(Harness.SELECT);
        int world = ChefLevelScreen.orderItems[0][dish];
        assertEquals(world == 1 ? 1 : world, GameScene5.currentLevel);
        assertEquals(0, GameScene5.orderMode);
        assertTrue(SpinSlot.lockedSlot >= 0);
    }

    @Test
    public void aWonLevelIsSavedAndANewStartGoesOnAtTheNextLevel() {
        Harness.enterLevel(0, 1);
        // In level (0, 1), 3500 points wins and 3499 loses, as the next test shows.
        Engine.addScore(3500);
        assertTrue(finishLevel());
        assertEquals(0, ChefLevelScreen.chapter);
        assertEquals(2, ChefLevelScreen.levelIndex);
        // Clearing the star count before loadProfile proves that the 2 comes from the saved
        // profile.
        ChefLevelScreen.levelStars[0] = 0;
        Engine.loadProfile();
        assertEquals(2, ChefLevelScreen.levelStars[0]);
    }

    @Test
    public void aLostLevelShowsTheMessageAndStartsAgain() {
        Harness.enterLevel(0, 1);
        Engine.addScore(3499);
        assertFalse(finishLevel());
        assertEquals(Engine.getString(570360135), Engine.messageText);
        // After 46 frames the game must be back at state 101, with points, spins and the level
        // index reset.
        Harness.frames(46);
        assertEquals(101, Engine.state);
        assertEquals(0, Engine.getPoints());
        assertEquals(0, SpinSlot.spinCount);
        assertEquals(1, ChefLevelScreen.levelIndex);
    }

    @Test
    public void starsGoalNeedsItsStars() {
        Harness.enterLevel(2, 0);
        // Level (2, 0) needs chefStars of 3: 2 fails and 3 passes.
        ChefLevelScreen.chefStars = 2;
        assertFalse(finishLevel());
        Harness.enterLevel(2, 0);
        ChefLevelScreen.chefStars = 3;
        assertTrue(finishLevel());
    }

    @Test
    public void tipsGoalNeedsFiveFullRows() {
        Harness.enterLevel(2, 2);
        // Four calls to incrementTipCount are not enough for level (2, 2); five win. After the win
        // the screen reads chapter 1, level 0.
        for (int i = 0; i < 4; i++) {
            ChefLevelScreen.incrementTipCount();
        }
        assertFalse(finishLevel());
        Harness.enterLevel(2, 2);
        for (int i = 0; i < 5; i++) {
            ChefLevelScreen.incrementTipCount();
        }
        assertTrue(finishLevel());
        assertEquals(1, ChefLevelScreen.chapter);
        assertEquals(0, ChefLevelScreen.levelIndex);
    }
}
