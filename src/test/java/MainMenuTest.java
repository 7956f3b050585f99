/*
 * With no save, Continue at index 0 is skipped. From New game (1), down goes 2, 3 and then wraps
 * to 1, and up goes round the other way. Back in the main menu then exits.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest extends GameDriver
{
    @Test
    public void upAndDownWrapSkippingContinueWithoutSaveAndBackExits()
    {
        assertFalse(RaceCanvas.hasSavedGame);
        int[] downs = {2, 3, 1, 2};
        for (int expected : downs)
        {
            press(DOWN);
            assertEquals(expected, RaceCanvas.menuSelection);
        }
        int[] ups = {1, 3, 2, 1};
        for (int expected : ups)
        {
            press(UP);
            assertEquals(expected, RaceCanvas.menuSelection);
        }
        game.commandAction(RaceCanvas.secondCommand, game);
        // Exiting destroys the MIDlet, clears gameThread and leaves a record behind.
        until(() -> MIDletBridge.getCurrentMIDlet() != AppMidlet.instance, "the MIDlet is destroyed");
        assertNull("the game loop is told to stop", RaceCanvas.gameThread);
        // Record ids in a record store start at 1, so any positive id means a save was written.
        assertTrue("the game is saved", game.getFirstRecordId() > 0);
    }
}
