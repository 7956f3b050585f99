/*
 * Plays a five-track grand prix through finishRace and checks the points, the standings lines and
 * the champion screen. standing builds a line the way the game writes it into resultLines: the
 * racer's name, a space and formatPoints of the total.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GrandPrixTest extends GameDriver
{
    static String standing(int car, int points)
    {
        return RaceCanvas.racerNames[RaceCanvas.carRacerIndex[car]] + " " + game.formatPoints(points);
    }

    @Test
    public void pointsStandingsNextTrackAndChampionAfterTheFifth()
    {
        newRace(2);
        finishRace(3);
        press(FIRE);
        assertEquals("standings", 4, RaceCanvas.raceState);
        int[] cars = {3, 0, 1, 2, 4, 5, 6, 7};
        // The first five places score 10, 5, 3, 2 and 1, and the rest score nothing.
        int[] points = {10, 5, 3, 2, 1, 0, 0, 0};
        for (int place = 0; place < 8; place++)
        {
            assertEquals(points[place], RaceCanvas.carPoints[cars[place]]);
            assertEquals(standing(cars[place], points[place]), RaceCanvas.resultLines[place]);
        }
        // Each of the next four races uses ahead 0, so the order is player, car 1, car 2, car 3.
        // The totals become player 5 + 4·10 = 45, car 1 3 + 4·5 = 23, car 3 10 + 4·2 = 18 and car
        // 2 2 + 4·3 = 14, as checked below.
        for (int track = 1; track < 5; track++)
        {
            press(FIRE);
            assertEquals("the next track", track, RaceCanvas.trackIndex);
            assertEquals(1, RaceCanvas.raceState);
            press(FIRE);
            assertEquals(2, RaceCanvas.raceState);
            finishRace(0);
            press(FIRE);
            assertEquals(4, RaceCanvas.raceState);
        }
        assertEquals(standing(0, 45), RaceCanvas.resultLines[0]);
        assertEquals(standing(1, 23), RaceCanvas.resultLines[1]);
        assertEquals(standing(3, 18), RaceCanvas.resultLines[2]);
        assertEquals(standing(2, 14), RaceCanvas.resultLines[3]);
        press(FIRE);
        assertEquals("the champion", 5, RaceCanvas.raceState);
        assertEquals("Champion:", RaceCanvas.resultTitle);
        assertEquals(RaceCanvas.racerNames[0], RaceCanvas.resultLines[1]);
        assertEquals("You won!", RaceCanvas.resultLines[6]);
        press(FIRE);
        settle();
        assertEquals(1, RaceCanvas.screenState);
        // A finished grand prix leaves nothing to continue.
        assertFalse(RaceCanvas.hasSavedGame);
    }
}
