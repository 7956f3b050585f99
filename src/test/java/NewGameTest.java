/*
 * Walks the mode menu, car select and track select, checking how each one wraps. Grand prix always
 * starts at track 0 and ignores left and right. Once the race starts, trackLength comes from track
 * 0's sections.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameDriver
{
    @Test
    public void modeMenuCarSelectAndTrackSelectWrapAndGrandPrixFixesTheTrack()
    {
        select();
        assertEquals(1, RaceCanvas.menuScreen);
        assertEquals(0, RaceCanvas.menuSelection);
        // The mode menu has three entries, 0 to 2, and wraps both ways.
        press(UP);
        assertEquals("up wraps to Grand prix", 2, RaceCanvas.menuSelection);
        press(DOWN);
        assertEquals("down wraps to Training", 0, RaceCanvas.menuSelection);
        press(DOWN);
        select();
        assertEquals(2, RaceCanvas.screenState);
        assertEquals(1, RaceCanvas.raceMode);
        assertEquals("car select", 0, RaceCanvas.raceState);
        // There are three cars. Left from 0 wraps to 2 and then goes 1, 0, 2, and one right from 2
        // wraps back to 0.
        int[] cars = {2, 1, 0, 2};
        for (int car : cars)
        {
            press(LEFT);
            assertEquals(car, RaceCanvas.selectedCar);
        }
        press(RIGHT);
        assertEquals(0, RaceCanvas.selectedCar);
        press(FIRE);
        assertEquals("track select", 1, RaceCanvas.raceState);
        // There are five tracks. From 0, left goes to 4 and 3, then right goes to 4, wraps to 0
        // and reaches 1.
        int[] tracks = {4, 3, 4, 0, 1};
        int[] keys = {LEFT, LEFT, RIGHT, RIGHT, RIGHT};
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            assertEquals(tracks[i], RaceCanvas.trackIndex);
        }
        back();
        assertEquals("Menu leads to the main menu", 1, RaceCanvas.screenState);
        press(DOWN);
        select();
        // In the mode menu, up wraps from Training to Grand prix, as checked at the start.
        press(UP);
        select();
        assertEquals(2, RaceCanvas.raceMode);
        press(FIRE);
        assertEquals(1, RaceCanvas.raceState);
        assertEquals("grand prix starts at track 0", 0, RaceCanvas.trackIndex);
        press(LEFT);
        press(RIGHT);
        press(RIGHT);
        assertEquals("grand prix fixes the track", 0, RaceCanvas.trackIndex);
        press(FIRE);
        assertEquals("the race", 2, RaceCanvas.raceState);
        // A segment is 256 position units, so trackLength is the segment count shifted by 8. This
        // holds when every section of track 0 is 16 segments.
        assertEquals(RaceCanvas.trackDefs[0].length * 16 << 8, RaceCanvas.trackLength);
    }
}
