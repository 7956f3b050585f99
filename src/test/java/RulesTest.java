/*
 * Calls the game's own methods on the shared static fields while the game waits in the main menu.
 * The areas covered are car collisions and damage, off-road handling, time formatting, the sine
 * table, track building and the saved state. Each test puts back the fields the menu depends on,
 * such as raceState and trackIndex.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Test;

/** The rules under the jobs, run through the game's own methods while it waits in the menu. */
public class RulesTest extends GameDriver
{
    /** Car 0 and car 1 touch: k is car 0's position minus car 1's; returns the LED hit, or -1. */
    static int collide(int k, int lateral0, int lateral1, int speed0, int speed1)
    {
        // Damage is cleared first, so the only LED above zero afterwards is the one this collision
        // hit. LEDs are checked in order 0 to 3.
        java.util.Arrays.fill(RaceCanvas.damageLevels, (byte) 0);
        RaceCanvas.carLateral[0] = lateral0;
        RaceCanvas.carLateral[1] = lateral1;
        RaceCanvas.carSpeed[0] = speed0;
        RaceCanvas.carSpeed[1] = speed1;
        game.resolveCarCollision(0, 1, k);
        for (int led = 0; led < 4; led++)
            if (RaceCanvas.damageLevels[led] > 0)
                return led;
        return -1;
    }

    @Test
    public void collisionsSwapSpeedAndDamageTheLedOnTheSideHit()
    {
        // A k of -60 puts car 0 60 behind car 1, and a lateral of -100 puts car 1 on the left.
        // With speeds 180 and 100, the rear car drops to 100 / 2 = 50. The front car gains 180 −
        // 100 = 80, capped at 64, giving 164.
        assertEquals("running into a car ahead on the left", 0, collide(-60, 0, -100, 180, 100));
        assertEquals("the rear car drops to half the front's speed", 50, RaceCanvas.carSpeed[0]);
        assertEquals("the front car gains the difference, at most 64", 164, RaceCanvas.carSpeed[1]);
        assertEquals("running into a car ahead on the right", 1, collide(-60, 0, 100, 180, 100));
        // Here car 1 at 120 runs into car 0 at 100 from behind. Car 0 gains the difference of 20,
        // ending at 120, and the rear left LED is hit.
        assertEquals("hit from behind on the left", 2, collide(60, 0, -100, 100, 120));
        assertEquals(120, RaceCanvas.carSpeed[0]);
        assertEquals("hit from behind on the right", 3, collide(60, 0, 100, 100, 120));
        // A sideways gap of 193 is past the 192 limit, so neither damage nor speed changes, and
        // speed stays at 100.
        assertEquals("more than 192 apart sideways", -1, collide(60, 0, 193, 100, 120));
        assertEquals(100, RaceCanvas.carSpeed[0]);

        // raceState is set to 2 so game over can be seen, and then set back to 0 for the menu.
        RaceCanvas.raceState = 2;
        RaceCanvas.damageLevels[3] = 15;
        game.addDamage(3);
        assertEquals("rear LEDs stop at 15", 15, RaceCanvas.damageLevels[3]);
        assertEquals(2, RaceCanvas.raceState);
        RaceCanvas.damageLevels[1] = 15;
        game.addDamage(1);
        assertEquals("a front LED past 15 ends the race", 6, RaceCanvas.raceState);
        RaceCanvas.raceState = 0;
    }

    @Test
    public void offRoadCapsTheSpeedAt32AndHoldsTheCarAt640()
    {
        RaceCanvas.trackIndex = 0;
        game.buildTrack(0);
        // At 700 the car is past the edge: it is held at 640 and slowed to 32. At -520 it is off
        // road but left where it is, also at 32. At 100 it is on the road and keeps 200.
        int[] laterals = {700, -520, 100};
        int[] held = {640, -520, 100};
        int[] speeds = {32, 32, 200};
        for (int i = 0; i < laterals.length; i++)
        {
            // Position 5·256 is the start of segment 5, matching carSegmentIndex, so updateCar
            // works from a consistent place on track 0.
            RaceCanvas.carPosition[1] = 5 * 256;
            RaceCanvas.carSegmentIndex[1] = 5;
            RaceCanvas.carLapCount[1] = 0;
            RaceCanvas.carSteer[1] = 0;
            RaceCanvas.carLateral[1] = laterals[i];
            RaceCanvas.carSpeed[1] = 200;
            game.updateCar(1);
            assertEquals(speeds[i], RaceCanvas.carSpeed[1]);
            assertEquals(i < 2 ? 1 : 0, RaceCanvas.carOffRoad[1]);
            assertEquals(held[i], RaceCanvas.carLateral[1]);
        }
    }

