/*
 * Seeds a best lap for track 2, opens the highscore screen and lets it step through the five
 * tracks on its own, checking each name, driver and time line.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighscoreTest extends GameDriver
{
    @Test
    public void bestLapAndDriverPerTrackCyclingThroughTheFiveTracks()
    {
        // 1234 is printed as 2:03.4, the same value formatTime gives in RulesTest.
        RaceCanvas.bestLapTimes[2] = 1234;
        RaceCanvas.bestLapDriver[2] = 3;
        press(DOWN);
        select();
        assertEquals(4, RaceCanvas.menuScreen);
        for (int track = 0; track < 5; track++)
        {
            String name = "    " + RaceCanvas.trackNames[track];
            // The screen changes track by itself, so the test waits for the name and then one more
            // tick before it reads the other lines.
            until(() -> name.equals(RaceCanvas.trackInfoLines[1]), name);
            ticks(1);
            assertEquals(name, RaceCanvas.trackInfoLines[1]);
            assertEquals(track == 2 ? "    Top Shot " : "    ........", RaceCanvas.trackInfoLines[3]);
            assertEquals(track == 2 ? "    2:03.4" : "    ........", RaceCanvas.trackInfoLines[5]);
        }
        back();
        assertEquals(0, RaceCanvas.menuScreen);
        assertEquals("Highscore", RaceCanvas.mainMenuItems[RaceCanvas.menuSelection]);
    }
}
