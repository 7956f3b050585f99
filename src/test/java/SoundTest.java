/*
 * Watches the sounds through the private clip field of RaceCanvas.soundPlayer, a javax.sound Clip.
 * playing compares the clip's frame length with that of the named file under /res and waits until
 * the clip's position is past 0. A menu key plays a beep, and the start lights play two sounds as
 * the countdown passes 10. Each new sound leaves the previous clip closed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.Test;

public class SoundTest extends GameDriver
{
    /** Waits until the game's player holds the named file, in a line that has played. */
    static Clip playing(String file) throws Exception
    {
        int frames = AudioSystem.getAudioFileFormat(RaceCanvas.class.getResource("/res/" + file)).getFrameLength();
        Clip[] clip = new Clip[1];
        until(() -> {
            try
            {
                Field field = RaceCanvas.soundPlayer.getClass().getDeclaredField("clip");
                field.setAccessible(true);
                clip[0] = (Clip) field.get(RaceCanvas.soundPlayer);
                return clip[0].getFrameLength() == frames && clip[0].getLongFramePosition() > 0;
            }
            catch (Exception e)
            {
                // A missing player or field only means the sound has not started yet, so the wait
                // goes on.
                return false;
            }
        }, file + " plays");
        return clip[0];
    }

    @Test
    public void menuKeysBeepAndStartLightsSoundOnePlayerAtATime() throws Exception
    {
        press(DOWN);
        Clip beep = playing("beep.wav");
        press(UP);
        newRace(0);
        Clip light = playing("lighta.wav");
        // The first light sounds while the countdown is above 10, up to 30, and the second once it
        // reaches 10.
        assertTrue(RaceCanvas.startCountdown <= 30 && RaceCanvas.startCountdown > 10);
        assertFalse("the menu's player is closed", beep.isOpen());
        playing("lightb.wav");
        assertTrue(RaceCanvas.startCountdown <= 10);
        assertFalse("the first light's player is closed", light.isOpen());
    }
}
