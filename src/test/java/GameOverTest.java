/*
 * Drives the game into game over by a crash with the front left LED already at its limit. The test
 * checks that the race then stands still. Fire returns to the menu with no save in training, while
 * in a quick race it shows results with the player last.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest extends GameDriver
{
    /** Front left LED at 15, and car 1 just ahead on the player's left: the next hit ends it. */
    static void crashIntoCarAhead()
    {
        betweenTicks(() -> {
            RaceCanvas.damageLevels[0] = 15;
            // Car 1 is put 60 ahead and 100 to the left, the geometry that RulesTest shows hits
            // LED 0, the front left one.
            RaceCanvas.carPosition[1] = RaceCanvas.carPosition[0] + 60;
            RaceCanvas.carLateral[1] = RaceCanvas.carLateral[0] - 100;
        });
        until(() -> RaceCanvas.raceState == 6, "the race is over");
        settle();
    }

    @Test
    public void frontDamagePast15EndsTheRaceThenMenuInTrainingOrResultsInARace()
    {
        newRace(0);
        crashIntoCarAhead();
        int position = RaceCanvas.carPosition[0];
        ticks(3);
        assertEquals("the race stands still", position, RaceCanvas.carPosition[0]);
        press(FIRE);
        settle();
        assertEquals("training goes back to the menu", 1, RaceCanvas.screenState);
        assertFalse(RaceCanvas.hasSavedGame);

        newRace(1);
        crashIntoCarAhead();
        press(FIRE);
        assertEquals("results", 3, RaceCanvas.raceState);
        assertEquals(0, RaceCanvas.racerRanking[7]);
        // 9:59.9 is the largest time formatTime prints, and the player gets it here for not
        // finishing.
        assertTrue(RaceCanvas.resultLines[7].startsWith("You ") && RaceCanvas.resultLines[7].endsWith(" 9:59.9"));
    }
}
