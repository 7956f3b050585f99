/*
 * Every helper reads or writes RaceCanvas's static fields from the test thread while the game
 * thread updates them. Each wait polls a field such as frameCount, transitionTimer or raceState,
 * with a 30 second cap. Each input helper sends its key or command and then waits ticks, so the
 * game has acted before the caller asserts. Tests build on each other in layers: press and select
 * move through menus, newRace enters a race, betweenTicks edits state safely, and finishRace
 * forces a result. The game is shared, so later classes in the same JVM start from the state
 * earlier ones left.
 */
import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host and drives it as a player
 * would: keys, soft keys and lifecycle calls, with bounded waits on the game thread's ticks.
 */
public abstract class GameDriver
{
    /**
     * Keys are phone keypad digit characters, passed as their char values to keyPressed and
     * keyReleased.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    static RaceCanvas game;
    /** Milliseconds from the key that ends the splash to the end of the set-up. */
    static long setupMillis;

    @BeforeClass
    public static void startMidlet()
    {
        // A second test class in the same JVM returns here, so Headless is launched once and the
        // running game carries over.
        if (game != null)
            return;
        // The arguments ask for an in-memory record store and the system class loader, so
        // AppMidlet is loaded from the test classpath.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMidlet"});
        until(() -> AppMidlet.instance != null, "the MIDlet is created");
        game = AppMidlet.instance.controller;
        // The clock starts just before the key that ends the splash; StartTest requires the whole
        // set-up to take under 4000 ms.
        long keyTime = System.currentTimeMillis();
        game.keyPressed(FIRE);
        until(() -> RaceCanvas.initialized && RaceCanvas.statusText == null, "the game is set up");
        setupMillis = System.currentTimeMillis() - keyTime;
        // A second fire leaves the set-up screen, and settle lets the fade finish, so each class
        // begins in the main menu on New game.
        press(FIRE);
        settle();
    }

    static void until(BooleanSupplier condition, String what)
    {
        // The 30 second cap turns a hung game into a named failure instead of a stuck build;
        // conditions are checked every 5 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            sleep(5);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt becomes a test failure rather than a wait that silently ends early.
            throw new AssertionError(e);
        }
    }

    static void ticks(int n)
    {
        // The target counts from the frame seen now, so with n = 2 at frame 10 the wait ends once
        // frameCount reaches 12.
        int target = RaceCanvas.frameCount + n;
        until(() -> RaceCanvas.frameCount >= target, n + " ticks");
    }

    /** Waits for a pending fade to end, and a tick more for its last frame. */
    static void settle()
    {
        until(() -> RaceCanvas.transitionTimer == 0, "the fade ends");
        ticks(2);
    }

    /** Runs the change just after a tick, so the game thread does not write over it. */
    static void betweenTicks(Runnable change)
    {
        ticks(1);
        // Waiting for a fresh frame and then 20 ms puts the change after that tick's update, so
        // the next tick reads it instead of overwriting it mid-update.
        sleep(20);
        change.run();
    }

    static void press(int key)
    {
        game.keyPressed(key);
        // The release follows at once; driving that needs a held key calls keyPressed alone and
        // releases later.
        game.keyReleased(key);
        ticks(2);
    }

    static void pressAll(int... keys)
    {
        for (int key : keys)
        {
            press(key);
            // Each key waits for any fade it started before the next key is sent.
            settle();
        }
    }

    /** The first soft key: "Select" in the menus, "Help" in a race. */
    static void select()
    {
        softKey(RaceCanvas.firstCommand);
    }

    /** The second soft key: "Back" in the menus, "Menu" in a race. */
    static void back()
    {
        softKey(RaceCanvas.secondCommand);
    }

    static void softKey(Command command)
    {
        // This calls the canvas's commandAction directly, with the canvas as the source, just as
        // the display does for a soft key.
        game.commandAction(command, game);
        ticks(2);
        settle();
    }

    /** From the main menu on "New game": mode 0 training, 1 quick race, 2 grand prix. */
    static void newRace(int mode)
    {
        // The first Select opens the mode menu on Training, and the downs pick the mode. The
        // second Select starts it, and the two fires pass car select (state 0) and track select
        // (state 1).
        select();
        for (int i = 0; i < mode; i++)
            press(DOWN);
        select();
        pressAll(FIRE, FIRE);
        assertEquals(2, RaceCanvas.raceState);
    }

    /**
     * Places the field at the end of the fifth timed lap, during the countdown, and waits for the
     * results: car 'ahead' (none when 0) past the line, the player 100 short of it, the others
     * further back. Every car has raced 3000 ticks.
     */
    static void finishRace(int ahead)
    {
        betweenTicks(() -> {
            // Crossing k falls at position k times trackLength, since the first crossing only
            // starts lap 1, so the sixth crossing ends the fifth timed lap.
            int line = 6 * RaceCanvas.trackLength;
            for (int i = 0; i < 8; i++)
            {
                // With ahead 3, car 3 stands 50 past the line, the player 100 short, and car i 100
                // + 2000·i short. That gives the order 3, 0, 1, 2, 4, 5, 6, 7. With ahead 0 no car
                // is past, and the player, nearest the line, crosses first.
                RaceCanvas.carPosition[i] = i == ahead && i > 0 ? line + 50 : line - 100 - 2000 * i;
                // Every car starts from the same time, so differences in result times come only
                // from the distance each car still has to cover.
                RaceCanvas.carRaceTime[i] = 3000;
            }
        });
        until(() -> RaceCanvas.raceState == 3, "the results");
        settle();
    }
}
