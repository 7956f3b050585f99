/*
 * Holds and releases keys in a training race and watches the player's car. Cars stay put until the
 * countdown allows them to move. Up accelerates to 256. Laps are counted at each crossing and the
 * best lap is kept. Down brakes to 0. Left and right move the car sideways and set its frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest extends GameDriver
{
    @Test
    public void countdownHoldsTheCarsThenUpDownAndSteeringDriveAndLapsAreTimed()
    {
        newRace(0);
        // Training places the computer's cars anywhere on the track: retire them, so the player
        // never runs into one and loses speed.
        betweenTicks(() -> {
            for (int i = 1; i < 8; i++)
                RaceCanvas.carSpeed[i] = -1;
        });
        // The grid is copied before up is pressed, so any move during the countdown makes the
        // array check fail.
        int[] grid = RaceCanvas.carPosition.clone();
        game.keyPressed(UP);
        // At 13 the countdown is still above 10, the point where the message says cars may move.
        until(() -> RaceCanvas.startCountdown <= 13, "the lights");
        assertArrayEquals("no car moves before the countdown reaches 10", grid, RaceCanvas.carPosition);
        until(() -> RaceCanvas.carSpeed[0] == 256, "full speed");
        ticks(3);
        assertEquals("up accelerates to at most 256", 256, RaceCanvas.carSpeed[0]);
        // Cars start behind the line, so the first crossing only brings the lap count to 1, with
        // nothing timed.
        assertEquals("the first crossing starts the lap", 1, RaceCanvas.carLapCount[0]);
        assertEquals("no lap is timed from the grid", 0, RaceCanvas.bestLapTimes[0]);

        int[] lapTime = new int[1];
        betweenTicks(() -> {
            lapTime[0] = RaceCanvas.carLapTime[0];
            // The lap time is read in the same gap as the jump, 10 units short of the second
            // crossing. The recorded best is that time plus the one to three ticks the car needs
            // to cross.
            RaceCanvas.carPosition[0] = 2 * RaceCanvas.trackLength - 10;
        });
        until(() -> RaceCanvas.carLapCount[0] == 2, "the second crossing");
        int best = RaceCanvas.bestLapTimes[0];
        assertTrue(best > lapTime[0] && best <= lapTime[0] + 3);
        assertEquals("the player's best lap", 0, RaceCanvas.bestLapDriver[0]);
        // Crossing restarts the lap timer, so it is still below 5 a moment later.
        assertTrue("a new lap is timed", RaceCanvas.carLapTime[0] < 5);
        betweenTicks(() -> {
            // Setting 5000 ticks makes this lap slower than the best, so the best must stay
            // unchanged.
            RaceCanvas.carLapTime[0] = 5000;
            RaceCanvas.carPosition[0] = 3 * RaceCanvas.trackLength - 10;
        });
        until(() -> RaceCanvas.carLapCount[0] == 3, "the third crossing");
        assertEquals("a slower lap is not kept", best, RaceCanvas.bestLapTimes[0]);

        game.keyReleased(UP);
        game.keyPressed(DOWN);
        until(() -> RaceCanvas.carSpeed[0] == 0, "the car stops");
        ticks(2);
        assertEquals("down brakes to 0", 0, RaceCanvas.carSpeed[0]);
        game.keyReleased(DOWN);

        // Steering is tried with the car at rest after braking.
        int lateral = RaceCanvas.carLateral[0];
        game.keyPressed(LEFT);
        ticks(4);
        game.keyReleased(LEFT);
        assertTrue(RaceCanvas.carSteer[0] < 0);
        assertTrue("left steers left", RaceCanvas.carLateral[0] < lateral);
        assertEquals(0, RaceCanvas.carFrame[0]);
        lateral = RaceCanvas.carLateral[0];
        game.keyPressed(RIGHT);
        // Right is held three times as long as left had been, and the test expects the car to end
        // at frame 4 with a positive steer.
        ticks(12);
        game.keyReleased(RIGHT);
        assertTrue(RaceCanvas.carSteer[0] > 0);
        assertTrue("right steers right", RaceCanvas.carLateral[0] > lateral);
        assertEquals(4, RaceCanvas.carFrame[0]);
    }
}
