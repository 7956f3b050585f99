/*
 * Checks the state that startMidlet leaves: the main menu on New game, the splash gone, the fixed
 * images loaded and the soft keys labelled Select and Back. A set-up time under 4000 ms shows the
 * key cut the 5 s splash short.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver
{
    @Test
    public void splashThenStartingThenMainMenuWithSoftKeys()
    {
        assertEquals(1, RaceCanvas.screenState);
        assertEquals(0, RaceCanvas.menuScreen);
        assertEquals("New game", RaceCanvas.mainMenuItems[RaceCanvas.menuSelection]);
        assertFalse(RaceCanvas.splashVisible);
        assertTrue("a key ends the 5 s splash", setupMillis < 4000);
        assertNotNull(RaceCanvas.fontImage);
        for (int i = 0; i < 3; i++)
            assertNotNull(RaceCanvas.stoneImages[i]);
        assertNotNull(RaceCanvas.menuImage);
        assertEquals("Select", RaceCanvas.firstCommand.getLabel());
        assertEquals("Back", RaceCanvas.secondCommand.getLabel());
    }
}
