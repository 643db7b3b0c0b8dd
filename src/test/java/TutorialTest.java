/*
 * Starts the MIDlet with no world argument and checks the first-launch state. Tutorial is on,
 * chapter and mode are 0, and no dialog has been closed. Five frames alone leave mode at 0, and a
 * single select moves it to 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void firstLaunchPlaysTheTutorialAndItsDialogClosesOnSelect() {
        assertTrue(GameScene5.tutorialOn);
        assertEquals(0, ChefLevelScreen.chapter);
        assertEquals(0, GameScene5.mode);
        assertFalse(Engine.dialogClosed);
        Harness.frames(5);
        assertEquals(0, GameScene5.mode);
        Harness.tap(Harness.SELECT);
        assertEquals(12, GameScene5.mode);
    }

}
