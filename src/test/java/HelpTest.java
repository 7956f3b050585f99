/*
 * Opens Help from the main menu and from a race and follows its Back command each time. shown
 * reads the MIDlet's current Displayable, which is how the test knows whether the form or the
 * canvas is on screen. Help from a race leaves the game paused in the main menu with Continue
 * selected.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class HelpTest extends GameDriver
{
    static Displayable shown()
    {
        return Display.getDisplay(AppMidlet.instance).getCurrent();
    }

    static void helpFormBack()
    {
        assertSame("the help form is shown", game.helpForm, shown());
        assertEquals("Help", game.helpForm.getTitle());
        // The form's own listener is called with its Back command, just as the soft key would call
        // it.
        game.helpCommandListener.commandAction(game.helpBackCommand, game.helpForm);
        until(() -> shown() == game, "the game is shown again");
        settle();
    }

    @Test
    public void helpFormFromTheMenuAndFromARaceAndItsBackShowsTheGame()
    {
        // New game is index 1, and Continue is skipped without a save, so two downs land on index
        // 3, the help item.
        press(DOWN);
        press(DOWN);
        select();
        helpFormBack();
        assertEquals(1, RaceCanvas.screenState);

        newRace(0);
        game.commandAction(RaceCanvas.firstCommand, game);
        until(() -> shown() == game.helpForm, "the help form");
        helpFormBack();
        assertEquals("the race is paused in the menu", 1, RaceCanvas.screenState);
        assertEquals("Continue", RaceCanvas.mainMenuItems[RaceCanvas.menuSelection]);
    }
}
