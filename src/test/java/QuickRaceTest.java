/*
 * finishRace(3) puts car 3 across the line first. The results list the cars by race time, each
 * line being the racer name and formatTime of that car's time, with the player second. Fire
 * returns to the main menu on New game, with nothing to continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuickRaceTest extends GameDriver
{
    @Test
    public void sixthCrossingFinishesWithResultsByTimeAndFireStartsANewGame()
    {
        newRace(1);
        finishRace(3);
        assertEquals("Results", RaceCanvas.resultTitle);
        // This order follows from finishRace: car 3 past the line, then the player, then cars 1 to
        // 7 by distance.
        short[] expected = {3, 0, 1, 2, 4, 5, 6, 7};
        for (int place = 0; place < 8; place++)
        {
            int car = expected[place];
            assertEquals(car, RaceCanvas.racerRanking[place]);
            assertEquals(RaceCanvas.racerNames[RaceCanvas.carRacerIndex[car]] + " " + game.formatTime(RaceCanvas.carRaceTime[car]),
                RaceCanvas.resultLines[place]);
            if (place > 0)
                assertTrue(RaceCanvas.carRaceTime[car] > RaceCanvas.carRaceTime[expected[place - 1]]);
        }
        assertTrue(RaceCanvas.resultLines[1].startsWith("You "));
        press(FIRE);
        settle();
        assertEquals(1, RaceCanvas.screenState);
        assertFalse("Continue is disabled", RaceCanvas.hasSavedGame);
        // Index 1 is New game, since Continue is disabled.
        assertEquals(1, RaceCanvas.menuSelection);
    }
}