    @Test
    public void formatTimeClampsToZeroAndNineFiftyNine()
    {
        // Times are in tenths of a second, so 1234 is 123.4 s, or 2:03.4. Values below 0 print as
        // 0:00.0, and values above 5999 print as 9:59.9.
        assertEquals("0:00.0", game.formatTime(-1));
        assertEquals("0:59.9", game.formatTime(599));
        assertEquals("1:00.0", game.formatTime(600));
        assertEquals("2:03.4", game.formatTime(1234));
        assertEquals("9:59.9", game.formatTime(5999));
        assertEquals("9:59.9", game.formatTime(6000));
    }

    @Test
    public void sinLookupMirrorsTheQuarterWaveIntoEachQuadrant()
    {
        // A full turn is 256 units and the sine is scaled to 65536. Angle 32 is an eighth of a
        // turn, giving 65536/√2 ≈ 46340, and −64 wraps to 192, giving −65536.
        int[] angles = {0, 32, 64, 96, 128, 160, 192, 224, 256, -64};
        int[] sines = {0, 46340, 65536, 46340, 0, -46340, -65536, -46340, 0, -65536};
        for (int i = 0; i < angles.length; i++)
            assertEquals("angle " + angles[i], sines[i], RaceCanvas.sinLookup(angles[i]));
        // 24 · 46340 / 65536 is 16.97, so the product is rounded down to 16.
        assertEquals(16, RaceCanvas.sinScaled(32, 24));
    }

    @Test
    public void everyTrackFitsTheSegmentArrays()
    {
        for (int track = 0; track < 5; track++)
        {
            int segments = 0;
            // A track's segment count is the sum of the first value of each section. buildTrack
            // must reach that count, fit it in the segment arrays, and set trackLength to 256
            // units per segment.
            for (int[] section : RaceCanvas.trackDefs[track])
                segments += section[0];
            RaceCanvas.trackIndex = (byte) track;
            game.buildTrack(track);
            assertEquals(segments, RaceCanvas.segCount);
            assertTrue(RaceCanvas.segCount <= RaceCanvas.segDeltaX.length);
            assertEquals(segments << 8, RaceCanvas.trackLength);
            assertTrue(RaceCanvas.trackCycle > 0);
        }
        // Track 0 is put back for the tests that follow.
        RaceCanvas.trackIndex = 0;
    }

    @Test
    public void saveIsReadInTheOrderItIsWrittenRebuildsItsScreenAndABadRecordIsNoSave() throws Exception
    {
        // The current state is written and then replaced by random bytes of the same length. The
        // random record is read and written back. Equal bytes show that readState takes each field
        // in the same order and size that writeState puts it out.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        game.writeState(new DataOutputStream(saved));
        byte[] data = new byte[saved.size()];
        // Seed 1 makes the random record the same on every run.
        new Random(1).nextBytes(data);
        // The screen and race state bytes stay as they are, so the menu goes on.
        System.arraycopy(saved.toByteArray(), 0, data, 0, 6);
        game.readState(new DataInputStream(new ByteArrayInputStream(data)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        game.writeState(new DataOutputStream(written));
        // The real state is restored before the check, so a failure still leaves the game in its
        // menu.
        game.readState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertArrayEquals(data, written.toByteArray());

        // A champion screen (state 5) is saved with car 3 on the most points as racer 4. The
        // ranking is then cleared, so readState must rebuild it to name the leader.
        RaceCanvas.raceState = 5;
        RaceCanvas.carPoints[3] = 9;
        RaceCanvas.carRacerIndex[3] = 4;
        saved.reset();
        game.writeState(new DataOutputStream(saved));
        java.util.Arrays.fill(RaceCanvas.racerRanking, (short) 0);
        game.readState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        RaceCanvas.raceState = 0;
        assertEquals("a restored champion screen names the leader", RaceCanvas.racerNames[4], RaceCanvas.resultLines[1]);

        RaceCanvas.hasSavedGame = true;
        game.saveGame();
        assertTrue(game.loadGame());
        // A three-byte record is too short to read, so loadGame gives false and also clears
        // hasSavedGame.
        byte[] truncated = {1, 0, 0};
        // The first record is the one saveGame just wrote, so loadGame reads the damaged bytes.
        RaceCanvas.recordStore.setRecord(game.getFirstRecordId(), truncated, 0, truncated.length);
        assertFalse(game.loadGame());
        assertFalse("a bad record is no saved game", RaceCanvas.hasSavedGame);
    }
}
