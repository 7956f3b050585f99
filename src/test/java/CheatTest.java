/*
 * Checks the digit codes typed in play. type sends each digit as a press and release and then
 * waits two ticks so the game thread has read them. A code typed from the highscore screen does
 * nothing. A false start does not count toward a code. One code ends the race as game over, and
 * another gives the player the win.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest extends GameDriver
{
    static void type(String digits)
    {
        for (char digit : digits.toCharArray())
        {
            game.keyPressed(digit);
            game.keyReleased(digit);
        }
        ticks(2);
    }

    @Test
    public void codesActOnlyInARaceAndAWrongDigitStartsOver()
    {
        press(DOWN);
        select();
        type("4262566737");
        assertEquals("outside a race nothing happens", 0, RaceCanvas.raceState);
        assertEquals(4, RaceCanvas.menuScreen);
        back();

        press(UP);
        newRace(1);
        // The code's first four digits come twice here, and the race is expected to go on, so the
        // repeated digit does not begin a fresh match.
        type("42624262566737");
        assertEquals("a wrong digit is not the start of a new try", 2, RaceCanvas.raceState);
        type("4262566737");
        assertEquals("game over", 6, RaceCanvas.raceState);
        pressAll(FIRE, FIRE);
        assertEquals(1, RaceCanvas.screenState);

        newRace(1);
        game.keyPressed(UP);
        // Up stays held until every car has crossed the line once, and only then is the second
        // code typed.
        until(() -> java.util.Arrays.stream(RaceCanvas.carLapCount).allMatch(lap -> lap > 0), "every car is past the line");
        type("4262946637");
        assertEquals("the race ends with results", 3, RaceCanvas.raceState);
        assertEquals("the player wins", 0, RaceCanvas.racerRanking[0]);
        assertEquals(0, RaceCanvas.carRaceTime[0]);
    }
}
