/*
 * Starts a quick race with car 1 on track 2 and drives it. The Menu key pauses the race, leaving
 * Continue selected with a saved game, and Continue resumes it. The test then exits through Back,
 * zeroes the fields by hand, and checks that loadGame brings every one back from the record,
 * rebuilding the track.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest extends GameDriver
{
    @Test
    public void continueResumesTheRaceAndExitSavesWhatLoadingRestores()
    {
        select();
        press(DOWN);
        select();
        // Right in car select picks car 1, and two rights in track select go from track 0 to 2;
        // each fire moves on a stage.
        pressAll(RIGHT, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(2, RaceCanvas.raceState);
        game.keyPressed(UP);
        // Above speed 60 the car has moved, so the saved positions are not just the grid.
        until(() -> RaceCanvas.carSpeed[0] > 60, "the car drives");
        game.keyReleased(UP);
        back();
        assertEquals(1, RaceCanvas.screenState);
        assertTrue(RaceCanvas.hasSavedGame);
        assertEquals("Continue", RaceCanvas.mainMenuItems[RaceCanvas.menuSelection]);
        int position = RaceCanvas.carPosition[0];
        select();
        assertEquals(2, RaceCanvas.screenState);
        ticks(2);
        // The position has to grow within two ticks, which shows the race runs again and is not
        // merely drawn.
        assertTrue("Continue resumes the race", RaceCanvas.carPosition[0] > position);

        back();
        // This damage is set in the menu after the race, so only the save made on exit can hold
        // it.
        RaceCanvas.damageLevels[1] = 7;
        game.commandAction(RaceCanvas.secondCommand, game);
        until(() -> MIDletBridge.getCurrentMIDlet() != AppMidlet.instance, "the MIDlet exits");
        // The positions are taken after the exit, as the values the save should hold.
        int[] positions = RaceCanvas.carPosition.clone();
        int trackLength = RaceCanvas.trackLength;
        // Each field is reset to a different value, so every check after loadGame proves the value
        // came from the record. trackLength 0 shows that the track was built again.
        RaceCanvas.hasSavedGame = false;
        RaceCanvas.raceState = 0;
        RaceCanvas.raceMode = 0;
        RaceCanvas.trackIndex = 0;
        RaceCanvas.selectedCar = 0;
        RaceCanvas.damageLevels[1] = 0;
        java.util.Arrays.fill(RaceCanvas.carPosition, 0);
        RaceCanvas.trackLength = 0;

        assertTrue(game.loadGame());
        assertTrue(RaceCanvas.hasSavedGame);
        assertEquals(2, RaceCanvas.raceState);
        assertEquals(1, RaceCanvas.raceMode);
        assertEquals(2, RaceCanvas.trackIndex);
        assertEquals(1, RaceCanvas.selectedCar);
        assertEquals(7, RaceCanvas.damageLevels[1]);
        assertArrayEquals(positions, RaceCanvas.carPosition);
        assertEquals("the track is rebuilt", trackLength, RaceCanvas.trackLength);
    }
}
