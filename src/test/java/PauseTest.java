/*
 * pauseApp during a race brings up the main menu with Continue selected, and Select resumes the
 * race. The Menu soft key pauses the race again, and the race state stays 2 the whole time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameDriver
{
    @Test
    public void pauseAppAndMenuInARaceBringTheMenu()
    {
        newRace(0);
        AppMidlet.instance.pauseApp();
        settle();
        assertEquals("pauseApp brings the menu", 1, RaceCanvas.screenState);
        assertEquals("Continue", RaceCanvas.mainMenuItems[RaceCanvas.menuSelection]);
        select();
        assertEquals(2, RaceCanvas.screenState);
        assertEquals(2, RaceCanvas.raceState);
        back();
        assertEquals("Menu brings the menu", 1, RaceCanvas.screenState);
        assertEquals(2, RaceCanvas.raceState);
    }
}
