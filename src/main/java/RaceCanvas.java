/*
 * Runs a pseudo-3D car racing game on a 128x127 MIDP canvas, with its menus, help, save data and
 * rendering all held in static fields of this one class. A background thread started by
 * startGameThread calls initGame once and then tickFrame roughly every 100 ms. Key presses arrive
 * on the UI thread, are queued by keyPressed, and are replayed on the game thread by
 * processKeyQueue. Each tick advances either the menus (screenState 1) or the race flow
 * (screenState 2, with its sub-state in raceState), draws into an off-screen back buffer, and
 * repaints; paint only copies that buffer and adds overlays. Track geometry is built from
 * trackDefs into per-segment arrays and projected slot by slot around the player's car, and car
 * physics, AI and collisions work on positions counted in 1/256 of a segment.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RaceCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Message shown with the progress bar. While it is non-null, showStatus refuses a new message
     * and handleKeyEvent drops every key.
     */
    static String statusText;
    /**
     * Percent value for drawProgressBar, set by setProgress and reset to 0 when a message is shown
     * or cleared.
     */
    static byte progressValue;
    static AppMidlet midlet = null;
    /**
     * Graphics of the 128x127 off-screen image below. Every game screen is drawn into it during a
     * tick, and paint then copies the image to the display.
     */
    static Graphics backBuffer;
    static Image backBufferImage;
    static Image logoImage;
    static boolean initialized;
    /**
     * Set by requestRedraw and cleared by updateScreen. tickFrame redraws the back buffer only
     * while it is set.
     */
    static boolean redrawPending;
    /**
     * The game loop in run() keeps going while this is non-null, and stopThread clears it to end
     * the loop.
     */
    static Thread gameThread;
    static Command firstCommand;
    static Command secondCommand;
    /**
     * True until the splash has been shown for 5 seconds or a key is pressed. While it is set,
     * paint shows only the splash.
     */
    static boolean splashVisible;
    static Image splashImage;
    /**
     * 0 is the logo after start-up, 1 the menus, 2 the race flow. It is changed through
     * setScreenState so that the soft key labels follow.
     */
    static byte screenState;
    static boolean busy;
    /**
     * Each row is a sequence of keypad digits that handleKeyEvent matches as keys arrive. When a
     * whole row has been typed, onCheatEntered receives that row's index.
     */
    final static int cheatCodes[][];
    static
    {
        statusText = null;
        progressValue = 0;
        initialized = false;
        redrawPending = true;
        gameThread = null;
        firstCommand = null;
        secondCommand = null;
        splashVisible = true;
        splashImage = null;
        screenState = 0;
        busy = false;
        final int aCheatCode[][] =
        {
            {
                4, 2, 6, 2, 5, 6, 6, 7, 3, 7
            }, {
                4, 2, 6, 2, 9, 4, 6, 6, 3, 7
            }
        };
        cheatCodes = aCheatCode;
    }

    /**
     * Number of digits matched so far for each row of cheatCodes.
     */
    static int cheatProgress[] = new int[cheatCodes.length];
    static int lastKeyCode = -1;
    /**
     * Held state by slot from mapGameAction: 0 up, 1 down, 2 left, 3 right, 4 fire. It is written
     * on the UI thread and read by updatePlayerInput on the game thread.
     */
    static boolean keysHeld[] =
    {
        false, false, false, false, false
    };
    /**
     * Fixed 16-entry queue shared by the UI thread (queueKey) and the game thread
     * (processKeyQueue). Both lock on the array itself.
     */
    static int keyQueue[] = new int[16];
    static int keyQueueCount = 0;
    /**
     * Tick counter incremented by tickFrame. It drives the menu sway, the highscore track cycle,
     * the car-select bobbing and the 40-tick logo timeout.
     */
    static int frameCount = 0;
    /**
     * While set, paint shows only the wait text. showLoading and hideLoading set and clear it
     * around slow image loads.
     */
    static boolean loadingVisible = false;
    static Random random = new Random();
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Lines produced so far by wrapText. The help text is wrapped lazily, only as far as
     * drawHelpText needs lines.
     */
    static Vector textLines = null;
    static int scrollY;
    static int maxScrollY;
    static int lineHeight;
    static boolean scrolling;
    static int textLength;
    static String helpText;
    static StringBuffer currentLine;
    static StringBuffer currentWord;
    static int currentLineWidth;
    /**
     * Index of the next helpText character to consume. It runs one past the end so that the final
     * word is flushed.
     */
    static int textPos;
    static int spaceWidth;
    static boolean textFinished;
    static int helpMode = 0;
    /**
     * The single record store, opened on the first load or save.
     */
    static RecordStore recordStore = null;
    static String saveStoreName = "Speedmaniasave";
    /**
     * Bitmap font sheet of 10x10 cells. loadBaseImages loads it once, and loadImagesForState never
     * frees it.
     */
    static Image fontImage;
    static Image darkImage;
    static Image widgetsImage;
    static Image menuImage;
    static Image menuCursorImage;
    static Image menuDisabledImage;
    static Image mapImage;
    static Image arrowsImage;
    static Image trackImages[] = new Image[5];
    static Image carShadowImage;
    static Image lightsImage;
    /**
     * Object sprite sheets at the three sizes listed in glyphScales, indexed by level 0..2.
     */
    static Image gfxImages[] = new Image[3];
    static Image backgroundImages[] = new Image[5];
    static Image flagImage;
    static Image damageImage;
    static Image lapLedsImage;
    static Image carImages[] = new Image[3];
    static Image carSmokeImage;
    static int loadCounter = 0;
    /**
     * Stone sprites drawn by drawObjectPair on tracks 2 and 3, indexed by the slot's depth factor
     * 0..2.
     */
    static Image stoneImages[] =
    {
        null, null, null
    };
    static Image diacImage;
    /**
     * At most one player is open at a time, because playSound closes the previous one before
     * creating the next.
     */
    static Player soundPlayer;
    static final String soundFileNames[] =
    {
        "beep.wav", "hit.wav", "lighta.wav", "lightb.wav"
    };
    /**
     * A quarter sine wave in 65 entries, scaled so that 65536 stands for 1.0. sinLookup mirrors it
     * across a 256-step cycle.
     */
    static int sineTable[] =
    {
        0, 1608, 3215, 4821, 6423, 8022, 9615, 11203, 12785, 14358,
        15923, 17478, 19023, 20557, 22077, 23585, 25079, 26557, 28019, 29465,
        30892, 32301, 33691, 35060, 36409, 37735, 39039, 40319, 41574, 42805,
        44010, 45189, 46340, 47463, 48558, 49623, 50659, 51664, 52638, 53580,
        54490, 55367, 56211, 57021, 57796, 58537, 59243, 59913, 60546, 61144,
        61704, 62227, 62713, 63161, 63571, 63943, 64276, 64570, 64826, 65042,
        65220, 65358, 65456, 65516, 65536
    };
    /**
     * The per-track colour tables from here on are indexed by trackIndex 0..4. Values with an 0xff
     * top byte are passed to setColor, which uses only the low 24 bits.
     */
    static final int skyColors[] =
    {
        0x96dff0, 0x8fe9fc, 0xcddbec, 0x1cbbff, 0x012266
    };
    static final int barColors[] =
    {
        0x808080, 0x808080, 0x808080, 0x808080, 0x808080
    };
    static final int barTopColors[] =
    {
        0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0, 0xc0c0c0
    };
    static final int horizonColors[] =
    {
        0x62a7bc, 0xf7b982, 0x323a07, 0x776a5a, 0x0
    };
    static final int shadeColors[] =
    {
        0xff808080, 0xffe0a070, 0xff808080, 0xff808080, 0xff404040
    };
    static final int darkColors[] =
    {
        0xffc0c0c0, 0xffc0c0c0, 0xffc0c0c0, 0xffc0c0c0, 0xffc0c0c0
    };
    static final int blackColors[] =
    {
        0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000
    };
    static final int kerbColorA[] =
    {
        0xffff0000, 0xffc08040, 0xffc0c0c0, 0xffc0c0c0, 0xffff0000
    };
    static final int kerbColorB[] =
    {
        0xffffffff, 0xffc08080, 0xffd0d0d0, 0xffd0d0d0, 0xffffffff
    };
    static final int groundColors[] =
    {
        0xffc0c040, 0xfff7b982, 0xff009000, 0xff805040, 0xff404070
    };
    static final int roadColors[] =
    {
        0xffb0b040, 0xffe7b077, 0xff107000, 0xff604040, 0xff303050
    };
    static final int skyFogColors[] =
    {
        0xffb0b080, 0xffe0a070, 0xff004000, 0xff403030, 0xff303040
    };
    /**
     * Pixel offsets (x, y) for each transition phase, two bytes per phase. drawTransition reads
     * entries phase * 2 and phase * 2 + 1.
     */
    static final byte tileOffsets[] =
    {
        0, 0, 1, 1, 1, 0, 0, 1
    };
    static String mainMenuItems[] =
    {
        "Continue", "New game", "Highscore", "Help"
    };
    static String modeMenuItems[] =
    {
        "Training", "Quick race", "Grand prix"
    };
    /**
     * Label/value pairs for the highscore screen. updateTrackInfo rewrites entries 1, 3 and 5 on
     * each call.
     */
    static String trackInfoLines[] =
    {
        "Track:      ", "???", "Driver:     ", "???", "Best lap:   ", "???"
    };
    Form helpForm;
    Command helpBackCommand;
    CommandListener helpCommandListener;
    /**
     * Set once a race has been started. It makes the menu offer Continue and decides whether
     * saveGame writes the full state.
     */
    static boolean hasSavedGame = false;
    /**
     * LED centres on the damage panel. They are relative to the panel's corner until
     * drawDamageLeds adds the panel position (112, 95) to them in place.
     */
    static int ledX[] =
    {
        0, 11, 0, 11
    };
    static int ledY[] =
    {
        0, 0, 23, 23
    };
    /**
     * Sixteen colours, one for each damage level 0..15.
     */
    static final int ledColors[] =
    {
        0xff008000, 0xff00c000, 0xff00ff00, 0xff40ff00, 0xff80ff00, 0xff80ff00, 0xffc0ff00, 0xffffff00, 0xffffc000, 0xffff8000,
        0xffff4000, 0xffff0000, 0xffc00000, 0xff800000, 0xff400000, 0xff000000
    };
    /**
     * One (x, y) pair per track, giving where drawTrackSelect puts the dot, measured from the map
     * image's top-left corner.
     */
    static final short mapDotPositions[] =
    {
        21, 99, 16, 34, 110, 87, 109, 16, 77, 100
    };
    static final String trackNames[] =
    {
        "Beach", "Desert", "The hills", "Mountains", "City"
    };
    /**
     * Radius 0..5 of the track-select dot, advanced once per tick by updatePulse.
     */
    static int pulseRadius = 0;
    /**
     * Four shorts per sprite, {x, y, w, h} on the full-size gfx sheet, so sprite n starts at entry
     * 4n.
     */
    static final short glyphRects[] =
    {
        0, 0, 28, 20, 28, 0, 28, 20, 56, 0,
        28, 20, 0, 21, 14, 14, 0, 35, 14, 14,
        0, 49, 14, 14, 14, 49, 14, 14, 14, 21,
        14, 28, 28, 21, 14, 42, 63, 21, 21, 21,
        42, 28, 14, 35, 56, 21, 7, 42, 77, 42,
        7, 14, 70, 42, 7, 14, 70, 56, 7, 14,
        77, 56, 7, 7, 42, 21, 14, 7
    };
    /**
     * Size percent of each gfx sheet level. The trailing 0 ends the level search in
     * drawGlyphScaled.
     */
    static final short glyphScales[] =
    {
        100, 70, 40, 0
    };
    /**
     * Per-segment track data filled by addSegment for indices 0 to segCount - 1. It holds the
     * lateral and vertical change per segment (used as curvature by updateCamera), the heading and
     * road width at the segment's start, the left, right and centre object types (-1 for none),
     * and the centre object's lateral offset.
     */
    static int segDeltaX[];
    static int segDeltaY[];
    static int segStartHeading[];
    static int segWidthDelta[];
    static int segStartWidth[];
    static byte segLeftType[];
    static byte segRightType[];
    static byte segCenterType[];
    static int segObjectOffset[];
    static
    {
        segDeltaX = new int[1024]; // max nr of segments
        segDeltaY = new int[segDeltaX.length];
        segStartHeading = new int[segDeltaX.length];
        segWidthDelta = new int[segDeltaX.length];
        segStartWidth = new int[segDeltaX.length];
        segLeftType = new byte[segDeltaX.length];
        segRightType = new byte[segDeltaX.length];
        segCenterType = new byte[segDeltaX.length];
        segObjectOffset = new int[segDeltaX.length];
    }

    /**
     * Number of segments built so far. trackLength equals segCount * 256, because positions count
     * 256 units per segment.
     */
    static int segCount = 0;
    static int trackLength = 0;
    /**
     * Running width and heading carried from one addSegment call to the next. resetTrackBuild
     * starts them at 1024 and 0.
     */
    static int nextSegWidth;
    static int nextSegHeading = 0;
    /**
     * Total heading change over one lap, used to wrap the heading for background scrolling. It is
     * 2048 when a track's bends sum to zero.
     */
    static int trackCycle = 2048;
    /**
     * Spectator x step per tick, indexed by spectatorSpeedIdx. dotScales gives the matching draw
     * size, so faster dots are drawn larger.
     */
    static final short driftSteps[] =
    {
        3, 2, 1
    };
    static final short dotScales[] =
    {
        100, 85, 70
    };
    static short spectatorX[] = new short[4];
    static short spectatorYJitter[] = new short[4];
    static short spectatorSpeedIdx[] = new short[4];

    /**
     * On each track, a segment gets a side object with chance 1 in objectChances[track].
     * objectTypes lists the sprite indices to pick from.
     */
    static final byte objectChances[] =
    {
        5, 20, 3, 3, 6
    };
    static final byte objectTypes_t0[] =
    {
        5, 7
    };
    static final byte objectTypes_t1[] =
    {
        6, 10
    };
    static final byte objectTypes_t2[] =
    {
        5, 8, 5, 9
    };
    static final byte objectTypes_t3[] =
    {
        5, 8, 9, 8
    };
    static final byte objectTypes_t4[] =
    {
        12, 13, 14, 15
    };
    static final byte objectTypes[][] =
    {
        objectTypes_t0, objectTypes_t1, objectTypes_t2, objectTypes_t3, objectTypes_t4
    };
    /**
     * Lateral offset of the centre object for the segment being built. buildSection sets it, and
     * pickCenterObject may push it outward.
     */
    static int objectOffset = 0;
    /**
     * One array per track of sections {segment count, total heading change, total height change,
     * total width change}. buildSection spreads each total evenly over the section's segments.
     */
    final static int trackDefs[][][] =
    {
        {
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            },
            {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            },
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            },
            {
                16, 0, 0, 0
            }
        }, {
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                2, 0, 128, 0
            }, {
                2, 0, -128, 0
            }, {
                1, 0, -128, 0
            },
            {
                2, 0, 128, 0
            }, {
                16, -512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -512, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 256, 0
            },
            {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }
        }, {
            {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                2, 0, 128, 0
            }, {
                2, 0, -128, 0
            }, {
                1, 0, -128, 0
            }, {
                2, 0, 128, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, 0, 0
            },
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                2, 0, 128, 0
            }, {
                2, 0, -128, 0
            }, {
                1, 0, -128, 0
            }, {
                2, 0, 128, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 512, 256, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -256, 0
            }, {
                8, -1024, 0, 0
            },
            {
                8, -1024, 0, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, -256, 0
            }
        }, {
            {
                16, -512, 0, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -512, 0
            }, {
                16, 512, -512, 0
            }, {
                16, 512, -256, 0
            }, {
                1, 0, 128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, 128, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                8, 1024, 0, 0
            }, {
                16, 512, -512, 0
            },
            {
                16, 0, -256, 0
            }, {
                8, -1024, 0, 0
            }, {
                8, -1024, 0, 0
            }, {
                16, 0, 256, 0
            }, {
                16, 0, 512, 0
            }, {
                8, 1024, 0, 0
            }, {
                8, 1024, 0, 0
            }, {
                16, 0, -256, 0
            }, {
                16, 0, -512, 0
            }, {
                8, -1024, 0, 0
            }, {
                8, -1024, 0, 0
            }, {
                16, 0, 512, 0
            }, {
                16, 0, 0, 0
            },
            {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                1, 0, 128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, 128, 0
            }, {
                16, 0, -256, 0
            }, {
                16, -512, -512, 0
            }, {
                8, -1024, 0, 0
            }, {
                16, -512, 256, 0
            }, {
                16, 0, 512, 0
            }, {
                16, -1024, 0, 0
            }, {
                8, 1024, 0, 0
            }, {
                16, 1024, 256, 0
            },
            {
                16, 1024, 512, 0
            }, {
                16, 1024, 256, 0
            }, {
                1, 0, 128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, -128, 0
            }, {
                1, 0, 128, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 512, 0
            }, {
                16, 0, 256, 0
            }
        }, {
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 0, 0, 0
            },
            {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            },
            {
                16, 0, 0, 0
            }, {
                16, -1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, -512, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 512, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 0, 0, 0
            }, {
                16, 1024, 0, 0
            }, {
                16, 0, 0, 0
            }
        }
    };
    static int[] aiStates = new int[4];
    static int[] aiTargets = new int[4];
    static int frameTick = 0;
    static int idleTicks = 0;
    /**
     * Indices of the cars on the slot being drawn, sorted far to near by drawRoad.
     */
    static int drawOrder[] = new int[8];
    static int carsOnSegment;
    /**
     * Sprite level for each view slot, filled by loadBaseImages as slot * 3 / 10.
     */
    static int depthFactors[];
    /**
     * Car indices in finishing order or points order, as left by sortByRaceTime or sortByPoints.
     */
    static short racerRanking[] = new short[8];
    /**
     * relativeOffsets[i][j] is car i's lap position minus car j's, wrapped to within half a lap. A
     * positive value means i is ahead of j.
     */
    int relativeOffsets[][] = new int[8][8];
    /**
     * Screen point and scale left by the last projectCamera call, or by drawCar's interpolation
     * for far slots.
     */
    static int cameraY;
    static int cameraX;
    static int cameraZoom;
    /**
     * Screen point where the player's smoke trail starts, set by drawPlayerCar before each draw.
     */
    short trailX;
    short trailY;
    /**
     * Points for finishing first through eighth.
     */
    static final int pointsTable[] =
    {
        10, 5, 3, 2, 1, 0, 0, 0
    };
    /**
     * Index 0 is the player, and the other cars draw their drivers from indices 1..12. Names are
     * padded so that result lines line up.
     */
    static final String racerNames[] =
    {
        "You      ", "J. Diesel", "Fire Mark", "Top Shot ", "Mad Ed   ", "Wheely   ",
        "Billy Gas", "SpeeDEric", "Full Gas ", "Bob Ped  ", "EricaWild", "Kathy Cat", "Jo Destro"
    };
    /**
     * Scratch arrays for updateAiCar: each other car's distance ahead of the AI car, its lateral
     * difference, and the absolute value of that difference.
     */
    static int relPairOffset[] = new int[8];
    static int relLateral[] = new int[8];
    static int relLateralAbs[] = new int[8];
    /**
     * Smoke puff positions, with index 0 at the car. trailLength entries are in use, up to
     * trailMaxLength.
     */
    static short trailXs[] = new short[6];
    static short trailYs[] = new short[6];
    static short trailLength = 0;
    static short trailMaxLength = 0;
    static String resultTitle;
    /**
     * Up to ten lines for the results screens. A null line draws nothing.
     */
    static String resultLines[] = new String[10];
    /**
     * 0 is the main menu, 1 the mode menu, 3 the help text, 4 the highscore screen.
     */
    static byte menuScreen = 0;
    /**
     * Highlighted row of the current menu. -1 highlights nothing.
     */
    static byte menuSelection = 1;
    /**
     * Race start countdown in ticks, running from 40 down to 0. Cars begin moving once it reaches
     * 10.
     */
    static byte startCountdown = 0;
    /**
     * Frames left in the current screen transition, from 4 down to 0. pendingScreen takes effect
     * when it reaches 0.
     */
    static byte transitionTimer = 0;
    static byte pendingScreen = -1;
    /**
     * 0 is training, 1 quick race, 2 grand prix.
     */
    static byte raceMode = 0;
    /**
     * 0 car select, 1 track select, 2 racing, 3 race results, 4 standings, 5 champion, 6 race over
     * for the player.
     */
    static byte raceState = 0;
    static byte trackIndex = 0;
    /**
     * Background x shift in pixels computed by updateCamera, in the range -127..127.
     */
    static int viewOffset = 0;
    /**
     * Camera track position, 128 units behind the player's car.
     */
    static int cameraPosition = 0;
    static int segmentFraction = 0;
    static int playerSegment = 0;
    /**
     * Best lap per track in ticks, with 0 meaning none yet. bestLapDriver holds that driver's
     * racerNames index.
     */
    static int bestLapTimes[] = new int[5];
    static byte bestLapDriver[] = new byte[5];
    /**
     * Per-car state, where index 0 is the player. carPosition keeps growing as the car drives, at
     * 256 units per segment. carSpeed is the number of units added per tick, and -1 marks a car
     * that has finished.
     */
    static int carLateral[] = new int[8];
    static int carJumpHeight[] = new int[8];
    static int carPosition[] = new int[8];
    static int carFrame[] = new int[8];
    static int carSpeed[] = new int[8];
    static int carSteer[] = new int[8];
    /**
     * Current lap time in ticks. It stays -1 until the car first crosses the start line.
     */
    static int carLapTime[] = new int[8];
    static int carRaceTime[] = new int[8];
    static int carPoints[] = new int[8];
    /**
     * 1 while the car is beyond the road edge, which caps its speed at 32.
     */
    static byte carOffRoad[] = new byte[8];
    static byte carRacerIndex[] = new byte[8];
    static byte carSpriteIndex[] = new byte[8];
    /**
     * Four player damage counters, each 0..15. Counters 0 and 1 grow when the player runs into a
     * car ahead, counters 2 and 3 when the player is hit from behind.
     */
    static byte damageLevels[] = new byte[4];
    static byte selectedCar = 0;
    /**
     * Screen x, screen y, road width, and the screen size of 256 lateral units for each of the ten
     * view slots, filled by projectSegment.
     */
    static int segScreenX[] = new int[10];
    static int segScreenY[] = new int[10];
    static int segScreenWidth[] = new int[10];
    static int segScreenStep[] = new int[10];
    /**
     * World data for each view slot: its segment, its lateral and vertical offset from the camera,
     * its depth and its road width.
     */
    static int slotSegment[] = new int[10];
    static int slotX[] = new int[10];
    static int slotY[] = new int[10];
    static int slotDepth[] = new int[10];
    static int slotWidth[] = new int[10];
    /**
     * 1 when the camera's segment index is odd. drawRoad uses it so that each road stripe stays
     * attached to its segment.
     */
    static int segParity = 0;
    /**
     * Smallest projected y among the slots, and the slot that reached it. Road beyond that slot is
     * hidden behind a crest.
     */
    static int horizonY = 0;
    static int farthestSlot = 0;
    /**
     * Values derived from carPosition by updateCarSegment: fraction within the segment, segment
     * index, lap count, and position within one lap.
     */
    static int carSegFraction[] = new int[8];
    static int carSegmentIndex[] = new int[8];
    static int carLapCount[] = new int[8];
    static int carTrackPos[] = new int[8];

    /**
     * Paints at once, so the message is on screen before the slow work that follows. A message
     * already showing is kept.
     */
    void showStatus(String s)
    {
        if (statusText != null)
            return;
        statusText = s;
        progressValue = 0;
        repaint();
        serviceRepaints();
    }

    void clearStatus()
    {
        statusText = null;
        progressValue = 0;
    }

    /**
     * Paints synchronously and yields, so the bar updates between the loading steps running on the
     * game thread.
     */
    void setProgress(int value)
    {
        progressValue = (byte) value;
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Draws a bar up to 123 px long near the bottom of the screen. For example, 50 percent fills
     * 50 * 123 / 100 = 61 px.
     */
    void drawProgressBar(Graphics g)
    {
        if (statusText == null)
            return;
        int barW = 123;
        int barH = 8;
        int y = 127 - barH - 1;
        int fill = progressValue * barW / 100;
        g.setColor(0x808080);
        g.drawRect(0, y, barW + 4, barH + 4);
        g.setColor(0xc0c0c0);
        g.fillRect(2, y + 2, fill, barH);
    }

    /**
     * Replaces both soft commands. Removal errors are ignored, which covers the first call, when
     * no commands exist yet.
     */
    public void setSoftKeys(String firstLabel, String secondLabel)
    {
        try
        {
            removeCommand(firstCommand);
            removeCommand(secondCommand);
        }
        catch (Exception _ex) { }
        firstCommand = new Command(firstLabel, Command.OK, 1);
        secondCommand = new Command(secondLabel, Command.EXIT, 1);
        addCommand(firstCommand);
        addCommand(secondCommand);
    }

    /**
     * Feeds the soft commands into keyPressed as the codes -1000 and -1001. They then go through
     * the same queue as keys, and handleKeyEvent maps them to actions 65536 and 65537.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == firstCommand)
            keyPressed(-1000);
        else
            if (command == secondCommand)
            keyPressed(-1001);
        return;
    }

    void setupMenuCommands()
    {
        setCommandListener(this);
        setSoftKeys("Select", "Back");
    }

    /**
     * The help form's Back command hands the display over to AppMidlet.instance.controller.
     */
    public RaceCanvas(AppMidlet appMidlet)
    {
        super();
        helpBackCommand = new Command("Back", Command.BACK, 1);
        helpCommandListener = new CommandListener()
        {

            public void commandAction(Command command, Displayable displayable)
            {
                AppMidlet.instance.showDisplayable(AppMidlet.instance.controller);
            }
        };

        midlet = appMidlet;
    }

    void openMenu()
    {
        resetToMenu();
    }

    /**
     * Runs on the game thread. It repaints every 100 ms for up to 5 seconds, or until keyPressed
     * clears splashVisible, then drops the image and collects garbage.
     */
    void showSplash()
    {
        splashImage = loadImage("logo_distributor");
        long l = System.currentTimeMillis();
        try
        {
            do
            {
                repaint();
                serviceRepaints();
                Thread.yield();
                Thread.sleep(100L);
            }
            while (System.currentTimeMillis() < l + 5000L && splashVisible);

        }
        catch (Exception _ex) { }
        splashVisible = false;
        splashImage = null;
        System.gc();
    }

    /**
     * After initialization, a further start only returns to the menu. Otherwise the thread is
     * created only while gameThread is null.
     */
    void startGameThread()
    {
        if (initialized)
        {
            resetToMenu();
            return;
        }
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The order matters. initialized is set only after the save is loaded and the base images
     * exist, because handleKeyEvent and paint use it to gate game input and drawing.
     */
    void initGame()
    {
        showSplash();
        showStatus("Starting");
        logoImage = loadImage("logo");
        // The logo is drawn into the new back buffer, so it stays on screen while screenState is
        // 0.
        backBufferImage = Image.createImage(128, 127);
        backBuffer = backBufferImage.getGraphics();
        backBuffer.drawImage(logoImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
        logoImage = null;
        System.gc();
        restoreGame();
        loadBaseImages();
        initialized = true;
        setProgress(100);
        clearStatus();
        setupMenuCommands();
    }

    /**
     * run() ends after its current tick, and the state is saved here on the calling thread.
     */
    public void stopThread()
    {
        gameThread = null;
        persistState();
    }

    /**
     * Called by the platform when the canvas leaves the screen; it hands over to midlet.pauseApp.
     */
    protected void hideNotify()
    {
        midlet.pauseApp();
    }

    void exitToMenu()
    {
        System.gc();
        resetToMenu();
    }

    /**
     * Soft key labels change only when the state actually changes. In state 2 the first key reads
     * Help and the second Menu, and handleKeyEvent swaps their actions to match.
     */
    void setScreenState(byte state)
    {
        if (screenState == state)
            return;
        screenState = state;
        if (screenState == 1)
            setSoftKeys("Select", "Back");
        else
            if (screenState == 2)
            setSoftKeys("Help", "Menu");
        return;
    }

    public void requestRedraw()
    {
        redrawPending = true;
    }

    /**
     * Only draws. All game drawing goes to the back buffer during the tick; this copies the
     * buffer, then adds the help overlay in the menus and the progress bar while a message is set.
     */
    public void paint(Graphics g)
    {
        if (splashVisible)
        {
            g.setColor(0xff0000);
            g.fillRect(0, 0, 128, 127);
            if (splashImage != null)
                g.drawImage(splashImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            drawOutlinedText(g, "(C) Example Studio", 128, 127, Graphics.BOTTOM | Graphics.RIGHT,
                             0xffffff, 0);
            return;
        }
        if (loadingVisible)
        {
            drawLoading(g);
            return;
        }
        // Before initialization only state 0 shows the back buffer, which at that point holds the
        // logo.
        if (initialized || screenState == 0)
        {
            if (backBuffer == null)
                return;
            try
            {
                g.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (screenState == 2)
                    ;
                else
                    if (screenState == 1)
                    drawOverlay(g);
                if (statusText != null)
                    drawProgressBar(g);
            }
            catch (Exception _ex)
            {
                return;
            }
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Drawing errors are swallowed so that one bad frame does not stop the loop. redrawPending is
     * cleared either way.
     */
    void updateScreen()
    {
        try
        {
            if (screenState == 1)
                drawMainMenu();
            else
                if (screenState == 2)
                paintState();
        }
        catch (Exception _ex)
        {
            ;
        }
        redrawPending = false;
    }

    /**
     * requestRedraw at the end leaves redrawPending set again, so in states 1 and 2 the back
     * buffer is redrawn on every tick.
     */
    void refreshScreen()
    {
        updateScreen();
        repaint();
        serviceRepaints();
        requestRedraw();
    }

    /**
     * Number keys map to game actions so that keypads without arrow keys work. Keys 1, 3, 7 and 9
     * get codes 65538..65541, which none of the handlers here test for. Other keys fall back to
     * getGameAction, which returns 0 for keys that have no action.
     */
    int mapKeyToAction(int keyCode)
    {
        int action;
        if (keyCode == KEY_NUM2)
            action = UP;
        else
            if (keyCode == KEY_NUM8)
            action = DOWN;
        else
            if (keyCode == KEY_NUM4)
            action = LEFT;
        else
            if (keyCode == KEY_NUM6)
            action = RIGHT;
        else
            if (keyCode == KEY_NUM5)
            action = FIRE;
        else
            if (keyCode == KEY_NUM1)
            action = 65538;
        else
            if (keyCode == KEY_NUM3)
            action = 65540;
        else
            if (keyCode == KEY_NUM7)
            action = 65539;
        else
            if (keyCode == KEY_NUM9)
            action = 65541;
        else
            action = getGameAction(keyCode);
        return action;
    }

    /**
     * Runs on the game thread, called from processKeyQueue for each queued key.
     */
    public void handleKeyEvent(int keyCode)
    {
        lastKeyCode = keyCode;
        if (!initialized)
            return;
        if (statusText != null)
            return;
        // Each cheat row is tracked on its own. A digit that matches the row's next entry advances
        // it; any other key sends that row back to its start.
        for (int j = 0; j < cheatProgress.length; j++)
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                if (keyCode - KEY_NUM0 == cheatCodes[j][cheatProgress[j]])
                {
                    if (++cheatProgress[j] == cheatCodes[j].length)
                    {
                        // onCheatEntered acts only while a race is running; the row's progress is
                        // reset either way.
                        onCheatEntered(j);
                        cheatProgress[j] = 0;
                    }
                }
                else
                {
                    cheatProgress[j] = 0;
                }
            }
            else
            {
                cheatProgress[j] = 0;
            }

        try
        {
            int action;
            // The two soft commands become actions 65536 and 65537, which lie above every Canvas
            // game action.
            if (keyCode == -1000)
                action = 65536;
            else
                if (keyCode == -1001)
                action = 65537;
            else
                action = mapKeyToAction(keyCode);
            if (action == 0)
                return;
            // In state 0 any key skips the logo.
            if (screenState == 0)
                exitToMenu();
            else
                if (screenState == 1)
                handleMenuKey(action);
            else
                if (screenState == 2)
            {
                // Swapped so that the first soft key, labelled Help in state 2, reaches
                // handleStateKey as 65537 (the help form). The second, labelled Menu, arrives as
                // 65536 (back to the menu).
                if (action == 65536)
                    action = 65537;
                else
                    if (action == 65537)
                    action = 65536;
                handleStateKey(action);
            }
        }
        catch (Exception _ex)
        {
            ;
        }
        return;
    }

    /**
     * Returns the key's slot in keysHeld, or -1 when the key is not one of the five game actions.
     */
    int mapGameAction(int keyCode)
    {
        try
        {
            int action = mapKeyToAction(keyCode);
            switch (action)
            {
                case UP:
                    return 0;

                case DOWN:
                    return 1;

                case LEFT:
                    return 2;

                case RIGHT:
                    return 3;

                case FIRE:
                    return 4;
            }
        }
        catch (Exception _ex) { }
        return -1;
    }

    /**
     * Runs on the UI thread. It only clears the held flag; releases are not queued.
     */
    public void keyReleased(int keyCode)
    {
        int slot = mapGameAction(keyCode);
        if (slot >= 0)
        {
            keysHeld[slot] = false;
        }
    }

    /**
     * Called on the UI thread. A key arriving while 16 are already waiting is dropped.
     */
    void queueKey(int keyCode)
    {
        synchronized (keyQueue)
        {
            if (keyQueueCount >= 16)
                return;
            keyQueue[keyQueueCount++] = keyCode;
        }
    }

    /**
     * Handles the keys queued before the tick. Keys that the UI thread queues meanwhile move to
     * the front and wait for the next tick.
     */
    void processKeyQueue()
    {
        int count;
        synchronized (keyQueue)
        {
            // Only the keys present now are handled. handleKeyEvent runs outside the lock, so the
            // UI thread can keep queueing meanwhile.
            count = keyQueueCount;
        }
        try
        {
            for (int i = 0; i < count; i++)
                handleKeyEvent(keyQueue[i]);

        }
        catch (Exception _ex)
        {
            ;
        }
        synchronized (keyQueue)
        {
            // Keys queued during handling sit after count and are moved to the front. For example,
            // if 2 were handled while 1 more arrived, keyQueueCount drops from 3 to 1 and entry 2
            // moves to entry 0.
            keyQueueCount -= count;
            System.arraycopy(keyQueue, count, keyQueue, 0, keyQueueCount);
        }
    }

    /**
     * Runs on the UI thread. While the splash is up, a press only dismisses it and is not queued.
     */
    public void keyPressed(int keyCode)
    {
        if (splashVisible)
        {
            splashVisible = false;
            return;
        }
        try
        {
            int slot = mapGameAction(keyCode);
            if (slot >= 0)
            {
                keysHeld[slot] = true;
            }

            queueKey(keyCode);
        }
        catch (Exception _ex)
        {
            ;
        }
        return;
    }

    /**
     * Polls the clock about every 11 ms and ticks once more than 100 ms have passed. The game thus
     * runs at up to about ten ticks per second, and times counted in ticks are read as tenths of a
     * second by formatTime.
     */
    public void run()
    {
        initGame();
        long lastTick = 0L;
        // An exception thrown in a tick is dropped and the loop carries on.
        while (gameThread != null)
            try
            {
                for (; ; )
                {
                    Thread.sleep(1L);
                    long now = System.currentTimeMillis();
                    if (now > lastTick + 100L)
                    {
                        lastTick = now;
                        tickFrame();
                        break;
                    }
                    Thread.sleep(10L);
                }
            }
            catch (Exception _ex)
            {
            }
    }

    /**
     * Keys are handled before the update, so input affects this tick's state and drawing.
     */
    void tickFrame()
    {
        frameCount++;
        processKeyQueue();
        if (screenState == 0)
        {
            // After 40 ticks, about four seconds, the logo gives way to the menu. The first
            // exitToMenu call leaves state 0.
            if (frameCount > 40)
                exitToMenu();
        }
        else
        if (screenState == 1 || screenState == 2)
        {
            if (screenState == 2)
                updateState();
            else
                if (screenState == 1)
            updateHelp();
            if (redrawPending)
                refreshScreen();
        }
        repaint();
        serviceRepaints();
    }

    void persistState()
    {
        saveGame();
    }

    void restoreGame()
    {
        loadGame();
    }

    /**
     * Paints synchronously and yields, so the message is visible before image loading blocks the
     * game thread.
     */
    void showLoading()
    {
        loadingVisible = true;
        repaint();
        serviceRepaints();
        try
        {
            Thread.yield();
            Thread.sleep(1L);
        }
        catch (Exception _ex)
        {
        }
    }

    void hideLoading()
    {
        loadingVisible = false;
        repaint();
        serviceRepaints();
    }

    void drawLoading(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawOutlinedText(g, "Please wait", 64, 63, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0);
    }

    /**
     * Closes the player before starting the next, so only one is open at a time. A sound that
     * cannot be played is skipped.
     */
    void playSound(int i, boolean flag)
    {
        try
        {
            if (soundPlayer != null)
                soundPlayer.close();
            soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/" + soundFileNames[i]), "audio/x-wav");
            soundPlayer.start();
        }
        catch (Exception _ex) { }
    }

    void onMenuEnter()
    {
    }

    /**
     * Masks the sign bit, so the result is 0..i-1. It returns 0 for i <= 0.
     */
    int randomInt(int i)
    {
        if (i <= 0)
            return 0;
        else
            return (random.nextInt() & 0x7fffffff) % i;
    }

    /**
     * Keeps the sign of nextInt, giving values from -(i-1) to i-1. For example, randomSignedInt(3)
     * yields -2..2.
     */
    int randomSignedInt(int i)
    {
        if (i <= 0)
            return 0;
        else
            return random.nextInt() % i;
    }

    /**
     * Loads /res/<s>.png and returns null on any failure, so a missing file reaches the caller as
     * a null image.
     */
    Image loadImage(String s)
    {
        try
        {
            return Image.createImage("/res/" + s + ".png");
        }
        catch (Exception _ex)
        {
            return null;
        }
    }

    /**
     * Draws the text at the eight surrounding offsets in outlineColor, then once on top in color.
     */
    void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color,
                          int outlineColor)
    {
        g.setColor(outlineColor);
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0)
                    g.drawString(text, x + dx, y + dy, anchor);

        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    void drawSprite(Image image, int x, int y, int srcX, int srcY, int width, int height)
    {
        drawSpriteClipped(backBuffer, image, x, y, srcX, srcY, width, height);
    }

    /**
     * Clips to a box of size width x height at (x, y) and shifts the sheet so its cell at (srcX,
     * srcY) lands there, then restores the full-screen clip. Sprites starting past the right or
     * bottom edge are skipped.
     */
    void drawSpriteClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
                           int height)
    {
        if (x >= 128 || y >= 127)
            return;
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 127);
    }

    /**
     * Looks the character up, case-insensitively, in the font's 40-symbol order. The sheet has 10
     * cells of 10 px per row, so '0' at index 30 is read from (0, 30). Characters not in the list,
     * such as space, draw nothing but still take their 8 px in drawTextLine.
     */
    void drawGlyph(char c, int x, int y)
    {
        int index = "abcdefghijklmnopqrstuvwxyz.:/?0123456789".indexOf(Character.toLowerCase(c));
        if (index < 0)
            return;
        int srcX = index % 10 * 10;
        int srcY = index / 10 * 10;
        drawSprite(fontImage, x, y, srcX, srcY, 10, 10);
    }

    /**
     * align below 0 left-aligns at x, 0 centres, and above 0 right-aligns. Each character advances
     * 8 px. Example: "Results" centred at 64 starts at 64 - 28 = 36.
     */
    void drawTextLine(String text, int x, int y, int align)
    {
        if (text == null)
            return;
        int length = text.length();
        int left = x;
        if (align == 0)
            left -= length * 8 / 2;
        else
            if (align > 0)
            left -= length * 8;
        for (int n = 0; n < length; n++)
        {
            drawGlyph(text.charAt(n), left, y);
            left += 8;
        }

    }

    /**
     * Consumes helpText word by word until i lines exist or the text ends. Words split on spaces
     * and newlines, and a word that would bring the line to 128 px or more starts a new line.
     * Reaching textPos == textLength counts as a final newline, so the last line is stored.
     */
    void wrapText(int i)
    {
label0:
        {
            if (textFinished)
                return;
            do
            {
                if (textPos > textLength || textLines.size() >= i)
                    break label0;
                char c;
                if (textPos != textLength)
                    c = helpText.charAt(textPos);
                else
                    c = '\n';
                if (c == ' ' || c == '\n')
                {
                    int j = measureWidth(currentWord);
                    if (currentLineWidth + spaceWidth + j >= 128)
                    {
                        textLines.addElement(new String(currentLine));
                        currentLine = currentWord;
                        currentLineWidth = j;
                        currentWord = new StringBuffer();
                    }
                    else
                    {
                        currentLine.append(" " + currentWord);
                        currentLineWidth = measureWidth(currentLine);
                        currentWord = new StringBuffer();
                    }
                    if (c == '\n')
                    {
                        textLines.addElement(new String(currentLine));
                        currentLine = currentWord;
                        currentLineWidth = j;
                        currentWord = new StringBuffer();
                    }
                }
                else
                {
                    currentWord.append(c);
                }
                textPos++;
            }
            while (true);
        }
        // The scroll limit grows as more lines are wrapped, and textFinished stops any further
        // wrapping.
        maxScrollY = lineHeight * textLines.size();
        if (textPos >= textLength)
            textFinished = true;
    }

    int measureWidth(StringBuffer stringbuffer)
    {
        return font.stringWidth(new String(stringbuffer));
    }

    void onHelpDismiss()
    {
        if (helpMode == 1)
            startGameplay();
        else
            enterMenuState();
    }

    /**
     * Wraps only as many lines as reach the bottom of the screen. With a 13 px font, j is 14, so
     * at scrollY 0 that is 1 + 127 / 14 = 10 lines.
     */
    void drawHelpText(Graphics g)
    {
        g.setClip(0, 0, 128, 127);
        g.setFont(font);
        int j = font.getHeight() + 1;
        wrapText(1 + (127 + scrollY) / j);
        g.setColor(0);
        int k = 0;
        int l = -scrollY;
        for (; k < textLines.size(); l += j)
        {
            g.drawString(getTextLine(k), 64, l, Graphics.TOP | Graphics.HCENTER);
            k++;
        }

    }

    String getTextLine(int i)
    {
        return (String)textLines.elementAt(i);
    }

    /**
     * Auto-scrolls one pixel per call until a key stops it, and returns true once the text has
     * scrolled past its end.
     */
    boolean advanceScroll()
    {
        if (scrolling)
            scrollY++;
        requestRedraw();
        if (scrolling && scrollY > maxScrollY)
            return true;
        else
            return false;
    }

    void checkScrollEnd()
    {
        if (advanceScroll())
            onHelpDismiss();
    }

    /**
     * Up and down jump half a screen (63 px) and stop the auto-scroll. Select and both soft keys
     * leave the help.
     */
    void handleScrollKey(int action)
    {
        if (action == UP && scrollY > -127)
        {
            scrollY -= 63;
            scrolling = false;
        }
        else
            if (action == DOWN && scrollY < maxScrollY)
        {
            scrollY += 63;
            scrolling = false;
        }
        else
            if (action == FIRE || action == 65537 || action == 65536)
            onHelpDismiss();
    }

    /**
     * Creates the store if it is missing. On failure, recordStore stays null.
     */
    void openRecordStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(saveStoreName, true);
        }
        catch (RecordStoreException _ex)
        {
            ;
        }
    }

    /**
     * Returns the id of the first record, -1 when the store is empty, or 0 when enumeration fails.
     * Saving only ever uses this one record.
     */
    public int getFirstRecordId()
    {
        try
        {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            enumeration.reset();
            int i = -1;
            if (enumeration.hasNextElement())
                i = enumeration.nextRecordId();
            enumeration.destroy();
            return i;
        }
        catch (Exception _ex)
        {
            return 0;
        }
    }

    /**
     * Reads j ints into ai starting at index i. The three helpers below do the same for writing
     * and for bytes.
     */
    void readIntArray(DataInputStream datainputstream, int ai[], int i, int j)
        throws Exception
    {
        for (int k = 0; k < j; k++)
            ai[i + k] = datainputstream.readInt();

    }

    void writeIntArray(DataOutputStream dataoutputstream, int ai[], int i, int j)
        throws Exception
    {
        for (int k = 0; k < j; k++)
            dataoutputstream.writeInt(ai[i + k]);

    }

    void readByteArray(DataInputStream datainputstream, byte abyte0[], int i, int j)
        throws Exception
    {
        for (int k = 0; k < j; k++)
            abyte0[i + k] = datainputstream.readByte();

    }

    void writeByteArray(DataOutputStream dataoutputstream, byte abyte0[], int i, int j)
        throws Exception
    {
        for (int k = 0; k < j; k++)
            dataoutputstream.writeByte(abyte0[i + k]);

    }

    /**
     * The record starts with hasSavedGame, and readState reads the rest only when that flag is
     * true. Any read failure clears hasSavedGame, so the menu offers no Continue.
     */
    boolean loadGame()
    {
        if (recordStore == null) openRecordStore();
        int i = getFirstRecordId();
        if (i < 0)
            return false;
        try
        {
            byte abyte0[] = recordStore.getRecord(i);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            hasSavedGame = datainputstream.readBoolean();
            if (!hasSavedGame)
                return false;
            readState(datainputstream);
            return true;
        }
        catch (Exception exception)
        {
            hasSavedGame = false;
        }
        return false;
    }

    /**
     * Writes the flag and, while a game is in progress, the full state. It overwrites the first
     * record, or adds one when there is none. Failures are ignored.
     */
    public void saveGame()
    {
      if (recordStore == null) openRecordStore();
      int i = getFirstRecordId();
      try
      {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeBoolean(hasSavedGame);
        if (hasSavedGame)
          writeState(dataoutputstream);
        byte[] abyte0 = bytearrayoutputstream.toByteArray();
        int j = abyte0.length;
        if(i < 0)
            recordStore.addRecord(abyte0, 0, j);
        else
            recordStore.setRecord(i, abyte0, 0, j);
      }
      catch(Exception exception)
      {

      }
    }


    /**
     * Each image getter below loads lazily through loadImagesForState. That method loads only the
     * images listed for the current screen and race state, so an image outside that set comes back
     * null.
     */
    Image getWidgetsImage() {
      if (widgetsImage == null) {
        loadImagesForState();
      }
      return widgetsImage;
    }

    Image getMenuImage()
    {
        if(menuImage == null)
            loadImagesForState();
        return menuImage;
    }

    Image getMenuCursorImage()
    {
        if(menuCursorImage == null)
            loadImagesForState();
        return menuCursorImage;
    }

    Image getMenuDisabledImage()
    {
        if(menuDisabledImage == null)
            loadImagesForState();
        return menuDisabledImage;
    }

    Image getMapImage() {
      if (mapImage == null) {
        loadImagesForState();
      }
      return mapImage;
    }

    Image getArrowsImage()
    {
        if(arrowsImage == null)
            loadImagesForState();
        return arrowsImage;
    }

    Image getCarShadowImage()
    {
        if(carShadowImage == null)
            loadImagesForState();
        return carShadowImage;
    }

    Image getLightsImage()
    {
        if(lightsImage == null)
            loadImagesForState();
        return lightsImage;
    }

    Image getFlagImage()
    {
        if(flagImage == null)
            loadImagesForState();
        return flagImage;
    }

    Image getDamageImage()
    {
        if(damageImage == null)
            loadImagesForState();
        return damageImage;
    }

    Image getCarSmokeImage()
    {
        if(carSmokeImage == null)
            loadImagesForState();
        return carSmokeImage;
    }

    Image getLapLedsImage()
    {
        if(lapLedsImage == null)
            loadImagesForState();
        return lapLedsImage;
    }

    Image getTrackImage(int i)
    {
        if(trackImages[i] == null)
            loadImagesForState();
        return trackImages[i];
    }

    Image getGfxImage(int i)
    {
        if(gfxImages[i] == null)
            loadImagesForState();
        return gfxImages[i];
    }

    Image getBackgroundImage(int i)
    {
        if(backgroundImages[i] == null)
            loadImagesForState();
        return backgroundImages[i];
    }

    Image getCarImage(int i)
    {
        if(carImages[i] == null)
            loadImagesForState();
        return carImages[i];
    }

    /**
     * Drops the references so that System.gc can reclaim the images.
     */
    void clearImages(Image aimage[])
    {
        for(int i = 0; i < aimage.length; i++)
            aimage[i] = null;

    }

    void clearImagesExcept(Image aimage[], int i)
    {
        for(int j = 0; j < aimage.length; j++)
            if(j != i)
                aimage[j] = null;

    }

    /**
     * Keeps memory low by holding only one state's images. Each branch first nulls what the state
     * does not use, collects garbage, then loads whatever is missing. The font, stones, diac image
     * and back buffer are never touched here, and in state 0 nothing is loaded.
     */
    void loadImagesForState() {
      if (screenState == 0) {
        return;
      }
      showLoading();
      loadCounter++;
      // Menus: the menu background, cursor, disabled overlay and the dark transition tile.
      if (screenState == 1) {
        widgetsImage = null;
        mapImage = null;
        arrowsImage = null;
        carShadowImage = null;
        lightsImage = null;
        flagImage = null;
        damageImage = null;
        lapLedsImage = null;
        carSmokeImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImages(carImages);
        System.gc();
        if (menuImage == null) {
          menuImage = loadImage("menu");
        }
        if (menuCursorImage == null) {
          menuCursorImage = loadImage("mcur");
        }
        if (menuDisabledImage == null) {
          menuDisabledImage = loadImage("mdis");
        }
        if (darkImage == null) {
          darkImage = loadImage("dark");
        }
      } else if (raceState == 0) {
        // Car select: of the car sheets, only the selected car's is kept.
        darkImage = null;
        mapImage = null;
        lightsImage = null;
        flagImage = null;
        damageImage = null;
        carSmokeImage = null;
        lapLedsImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImagesExcept(carImages, selectedCar);
        System.gc();
        if (carImages[selectedCar] == null) {
          carImages[selectedCar] = loadImage("car" + selectedCar);
        }
        if (arrowsImage == null) {
          arrowsImage = loadImage("arrows");
        }
        if (carShadowImage == null) {
          carShadowImage = loadImage("carsh");
        }
        if (widgetsImage == null) {
          widgetsImage = loadImage("widgets");
        }
        if (menuImage == null) {
          menuImage = loadImage("menu");
        }
      } else if (raceState == 1) {
        // Track select: the chosen track's preview and the map.
        darkImage = null;
        menuImage = null;
        carShadowImage = null;
        lightsImage = null;
        flagImage = null;
        damageImage = null;
        carSmokeImage = null;
        lapLedsImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        clearImagesExcept(trackImages, trackIndex);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImages(carImages);
        System.gc();
        if (trackImages[trackIndex] == null) {
          trackImages[trackIndex] = loadImage("track" + trackIndex);
        }
        if (arrowsImage == null) {
          arrowsImage = loadImage("arrows");
        }
        if (widgetsImage == null) {
          widgetsImage = loadImage("widgets");
        }
        if (mapImage == null) {
          mapImage = loadImage("map");
        }
      } else if (raceState == 2) {
        // Racing: the track's background, the selected car, all three gfx sheet sizes, and the
        // HUD, lights, damage and smoke images.
        darkImage = null;
        menuImage = null;
        arrowsImage = null;
        flagImage = null;
        mapImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        clearImages(trackImages);
        clearImagesExcept(backgroundImages, trackIndex);
        clearImagesExcept(carImages, selectedCar);
        System.gc();
        if (backgroundImages[trackIndex] == null) {
          backgroundImages[trackIndex] = loadImage("bg" + trackIndex);
        }
        if (carImages[selectedCar] == null) {
          carImages[selectedCar] = loadImage("car" + selectedCar);
        }
        for (int i = 0; i < 3; i++) {
          if (gfxImages[i] == null) {
            gfxImages[i] = loadImage("gfx" + i);
          }
        }
        if (arrowsImage == null) {
          arrowsImage = loadImage("arrows");
        }
        if (widgetsImage == null) {
          widgetsImage = loadImage("widgets");
        }
        if (carShadowImage == null) {
          carShadowImage = loadImage("carsh");
        }
        if (lightsImage == null) {
          lightsImage = loadImage("lights");
        }
        if (damageImage == null) {
          damageImage = loadImage("dam");
        }
        if (lapLedsImage == null) {
          lapLedsImage = loadImage("lapleds");
        }
        if (carSmokeImage == null) {
          carSmokeImage = loadImage("csmoke");
        }
      } else if (raceState == 3 || raceState == 4) {
        // Results and standings screens.
        carShadowImage = null;
        lightsImage = null;
        flagImage = null;
        damageImage = null;
        carSmokeImage = null;
        lapLedsImage = null;
        mapImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImages(carImages);
        System.gc();
        if (arrowsImage == null) {
          arrowsImage = loadImage("arrows");
        }
        if (widgetsImage == null) {
          widgetsImage = loadImage("widgets");
        }
        if (menuImage == null) {
          menuImage = loadImage("menu");
        }
        if (darkImage == null) {
          darkImage = loadImage("dark");
        }
      } else if (raceState == 5 || raceState == 6) {
        // Champion and race-over screens.
        carShadowImage = null;
        lightsImage = null;
        menuImage = null;
        carSmokeImage = null;
        lapLedsImage = null;
        mapImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImages(carImages);
        System.gc();
        if (arrowsImage == null) {
          arrowsImage = loadImage("arrows");
        }
        if (widgetsImage == null) {
          widgetsImage = loadImage("widgets");
        }
        if (flagImage == null) {
          flagImage = loadImage("f");
        }
        if (darkImage == null) {
          darkImage = loadImage("dark");
        }
        if (damageImage == null) {
          damageImage = loadImage("dam");
        }
      }
      hideLoading();
    }
    /**
     * Transitions can start from any state, so this frees every other cached image and loads only
     * the dark tile. After the transition, the next getter reloads the state's set.
     */
    Image getDarkImage()
    {
        if(darkImage != null)
            return darkImage;
        showLoading();
        carShadowImage = null;
        lightsImage = null;
        menuImage = null;
        damageImage = null;
        carSmokeImage = null;
        lapLedsImage = null;
        mapImage = null;
        menuCursorImage = null;
        menuDisabledImage = null;
        arrowsImage = null;
        widgetsImage = null;
        flagImage = null;
        clearImages(trackImages);
        clearImages(gfxImages);
        clearImages(backgroundImages);
        clearImages(carImages);
        System.gc();
        if(darkImage == null)
            darkImage = loadImage("dark");
        hideLoading();
        return darkImage;
    }

    /**
     * depthFactors maps view slots 0..9 to sprite levels 0,0,0,0,1,1,1,2,2,2, so objects shrink in
     * three steps with distance.
     */
    void loadBaseImages() {
      depthFactors = new int[10];
      for (int i = 0; i < 10; i++){
        depthFactors[i] = (i * 3) / 10;
      }
      fontImage = loadImage("font");
      setProgress(2);
      for (int i = 0; i < 3; i++) {
        stoneImages[i] = loadImage("stone" + i);
      }
      diacImage = loadImage("diac");
    }

    /**
     * 256 steps make one full turn. For example, i = 100 reads sineTable[28] = 39039, and i = 200
     * falls in the last quarter and reads -sineTable[56] = -64276.
     */
    public static int sinLookup(int i)
    {
        int j = i & 0xff;
        if(j <= 64)
            return sineTable[j];
        if(j <= 128)
            return sineTable[128 - j];
        if(j <= 192)
            return -sineTable[j - 128];
        else
            return -sineTable[256 - j];
    }

    /**
     * Returns j * sin(i) with the 16-bit fraction dropped; sinScaled(64, 24) = 65536 * 24 >> 16 =
     * 24. The long product keeps a large j from overflowing.
     */
    public static int sinScaled(int i, int j)
    {
        return (int) ((long) sinLookup(i) * j >> 16);
    }

    /**
     * Starts a four-frame transition to screen, unless that screen is already showing. The switch
     * itself happens in tickTransition.
     */
    void setPendingScreen(byte screen)
    {
        if(screen == screenState)
        {
            return;
        } else
        {
            pendingScreen = screen;
            transitionTimer = 4;
            return;
        }
    }

    /**
     * Timer values 4..1 select phases 3..0.
     */
    void drawTransitionFrame()
    {
        drawTransition((byte)(transitionTimer - 1));
    }

    /**
     * Tiles the dark image over the back buffer, shifted by the phase's offset from tileOffsets,
     * then counts the transition down. Phases 3, 2, 1 and 0 use offsets (0,1), (1,0), (1,1) and
     * (0,0). drawResults and drawRaceOver also call this with phases 0 and 1 to darken their
     * backgrounds; paintState reaches them only when no transition runs, so the countdown step
     * then does nothing.
     */
    void drawTransition(byte phase)
    {
        Image image = getDarkImage();
        byte offsetX = tileOffsets[phase << 1];
        byte offsetY = tileOffsets[(phase << 1) + 1];
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        // One extra column and row cover both the one-pixel shift and any partial tile at the
        // edge.
        int columns = 1 + 128 / tileWidth;
        int rows = 1 + 127 / tileHeight;
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
                backBuffer.drawImage(image, offsetX + column * tileWidth,
                                     offsetY + row * tileHeight, Graphics.TOP | Graphics.LEFT);

        }

        tickTransition();
    }

    void tickTransition()
    {
        if(transitionTimer == 0)
        {
            return;
        } else
        {
            if(--transitionTimer == 0)
                setScreenState(pendingScreen);
            return;
        }
    }

    boolean isTransitioning()
    {
        if(transitionTimer > 0)
            return true;
        else
            return false;
    }

    /**
     * Screen 4 refreshes the highscore lines on every call. Other screens, such as help, have no
     * item list.
     */
    String[] getMenuItems()
    {
        switch(menuScreen)
        {
        case 0:
            return mainMenuItems;

        case 1:
            return modeMenuItems;

        case 4:
            updateTrackInfo();
            return trackInfoLines;

        default:
            return null;
        }
    }

    /**
     * Shows each track in turn for 20 ticks. For example, frameCount 130 gives 130 / 20 % 5 = 1,
     * the second track.
     */
    void updateTrackInfo()
    {
        int i = (frameCount / 20) % 5;
        trackInfoLines[1] = "    " + trackNames[i];
        if(bestLapTimes[i] == 0)
        {
            trackInfoLines[3] = "    ........";
            trackInfoLines[5] = "    ........";
            return;
        } else
        {
            trackInfoLines[3] = "    " + racerNames[bestLapDriver[i]];
            trackInfoLines[5] = "    " + formatTime(bestLapTimes[i]);
            return;
        }
    }

    /**
     * From state 0 the screen changes at once, because tickFrame's state-0 branch never draws and
     * so would never run the transition down. The four transition frames still play over the menu
     * afterwards.
     */
    void enterMenuState()
    {
        onMenuEnter();
        byte previousScreen = screenState;
        setPendingScreen((byte)1);
        if(previousScreen == 0)
        {
            setScreenState((byte)1);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Highlights Continue when there is a saved game, and New game otherwise.
     */
    void resetToMenu()
    {
        enterMenuState();
        menuScreen = 0;
        menuSelection = (byte) (hasSavedGame ? 0 : 1);
    }

    /**
     * Rows start at y 48 and are 11 px apart. The selected row gets the cursor image and sways by
     * sinScaled(frameCount * 6, 24), up to 24 px either side, about once every 43 ticks.
     */
    void drawMainMenu()
    {
        if (isTransitioning())
        {
            drawTransitionFrame();
            return;
        }
        backBuffer.drawImage(getMenuImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        String[] c = getMenuItems();
        if(c != null)
        {
            int i = 48;
            int j = 64;
            int k = 0;
            for (k = 0; k < c.length; k++)
            {
              int i1 = 0;
              if (k == menuSelection)
              {
                backBuffer.drawImage(getMenuCursorImage(), 0, i - 1, Graphics.TOP | Graphics.LEFT);
                i1 = sinScaled(frameCount * 6, 24);
              }
              drawTextLine(c[k], j + i1, i, 0);
              i += 11;
            }
            // Covers the Continue row when there is nothing to continue.
            if(menuScreen == 0 && !hasSavedGame)
                backBuffer.drawImage(getMenuDisabledImage(), 64, 48,
                                     Graphics.TOP | Graphics.HCENTER);
        }
        if(menuScreen == 3)
            ;
    }

    void drawOverlay(Graphics g)
    {
        if(menuScreen == 3)
            drawHelpText(g);
    }

    void openHelpSection()
    {
        menuScreen = 0;
        menuSelection = 3;
        if(helpMode == 1)
            startGameplay();
    }

    /**
     * Builds the form once and keeps it. The menu is left on the Help row for when the form's Back
     * returns.
     */
    void showHelpForm()
    {
        if (helpForm == null)
        {
            helpForm = new Form("Help");
            helpForm.append(new StringItem("", "Welcome to SpeedMania!\n\nThe goal of the game, as you probably noticed, is to be the BEST!\nYou can drive in five different tracks. Beginners can start by training, impatients can start the quick race. Real pros are welcome to race in the GRAND PRIX!\nDrivers, be carefull, don't damage too much your cars, you might have to finish the race earlier if you hit your car too many times. A damaged car also has worse performance.\nTo controll your car, use the cursor keys: LEFT and RIGHT -> turn, UP and DOWN -> accelerate and brake.\n\nWhat are you waiting?\nHit the road, buddy!\n\n!!! GO !!!\n"));
            helpForm.addCommand(helpBackCommand);
            helpForm.setCommandListener(helpCommandListener);
        }
        menuScreen = 0;
        menuSelection = 3;
        AppMidlet.instance.showDisplayable(helpForm);
    }

    /**
     * Ignored during a transition. Otherwise every key plays the first sound before it is handled.
     */
    void handleMenuKey(int action)
    {
        if (isTransitioning())
        {
            return;
        }

        onMenuEnter();
        playSound(0, false);
        switch (menuScreen)
        {
            case 0:
              if (action == 65537)
              {
                midlet.exit();
              }
              else if (action == FIRE || action == 65536)
              {
                switch (menuSelection)
                {
                  case 0:
                    startGameplay();
                    break;
                  case 1:
                    menuScreen = 1;
                    menuSelection = 0;
                    break;
                  case 2:
                    menuScreen = 4;
                    menuSelection = -1;
                    break;
                  case 3:
                    showHelpForm();
                    break;
                }
              }
              else
              if (action == UP)
              {
                // Up wraps around and skips Continue when there is no saved game. For example,
                // from New game (1), up gives 0, which becomes Help (3) when hasSavedGame is
                // false.
                menuSelection = (byte) ((menuSelection + mainMenuItems.length - 1) %
                                        mainMenuItems.length);
                if (menuSelection == 0 && !hasSavedGame)
                {
                  menuSelection = (byte) (mainMenuItems.length - 1);
                }
              }
              else if (action == DOWN)
              {
                // Down from Help wraps to 0, which then moves on to New game when there is nothing
                // to continue.
                menuSelection = (byte) ( (menuSelection + 1) % mainMenuItems.length);
                if (menuSelection == 0 && !hasSavedGame)
                {
                  menuSelection = 1;
                }
              }
              break;
            case 1:
              if (action == 65537)
              {
                menuScreen = 0;
                menuSelection = 1;
              }
              else if (action == FIRE || action == 65536)
              {
                // The highlighted row is passed as the race mode: 0 training, 1 quick race, 2
                // grand prix.
                startRace(menuSelection);
              }
              else
              if (action == UP)
              {
                menuSelection = (byte) ( (menuSelection + modeMenuItems.length - 1) %
                                        modeMenuItems.length);
              }
              else if (action == DOWN)
              {
                menuSelection = (byte) ( (menuSelection + 1) % modeMenuItems.length);
              }
              break;
            case 3:
              if (action == 65537)
              {
                openHelpSection();
              }
              handleScrollKey(action);
              break;
            case 4:
              if (action == 65537)
              {
                menuScreen = 0; // main menu
                menuSelection = 2; // "Highscore"
              }
              break;
            default:
              break;
        }
    }

    void updateHelp()
    {
        if(isTransitioning())
            return;
        if(menuScreen == 3)
            checkScrollEnd();
    }

    void noopTick() {}

    /**
     * Marks a game as in progress, picks the seven rival drivers, and starts the transition to
     * screen 2. A grand prix always starts on track 0; other modes keep the last track, wrapped to
     * 0 after the fifth.
     */
    void startRace(byte mode)
    {
        hasSavedGame = true;
        raceMode = mode;
        initRacers();
        startGameplay();
        switch(raceMode)
        {
        default:
            if(trackIndex >= 5)
                trackIndex = 0;
            break;

        case 2:
            trackIndex = 0;
            break;
        }
        setStateCarSelect();
    }

    void setStateCarSelect()
    {
        raceState = 0;
    }

    void setStateTrackSelect()
    {
        raceState = 1;
    }

    /**
     * updateAllCars runs once so that relative offsets and car segments are ready before the first
     * frame is drawn.
     */
    void beginRace()
    {
        buildTrack(trackIndex);
        initCars();
        raceState = 2;
        startCountdown = 40;
        updateAllCars();
    }

    /**
     * Grand prix progression: five tracks, then the champion screen.
     */
    void nextTrack()
    {
        trackIndex++;
        if(trackIndex < 5)
            setStateTrackSelect();
        else
            showChampion();
    }

    void showRaceResults()
    {
        buildRaceResults();
    }

    void setStateGameOver()
    {
        raceState = 6;
    }

    /**
     * Outside training, gives the player a race time of 0 so they rank first, estimates the times
     * of cars still running, and shows the results.
     */
    void handleRaceEnd()
    {
        if(raceMode == 0)
        {
            return;
        } else
        {
            resetCarTimesZero();
            buildRaceResults();
            return;
        }
    }

    /**
     * Called when the race-over screen is confirmed. The player's time becomes 5999, the largest
     * time shown, so they rank last. Training returns to the menu instead.
     */
    void handleAfterRace()
    {
        resetCarTimes();
        if(raceMode == 0)
            resetNewGame();
        else
            buildRaceResults();
    }

    /**
     * The flag image is darkened twice before the two text lines are drawn over it.
     */
    void drawRaceOver()
    {
        backBuffer.drawImage(getFlagImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTransition((byte)0);
        drawTransition((byte)1);
        drawTextLine("The race is", 64, 52, 0);
        drawTextLine("Over for you!", 64, 63, 0);
    }

    /**
     * Lines follow finishing order, each holding the driver's name and race time.
     */
    void buildRaceResults()
    {
        sortByRaceTime();
        clearResults();
        resultTitle = "Results";
        for(int i = 0; i < 8; i++)
        {
            short word0 = racerRanking[i];
            resultLines[i] = racerNames[carRacerIndex[word0]] + " " + formatTime(carRaceTime[word0]);
        }

        raceState = 3;
    }

    /**
     * Adds 10, 5, 3, 2 and 1 points to the first five places, then builds the standings.
     */
    void awardPoints()
    {
        sortByRaceTime();
        for(int i = 0; i < 8; i++)
        {
            short word0 = racerRanking[i];
            carPoints[word0] += pointsTable[i];
        }

        buildStandings();
    }

    void buildStandings()
    {
        sortByPoints();
        clearResults();
        resultTitle = "Results";
        for(int i = 0; i < 8; i++)
        {
            short word0 = racerRanking[i];
            resultLines[i] = racerNames[carRacerIndex[word0]] + " " + formatPoints(carPoints[word0]);
        }

        raceState = 4;
    }

    /**
     * Reads racerRanking[0], so the ranking must already be sorted by points, as buildStandings
     * leaves it.
     */
    void showChampion()
    {
        short word0 = racerRanking[0];
        clearResults();
        resultTitle = "Champion:";
        resultLines[0] = "................";
        resultLines[1] = racerNames[carRacerIndex[word0]];
        resultLines[2] = "................";
        // Car 0 is the player.
        if(word0 == 0)
        {
            resultLines[5] = "Congratulations!";
            resultLines[6] = "You won!";
        } else
        {
            resultLines[5] = "Sorry!";
            resultLines[6] = "It is not you!";
        }
        raceState = 5;
    }

    void startGameplay()
    {
        setPendingScreen((byte)2);
    }

    /**
     * Ends the game: Continue is turned off and New game highlighted.
     */
    void resetNewGame()
    {
        hasSavedGame = false;
        menuSelection = 1;
        menuScreen = 0;
        enterMenuState();
    }

    /**
     * Key handling for the race flow. The menu key leaves at once; the help key shows the form and
     * then falls through to the checks below.
     */
    void handleStateKey(int action)
    {
        if(isTransitioning())
            return;
        if(action == 65536)
        {
            menuScreen = 0;
            menuSelection = 0;
            onMenuEnter();
            resetToMenu();
            return;
        }
        if(action == 65537)
        {
            onMenuEnter();
            showHelpForm();
        }
        switch(raceState)
        {
        case 1:
            handleTrackSelectKey(action);
            break;

        case 0:
            handleCarSelectKey(action);
            break;

        case 2:
            noopKey(action);
            break;
        }
        // Select or up moves through the result screens. A quick race ends after its results; a
        // grand prix goes on to points, standings and the next track, and finally the champion.
        if (action == FIRE || action == UP)
        {
            if (raceState == 3)
            {
                if(raceMode == 1)
                {
                    resetNewGame();
                    return;
                }
                else
                {
                    awardPoints();
                }
            }
            else
            if (raceState == 4)
            {
                nextTrack();
            }
            else
            if (raceState == 5)
            {
                resetNewGame();
            }
            else
            if (raceState == 6)
            {
                handleAfterRace();
            }
        }
    }

    /**
     * During a transition only the dark tiles are drawn. The damage panel shows while racing and
     * on the race-over screen.
     */
    void paintState()
    {
        if(isTransitioning())
        {
            drawTransitionFrame();
            return;
        }
        switch(raceState)
        {
        case 1:
            drawTrackSelect();
            break;

        case 0:
            drawCarSelect();
            break;

        case 2:
            drawRaceStart();
            break;

        case 3:
        case 4:
        case 5:
            drawResults();
            break;

        case 6:
            drawRaceOver();
            break;
        }
        if(raceState == 2 || raceState == 6)
            drawDamageLeds();
    }

    /**
     * Only track select (the pulsing dot) and racing have per-tick updates.
     */
    void updateState()
    {
        if(isTransitioning())
            return;
        switch(raceState)
        {
        default:
            return;

        case 1:
            updatePulse();
            return;

        case 2:
            tickCountdown();
            return;
        }
    }

    /**
     * The frame index runs 0,1,2,3,4,3,2,1 over 16 ticks, turning the car back and forth. Frames
     * are 35 px apart on both the car and the shadow sheets.
     */
    void drawCarSelect()
    {
        backBuffer.drawImage(getMenuImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int i = (frameCount / 2) & 7;
        if(i >= 4)
            i = 8 - i;
        int j = 47;
        int k = 67;
        int l = j;
        int i1 = (k + 21) - 7;
        backBuffer.setColor(0xc0c0c0);
        backBuffer.fillRect(0, 65, 128, 25);
        backBuffer.setColor(0);
        backBuffer.drawLine(0, 65, 128, 65);
        backBuffer.drawLine(0, 90, 128, 90);
        drawSprite(getCarImage(selectedCar), j, k, i * 35, 0, 35, 21);
        drawSprite(getCarShadowImage(), l, i1, i * 35, 0, 35, 7);
        drawSelectButtons(true, 112);
    }

    /**
     * Cycles the three cars; (n + 2) % 3 steps back one without going negative.
     */
    void handleCarSelectKey(int action)
    {
        if(action == LEFT)
            selectedCar = (byte)((selectedCar + 2) % 3);
        else
            if(action == RIGHT)
            selectedCar = (byte)((selectedCar + 1) % 3);
        else
            if(action == FIRE || action == UP)
            setStateTrackSelect();
    }

    /**
     * Caps each counter at 15. A hit on counter 0 or 1 that is already at 15 ends the race for the
     * player; counters 2 and 3 simply stay at 15.
     */
    void addDamage(int i)
    {
        if(damageLevels[i] < 15)
            damageLevels[i]++;
        else
            if(i < 2)
            setStateGameOver();
    }

    void drawDamageLeds()
    {
        // Runs once: ledX[0] starts at 0 and becomes 112, which turns the relative positions into
        // screen positions in place.
        if(ledX[0] <= 0)
            for(int i = 0; i < ledX.length; i++)
            {
                ledX[i] += 112;
                ledY[i] += 95;
            }

        backBuffer.drawImage(getDamageImage(), 112, 95, Graphics.TOP | Graphics.LEFT);
        for(int j = 0; j < 4; j++)
        {
            backBuffer.setColor(ledColors[damageLevels[j]]);
            backBuffer.fillRect(ledX[j] - 3, ledY[j] - 3, 6, 6);
        }

    }

    void tickCountdown()
    {
        updateRaceStart();
    }

    /**
     * Sounds play at 30 and 20, and a different one at 10, when the last light changes and the
     * cars start.
     */
    void updateRaceStart()
    {
        if(startCountdown > 0)
        {
            startCountdown--;
            if(startCountdown == 30 || startCountdown == 20)
                playSound(2, false);
            else
                if(startCountdown == 10)
                playSound(3, false);
        }
        // Scenery animates from the first tick of the countdown, while cars move only from 10 on.
        updateControls();
        if(startCountdown > 10)
        {
            return;
        } else
        {
            updateAllCars();
            updatePlayerInput();
            return;
        }
    }

    void noopKey(int action) {}

    /**
     * Three 16 px lights at y 55. Each switches to the sheet's second row as the countdown passes
     * 30, 20 and 10, and the third light uses the sheet's second column.
     */
    void drawStartLights(int i)
    {
        int j = 40;
        int k = 55;
        drawSprite(getLightsImage(), j, k, 0, 16 * (startCountdown > 30 ? 0 : 1), 16, 16);
        j += 16;
        drawSprite(getLightsImage(), j, k, 0, 16 * (startCountdown > 20 ? 0 : 1), 16, 16);
        j += 16;
        drawSprite(getLightsImage(), j, k, 16, 16 * (startCountdown > 10 ? 0 : 1), 16, 16);
    }

    void drawRaceStart()
    {
        drawTrackView();
        if(startCountdown > 0)
            drawStartLights(startCountdown / 10);
    }

    void drawSelectButtons(boolean flag, int i)
    {
        drawSprite(getArrowsImage(), 56, i, 16, 0, 16, 16);
        if(flag)
        {
            drawSprite(getArrowsImage(), 24, i, 0, 0, 16, 16);
            drawSprite(getArrowsImage(), 88, i, 32, 0, 16, 16);
        }
    }

    void drawTrackSelect() {
      int mapX = (128 - getMapImage().getWidth()) / 2;
      int mapY = (127 - getMapImage().getHeight()) / 2;
      int trackX = (128 - getTrackImage(trackIndex).getWidth()) / 2;
      int trackY = (127 - getTrackImage(trackIndex).getHeight()) / 2;
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, 128, 127);
      backBuffer.drawImage(getMapImage(), mapX, mapY, Graphics.TOP | Graphics.LEFT);
      int dotX = mapX + mapDotPositions[trackIndex * 2];
      int dotY = mapY + mapDotPositions[trackIndex * 2 + 1];
      backBuffer.setColor(0xff0000);
      // The pulsing dot marks the track's place on the map, with a radius cycling 0..5.
      backBuffer.fillArc(dotX - pulseRadius, dotY - pulseRadius, 2 * pulseRadius,
                         2 * pulseRadius, 0, 360);
      backBuffer.drawImage(getTrackImage(trackIndex), trackX, trackY, Graphics.TOP | Graphics.LEFT);
      drawTextLine(trackNames[trackIndex], 64, 0, 0);
      // The side arrows are hidden in a grand prix, where the track cannot be chosen.
      drawSelectButtons(raceMode != 2, 12);
    }

    void updatePulse()
    {
        pulseRadius = (pulseRadius + 1) % 6;
    }

    /**
     * In a grand prix only starting the race is possible, since the track is fixed.
     */
    void handleTrackSelectKey(int action)
    {
        if (raceMode != 2)
        {
            if(action == LEFT)
                trackIndex = (byte)((trackIndex + 5 - 1) % 5);
            else
                if(action == RIGHT)
                trackIndex = (byte)((trackIndex + 1) % 5);
        }
        if(action == UP || action == FIRE)
        {
            beginRace();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Picks the sheet level from a size percent: above 70 gives level 0, 41..70 gives level 1,
     * and 40 or below gives level 2. The trailing 0 in glyphScales ends the search, and
     * drawGlyphAt clamps the resulting level 3 to 2.
     */
    void drawGlyphScaled(byte sprite, int x, int y, int percent)
    {
        int level;
        for(level = 0; level < 3 && glyphScales[level + 1] >= percent; level++);
        drawGlyphAt(sprite, x, y, level);
    }

    /**
     * glyphRects holds {x, y, w, h} per glyph on the full-size sheet. The rectangle is scaled to
     * the level with rounding, so width 28 at 70% becomes (1960 + 50) / 100 = 20. The glyph is
     * drawn with its bottom centre at (x, y).
     */
    void drawGlyphAt(byte sprite, int x, int y, int level)
    {
        short srcX = glyphRects[sprite << 2];
        short srcY = glyphRects[(sprite << 2) + 1];
        short srcWidth = glyphRects[(sprite << 2) + 2];
        short srcHeight = glyphRects[(sprite << 2) + 3];
        if(level < 0)
            level = 0;
        else
            if(level >= 3)
            level = 2;
        int scaledX = (srcX * glyphScales[level] + 50) / 100;
        int scaledY = (srcY * glyphScales[level] + 50) / 100;
        int width = (srcWidth * glyphScales[level] + 50) / 100;
        int height = (srcHeight * glyphScales[level] + 50) / 100;
        int left = x - width / 2;
        drawSprite(getGfxImage(level), left, y - height, scaledX, scaledY, width, height);
    }

    /**
     * Moves the centre objects on the nine segments from the player's onward 128 units left per
     * tick. Below -1536 they wrap back to 1536, so they keep crossing the road. Segments farther
     * away keep their offset until the player nears them.
     */
    void animateObjects()
    {
        int i = playerSegment;
        for(int j = 0; j < 9; j++)
        {
            if(segCenterType[i] >= 0)
            {
                segObjectOffset[i] -= 128;
                if(segObjectOffset[i] < -1536)
                    segObjectOffset[i] = 1536;
            }
            if(++i >= segCount)
                i = 0;
        }
    }

    void initSpectators()
    {
        for(int i = 0; i < 4; i++)
        {
            spectatorX[i] = (short)randomInt(128);
            spectatorSpeedIdx[i] = (short)randomInt(3);
            spectatorYJitter[i] = 0;
        }
    }

    /**
     * Each dot drifts right by its speed step and wraps at 128. One time in ten its height shifts
     * by up to 2 px, kept within ±10.
     */
    void updateSpectators()
    {
        for(int i = 0; i < 4; i++)
        {
            spectatorX[i] = (short)((spectatorX[i] + driftSteps[spectatorSpeedIdx[i]]) % 128);
            if(randomInt(10) == 0)
            {
                spectatorYJitter[i] += randomSignedInt(3);
                if(spectatorYJitter[i] < -10)
                    spectatorYJitter[i] = -10;
                else
                    if(spectatorYJitter[i] > 10)
                    spectatorYJitter[i] = 10;
            }
        }

    }

    /**
     * Dots are drawn at rows 10, 20, 30 and 40, shifted by twice the background offset so they
     * move faster than the backdrop. Sprite 16 is drawn at the dot's scale: 100 and 85 pick the
     * full-size sheet, 70 the middle one.
     */
    void drawSpectators()
    {
        int i = 10;
        for(int j = 0; j < 4; j++)
        {
            int k = (spectatorX[j] + viewOffset * 2 + 256) % 128;
            if(k > 148)
                k -= 128;
            drawGlyphScaled((byte)16, k, i + spectatorYJitter[j], dotScales[spectatorSpeedIdx[j]]);
            i += 10;
        }

    }

    /**
     * On the last track, a segment whose index is 4 modulo 8 always gets object 11. Otherwise a
     * segment gets an object with chance 1 in objectChances[track], for example 1 in 20 on track
     * 1, picked from that track's list. -1 means no object.
     */
    byte pickSideObject()
    {
        if(trackIndex == 4 && segCount % 8 == 4)
            return 11;
        if(randomInt(objectChances[trackIndex]) != 0)
            return -1;
        byte abyte0[] = objectTypes[trackIndex];
        return abyte0[randomInt(abyte0.length)];
    }

    /**
     * Pushes objectOffset away from zero to a size of at least min, keeping its sign; zero becomes
     * +min. Example: 300 becomes 1024 for min = 1024.
     */
    void clampObjectOffset(int min)
    {
        if(objectOffset < 0)
        {
            if(objectOffset > -min)
                objectOffset = -min;
        } else
            if(objectOffset < min)
            objectOffset = min;
    }

    /**
     * Only track 1 (object 6, with chance 1 in 16) and track 2 (a side object pushed at least 1024
     * from the centre) place centre objects.
     */
    byte pickCenterObject()
    {
        switch(trackIndex)
        {
        default:
            return -1;

        case 1:
            if(randomInt(16) == 0)
                return 6;
            return -1;

        case 2:
            clampObjectOffset(1024);
            return pickSideObject();
        }
    }

    void resetTrackBuild()
    {
        segCount = 0;
        nextSegWidth = 1024;
        nextSegHeading = 0;
    }

    /**
     * Stores the segment with the width and heading reached so far, then adds its own changes.
     * segStartHeading and segStartWidth are thus running sums of the earlier segments. Tracks must
     * stay within the 1024 entries the arrays hold.
     */
    void addSegment(int deltaX, int deltaY, int widthDelta, byte leftType, byte rightType,
                    byte centerType, int offset)
    {
        segDeltaX[segCount] = deltaX;
        segDeltaY[segCount] = deltaY;
        segWidthDelta[segCount] = widthDelta;
        segStartWidth[segCount] = nextSegWidth;
        segStartHeading[segCount] = nextSegHeading;
        segLeftType[segCount] = leftType;
        segRightType[segCount] = rightType;
        segCenterType[segCount] = centerType;
        segObjectOffset[segCount] = offset;
        segCount++;
        nextSegWidth += widthDelta;
        nextSegHeading += deltaX;
    }

    /**
     * Spreads the section's totals over count segments by integer division; {16, 512, 0, 0}, for
     * example, gives a heading step of 32. A bend of 256 or more puts object 3 on the first
     * segment's left, and -256 or less puts object 4 on its right. Every segment then draws random
     * side and centre objects, with a second 1-in-8 try for an empty right side.
     */
    void buildSection(int count, int bend, int rise, int widthChange)
    {
        byte leftType = -1;
        byte rightType = -1;
        byte centerType = -1;
        if(bend <= -256)
            rightType = 4;
        else
            if(bend >= 256)
            leftType = 3;
        int bendStep = bend / count;
        int riseStep = rise / count;
        int widthStep = widthChange / count;
        for(int n = 0; n < count; n++)
        {
            objectOffset = randomSignedInt(1536);
            if(leftType == -1)
                leftType = pickSideObject();
            if(rightType == -1)
                rightType = pickSideObject();
            if(centerType == -1)
                centerType = pickCenterObject();
            if(rightType == -1 && randomInt(8) == 0)
                rightType = pickSideObject();
            addSegment(bendStep, riseStep, widthStep, leftType, rightType, centerType,
                       objectOffset);
            leftType = -1;
            rightType = -1;
            centerType = -1;
        }

    }

    /**
     * Positions count 256 units per segment, so trackLength is segCount << 8. Track 0 has 36
     * sections of 16 segments, 576 segments in all, giving a trackLength of 147456.
     */
    void buildTrack(int i)
    {
        int ai[][] = trackDefs[i];
        int j = ai.length;
        resetTrackBuild();
        for(int k = 0; k < j; k++)
            buildSection(ai[k][0], ai[k][1], ai[k][2], ai[k][3]);
        trackLength = segCount << 8;
        // The lap's total heading change, made positive. A track whose bends cancel out uses 2048.
        trackCycle = nextSegHeading != 0 ? nextSegHeading : 2048;
        if(trackCycle < 0)
            trackCycle = -trackCycle;
        switch(trackIndex)
        {
        default:
            break;

        case 0:
            initSpectators();
            break;
        }
    }

    int nextSegmentIndex(int i)
    {
        return (i + 1) % segCount;
    }

    /**
     * Perspective projection of a point at lateral x, height y and road width, at depth, into
     * slot. Depth is offset by 384, height is taken relative to 512, then the result is scaled by
     * 35/256 and centred on (64, 63). Example at depth 0: the divisor is 384, the step is 98304 /
     * 384 = 256, and 256 * 35 >> 8 = 35 px per 256 units, so x = 256 lands at 64 + 35 = 99. The
     * smallest depth updateCamera passes is -255, which keeps the divisor positive.
     */
    void projectSegment(int x, int y, int width, int depth, int slot)
    {
        int divisor = depth + 384;
        int height = y - 512;
        segScreenX[slot] = (x * 384) / divisor;
        segScreenY[slot] = (height * 384) / divisor;
        segScreenWidth[slot] = (width * 384) / divisor;
        segScreenStep[slot] = 98304 / divisor;
        segScreenX[slot] = 64 + ((segScreenX[slot] * 35) >> 8);
        segScreenY[slot] = 63 - ((segScreenY[slot] * 35) >> 8);
        segScreenWidth[slot] = (segScreenWidth[slot] * 35) >> 8;
        segScreenStep[slot] = (segScreenStep[slot] * 35) >> 8;
        if(segScreenY[slot] < horizonY)
        {
            horizonY = segScreenY[slot];
            farthestSlot = slot;
        }
    }

    /**
     * Fills the ten view slots outward from camera position i. Slot 0 is the camera's own segment
     * at depth -fraction, and each further slot is 256 deeper. Offsets build up through a step
     * that gains each segment's delta, so deltas act as curvature: with every delta x at 32 and
     * fraction 0, the steps are 31, 63, 95 and x runs 0, 31, 94, 189.
     */
    void updateCamera(int i)
    {
        // Negative positions, such as the camera 128 behind a car near position 0, are wrapped
        // into the lap first.
        for(; i < 0; i += trackLength);
        int j = (i >> 8) % segCount;
        int k = nextSegmentIndex(j);
        int l = i & 0xff;
        segmentFraction = l;
        playerSegment = j;
        // heading difference to the next segment, wrapped into half a cycle
        int headingDelta;
        // For example, with a cycle of 2048 and headings 2000 and 48, the difference 48 - 2000 =
        // -1952 is raised by 2048 to 96, so a turn across the wrap point is taken the short way.
        for(headingDelta = segStartHeading[k] - segStartHeading[j]; headingDelta < -trackCycle / 2; headingDelta += trackCycle);
        for(; headingDelta > trackCycle / 2; headingDelta -= trackCycle);
        // The heading is interpolated by the fraction, then mapped onto a background shift of 128
        // px per full cycle, so one lap of turning scrolls the backdrop by one image width.
        viewOffset = (int) (segStartHeading[j] + ((long) l * headingDelta >> 8));
        viewOffset %= trackCycle;
        viewOffset = (int) (-(long) viewOffset * 128L / trackCycle);
        // Reset to the screen bottom so that projectSegment can record the highest projected slot.
        horizonY = 127;
        int x = 0;
        int y = 0;
        int stepX = ((255 - l) * segDeltaX[j]) >> 8;
        int stepY = ((255 - l) * segDeltaY[j]) >> 8;
        int depth = -l;
        segParity = (j & 1) != 0 ? 1 : 0;
        for(int i1 = 0; i1 < 10; i1++)
        {
            int width = segStartWidth[j];
            slotSegment[i1] = j;
            slotX[i1] = x;
            slotY[i1] = y;
            slotDepth[i1] = depth;
            slotWidth[i1] = width;
            projectSegment(x, y, width, depth, i1);
            x += stepX;
            y += stepY;
            j = nextSegmentIndex(j);
            stepX += segDeltaX[j];
            stepY += segDeltaY[j];
            depth += 256;
        }
    }

    /**
     * Draws road edges in the kerb colour on tracks 0, 1 and 4, and stones on tracks 2 and 3. k is
     * the slot's sprite level.
     */
    void drawSegmentByType(int i, int j, int k)
    {
        switch(trackIndex)
        {
        default:
            break;

        case 0:
        case 4:
            drawRoadEdge(i, j, k);
            break;

        case 1:
            drawRoadEdge(i, j, k);
            break;

        case 2:
        case 3:
            drawStoneObject(i, j, k);
            break;
        }
    }

    /**
     * Draws the stone at both road edges, bottom-centred one pixel below y.
     */
    void drawObjectPair(int i, int j, int k, int l) {
      j++;
      backBuffer.drawImage(stoneImages[l], i - k / 2, j, Graphics.BOTTOM | Graphics.HCENTER);
      backBuffer.drawImage(stoneImages[l], i + k / 2, j, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Places stones at the middle of the slot and at its near end, by averaging the screen data of
     * slots i and i + 1.
     */
    void drawStoneObject(int i, int j, int k)
    {
        int l = segScreenX[i];
        int i1 = segScreenY[i];
        int j1 = segScreenWidth[i];
        int k1 = segScreenX[i + 1];
        int l1 = segScreenY[i + 1];
        int i2 = segScreenWidth[i + 1];
        drawObjectPair((k1 + l) / 2, (l1 + i1) / 2, (i2 + j1) / 2, k);
        drawObjectPair(l, i1, j1, k);
    }

    /**
     * Joins the road edges of slot i + 1 to those of slot i with lines in colour j.
     */
    void drawRoadEdge(int i, int j, int k) {
      int k1 = segScreenX[i + 1];
      int l1 = segScreenY[i + 1];
      int i2 = segScreenWidth[i + 1];
      int l = segScreenX[i];
      int i1 = segScreenY[i];
      int j1 = segScreenWidth[i];
      backBuffer.setColor(j);
      backBuffer.drawLine(k1 - i2 / 2, l1, l - j1 / 2, i1);
      backBuffer.drawLine(k1 + i2 / 2, l1, l + j1 / 2, i1);
    }

    /**
     * Fills the full screen width between the projected y of slot i + 1 and that of slot i.
     */
    void fillBand(int i, int j) {
      backBuffer.setColor(j);
      backBuffer.fillRect(0, segScreenY[i + 1], 128,
                          segScreenY[i] - segScreenY[i + 1]);
    }

    /**
     * A white bar with 12 black cells that alternate between its upper and lower half.
     */
    void drawStripedBar(int i, int j, int k, int l)
    {
        backBuffer.setColor(0xffffff);
        backBuffer.fillRect(i, j, k, l);
        backBuffer.setColor(0);
        int i1 = k / 12;
        int j1 = l / 2;
        for(int k1 = 0; k1 < 12; k1++)
        {
            int l1 = i + (k1 * k) / 12;
            backBuffer.fillRect(l1, j + (k1 & 1) * j1, i1, j1);
        }

    }

    /**
     * Draws the start gantry for a road of screen width k at (i, j): two posts k * 3 / 4 high and
     * k / 16 wide, 1.5 k apart, carrying a striped banner a fifth as tall as the posts. For
     * example, k = 64 gives posts 48 high and 4 wide, 96 apart, and a banner 9 high.
     */
    void drawGantry(int i, int j, int k)
    {
        int l = (k * 3) / 4;
        int i1 = k / 16;
        int j1 = (k * 3) / 2;
        int k1 = l / 5;
        backBuffer.setColor(barColors[trackIndex]);
        backBuffer.fillRect(i - j1 / 2, j - l, i1, l);
        backBuffer.fillRect((i + j1 / 2) - i1, j - l, i1, l);
        backBuffer.setColor(barTopColors[trackIndex]);
        drawStripedBar(i - j1 / 2, j - l, j1, k1);
    }

    /**
     * Paints from slot 8 down to slot 0, so nearer road, objects and cars cover farther ones.
     * Slots at or beyond farthestSlot get no road band or edges, since they lie behind the crest;
     * their objects and cars are still drawn.
     */
    void drawRoad() {
      int j1 = groundColors[trackIndex] & 0xffffff;
      backBuffer.setColor(j1);
      backBuffer.fillRect(0, horizonY, 128, 127 - horizonY);
      int k1 = roadColors[trackIndex];
      // If the horizon lies below y 92, the rows from 92 down to it get the track's horizon
      // colour.
      int l1 = 92;
      if (horizonY > l1) {
        backBuffer.setColor(horizonColors[trackIndex]);
        backBuffer.fillRect(0, l1, 128, horizonY - l1);
      }
      // The stripe toggle starts from the camera segment's parity and flips once per slot, so each
      // segment keeps its colour as the camera moves. Road bands are filled only on every other
      // slot, with the ground colour showing between them.
      int i2 = segParity & 1;
      i2 = (i2 != 0 ? 0 : 1);
      for (int i = 8; i >= 0; i--) {
        carsOnSegment = 0;
        i2 = (i2 != 0 ? 0 : 1);
        int j = depthFactors[i];
        if (i < farthestSlot) {
          int j2;
          if (i2 != 0) {
            j2 = kerbColorB[trackIndex];
          }
          else {
            j2 = kerbColorA[trackIndex];
          }
          if (i2 != 0) {
            fillBand(i, k1);
          }
          drawSegmentByType(i, j2, j);
        }
        // Segment 0 carries the start/finish gantry.
        if (slotSegment[i] == 0) {
          drawGantry(segScreenX[i], segScreenY[i], segScreenWidth[i]);
        }
        byte byte0 = segLeftType[slotSegment[i]];
        byte byte1 = segRightType[slotSegment[i]];
        byte byte2 = segCenterType[slotSegment[i]];
        if (byte0 >= 0) {
          // Side objects sit three road steps (768 units) left and right of the centre. The centre
          // object uses its stored offset, scaled by the slot's step.
          drawGlyphAt(byte0, segScreenX[i] - segScreenStep[i] * 3, segScreenY[i], j);
        }
        if (byte1 >= 0) {
          drawGlyphAt(byte1, segScreenX[i] + segScreenStep[i] * 3, segScreenY[i], j);
        }
        if (byte2 >= 0) {
          drawGlyphAt(byte2, segScreenX[i] +
                      (segScreenStep[i] * segObjectOffset[slotSegment[i]]) / 256,
                      segScreenY[i], j);
        }
        // Cars on this slot's segment are drawn after the slot's scenery.
        for (int car = 0; car < 8; car++) {
          if (carSegmentIndex[car] == slotSegment[i]) {
            drawOrder[carsOnSegment++] = car;
          }
        }
        // farther cars (larger fraction) are drawn first
        if (carsOnSegment > 1) {
          if (carsOnSegment == 2) {
            if (carSegFraction[drawOrder[0]] < carSegFraction[drawOrder[1]]) {
              int tmp = drawOrder[0];
              drawOrder[0] = drawOrder[1];
              drawOrder[1] = tmp;
            }
          }
          else {
            for (int a = 0; a < carsOnSegment - 1; a++) {
              for (int b = a + 1; b < carsOnSegment; b++) {
                if (carSegFraction[drawOrder[a]] < carSegFraction[drawOrder[b]]) {
                  int tmp = drawOrder[a];
                  drawOrder[a] = drawOrder[b];
                  drawOrder[b] = tmp;
                }
              }
            }
          }
        }
        for (int car = 0; car < carsOnSegment; car++) {
          drawCar(drawOrder[car], i);
        }
      }
    }

    /**
     * Sky colour fills the top 20 rows. The 128 px backdrop, clipped at the horizon, is drawn at
     * viewOffset and again one image width to the side that would otherwise show a gap; viewOffset
     * -40, for example, draws copies at -40 and 88.
     */
    void drawBackground() {
      Image image = getBackgroundImage(trackIndex);
      int i = viewOffset;
      int j = 20;
      backBuffer.setColor(skyColors[trackIndex]);
      backBuffer.fillRect(0, 0, 128, j);
      backBuffer.setClip(0, 0, 128, horizonY);
      backBuffer.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
      if (i + 128 < 128) {
        backBuffer.drawImage(image, i + 128, j, Graphics.TOP | Graphics.LEFT);
      }
      else if (i > 0) {
        backBuffer.drawImage(image, i - 128, j, Graphics.TOP | Graphics.LEFT);
      }
      backBuffer.setClip(0, 0, 128, 127);
    }

    /**
     * The camera sits 128 units, half a segment, behind the player's car. updateCamera has to run
     * first, since the background, road and cars all read the slot and horizon data it fills.
     */
    void drawTrackView() {
      cameraPosition = carPosition[0] - 128;
      updateCamera(cameraPosition);
      drawBackground();
      switch (trackIndex) {
      case 0:
        drawSpectators();
        break;
      default:
        break;
      }
      drawRoad();
      drawHud();
    }

    /**
     * Track 0 also moves the spectators and then falls through, so both tracks 0 and 1 animate
     * centre objects.
     */
    void updateControls() {
      switch (trackIndex) {
      case 0:
        updateSpectators();
        // falls through
      case 1:
        animateObjects();
        break;
      default:
        break;
      }
    }

    /**
     * For example, position 1000 on a 576-segment track is segment 3, fraction 232, lap 0.
     */
    void updateCarSegment(int i) {
      carLapCount[i] = ( (carPosition[i] >> 8) / segCount);
      carSegmentIndex[i] = ( (carPosition[i] >> 8) % segCount);
      carSegFraction[i] = carPosition[i] & 0xff;
      carTrackPos[i] = carPosition[i] % trackLength;
    }

    /**
     * Brings a signed distance into 0..trackLength.
     */
    int wrapTrackPos(int i) {
      for (; i < 0; i += trackLength) {
        ;
      }
      for (; i > trackLength; i -= trackLength) {
        ;
      }
      return i;
    }

    int maxSpeedFor(int i) {
      if (carOffRoad[i] == 1) {
        return 32;
      }
      else {
        return 256;
      }
    }

    /**
     * When the player finishes, each car still running gets its time extrapolated from the
     * player's time, as if it kept its average pace over five laps; its distance past the start
     * line is position - trackLength. For example, a player time of 3000 and a car four laps past
     * the line give 3000 * 5 / 4 = 3750. The car is then marked finished.
     */
    void updateRaceTimes() {
      for (int i = 1; i < 8; i++) {
        if (carSpeed[i] >= 0) {
          carRaceTime[i] = (int) ((long) carRaceTime[0] * trackLength * 5L /
                                  (carPosition[i] - trackLength));
          carSpeed[i] = -1;
        }
      }
    }

    void finishCar(int i) {
      carSpeed[i] = -1;
      if (i == 0) {
        updateRaceTimes();
      }
    }

    /**
     * Uses the same extrapolation, but from each car's own clock, for cars still running when the
     * race is cut short.
     */
    void updateFinishedTimes() {
      for (int i = 1; i < 8; i++) {
        if (carSpeed[i] >= 0) {
          carRaceTime[i] = (int) ((long) carRaceTime[i] * trackLength * 5L /
                                  (carPosition[i] - trackLength));
          carSpeed[i] = -1;
        }
      }
    }

    void resetCarTimes() {
      updateFinishedTimes();
      carRaceTime[0] = 5999;
    }

    void resetCarTimesZero() {
      updateFinishedTimes();
      carRaceTime[0] = 0;
    }

    /**
     * In a race, a car finishes when its lap count passes 5. Cars start just behind the line at
     * lap 0, so count 1 comes at the first crossing and the finish at the sixth, five full laps
     * later. The first crossing sets no best lap, because carLapTime is still -1; it resets the
     * timer to 0.
     */
    void onLapCompleted(int i) {
      if (raceMode != 0 && carLapCount[i] > 5) {
        finishCar(i);
      }
      if (carLapTime[i] > 0 &&
          (carLapTime[i] < bestLapTimes[trackIndex] || bestLapTimes[trackIndex] == 0)) {
        bestLapTimes[trackIndex] = carLapTime[i];
        bestLapDriver[trackIndex] = carRacerIndex[i];
      }
      carLapTime[i] = 0;
    }

    /**
     * Selection sort by ascending race time. On equal times, the lower car index stays ahead.
     */
    void sortByRaceTime() {
      for (int i = 0; i < 8; i++) {
        racerRanking[i] = (short) i;
      }
      for (int i = 0; i < 7; i++) {
        int j = carRaceTime[racerRanking[i]];
        for (int k = i + 1; k < 8; k++) {
          if (j > carRaceTime[racerRanking[k]]) {
            short word0 = racerRanking[i];
            racerRanking[i] = racerRanking[k];
            racerRanking[k] = word0;
            j = carRaceTime[racerRanking[i]];
          }
        }
      }
    }

    /**
     * Sorts by descending points with the same selection scheme.
     */
    void sortByPoints() {
      for (int i = 0; i < 8; i++) {
        racerRanking[i] = (short) i;
      }
      for (int i = 0; i < 7; i++) {
        int j = carPoints[racerRanking[i]];
        for (int k = i + 1; k < 8; k++) {
          if (j < carPoints[racerRanking[k]]) {
            short word0 = racerRanking[i];
            racerRanking[i] = racerRanking[k];
            racerRanking[k] = word0;
            j = carPoints[racerRanking[i]];
          }
        }
      }
    }

    /**
     * Builds the race grid. Car j starts j segments after segment segCount - 9, so the player is
     * at the back and car 7 is two segments short of the line. In training the rivals are
     * scattered around the lap instead. Even-numbered cars start at +256 lateral and odd-numbered
     * ones at -256.
     */
    void initCars()
    {
        int i = (segCount - 8 - 1) << 8;
        for(int j = 0; j < 8; j++)
        {
            if(raceMode == 0 && j > 0)
                carPosition[j] = randomInt(trackLength);
            else
                carPosition[j] = i + (j << 8);
            updateCarSegment(j);
            carLateral[j] = ((j & 1) == 1 ? -1 : 1) << 8;
            carJumpHeight[j] = 0;
            carOffRoad[j] = 0;
            carFrame[j] = 2;
            carSpeed[j] = 31;
            carSteer[j] = 0;
            // -1 keeps the lap timer stopped until the first line crossing.
            carLapTime[j] = -1;
            carRaceTime[j] = 0;
            carSpriteIndex[j] = (byte)randomInt(3);
        }

        for(int k = 0; k < 4; k++)
            damageLevels[k] = 0;

        resetTrail();
    }

    /**
     * Resolves contact between carA and carB, which are within 128 of each other lengthwise.
     * offset is carA's position minus carB's. Cars more than 192 apart sideways pass without
     * contact.
     */
    void resolveCarCollision(int carA, int carB, int offset)
    {
        int apart = (carLateral[carA] - carLateral[carB]);
        if (apart < 0) apart = -apart;

        if(apart > 192)
        {
            return;
        }
        // front is the car ahead and rear the car behind. The front car gains the rear car's extra
        // speed, at most 64, and the rear car drops to half the front car's original speed.
        // Example: with the front at 100 and the rear at 180, the front becomes 164 and the rear
        // 50.
        int front = offset < 0 ? carB : carA;
        int rear = offset < 0 ? carA : carB;
        int halfSpeed = (carSpeed[front] * 128) >> 8;
        int gain = carSpeed[rear] - carSpeed[front];
        if(gain < 0)
            gain = 0;
        else
            if(gain > 64)
            gain = 64;
        int frontSpeed = carSpeed[front] + gain;
        if(frontSpeed > carSpeed[front])
            carSpeed[front] = frontSpeed;
        carSpeed[rear] = halfSpeed;
        // Only contacts involving the player add damage. When the player is ahead, counter 2 or 3
        // rises, depending on which side the other car is on; when the player is behind, counter 1
        // or 0 rises.
        if(front == 0 || rear == 0)
        {
            noopTick();
            if(front == 0)
                addDamage(carLateral[front] > carLateral[rear] ? 2 : 3);
            else
                addDamage(carLateral[front] > carLateral[rear] ? 1 : 0);
        }
    }

    /**
     * Each tick, keeps the car within 128 units beyond the road edge and caps its speed off road.
     * It then moves the car and applies steering, the bend's sideways drift and the change of
     * height.
     */
    void updateCar(int i)
    {
        if(carLapTime[i] >= 0)
            carLapTime[i]++;
        carRaceTime[i]++;
        int j = carLapCount[i];
        int k = carSegmentIndex[i];
        int l = segStartWidth[k] >> 1;
        int i1 = (segStartWidth[k] + 256) >> 1;
        int j1 = (segDeltaX[k] * carSpeed[i] + 128) >> 8;
        int k1 = (segDeltaY[k] * carSpeed[i] + 128) >> 8;
        carOffRoad[i] = 0;
        if(carLateral[i] < -l)
        {
            if(carLateral[i] < -i1)
                carLateral[i] = -i1;
            carOffRoad[i] = 1;
        } else
            if(carLateral[i] > l)
        {
            if(carLateral[i] > i1)
                carLateral[i] = i1;
            carOffRoad[i] = 1;
        }
        if(carOffRoad[i] == 1 && carSpeed[i] > maxSpeedFor(i))
            carSpeed[i] = maxSpeedFor(i);
        carPosition[i] += carSpeed[i];
        updateCarSegment(i);
        if(carSteer[i] != 0)
            carLateral[i] += (carSteer[i] * (64 + (256 * carSpeed[i]) / 128)) >> 8;
        // Bends push the car outward by the segment's lateral delta scaled by speed, with
        // rounding. For example, delta 64 at speed 256 pushes it 64 units.
        carLateral[i] -= j1;
        // Height falls by 32 per tick plus the road's rise at this speed, never going below 0.
        // Where the road drops away faster, as with delta y -64 at speed 256, the car rises by 64
        // - 32 = 32.
        carJumpHeight[i] -= k1 + 32;
        if(carJumpHeight[i] < 0)
            carJumpHeight[i] = 0;
        if(carLapCount[i] > j)
            onLapCompleted(i);
    }

    /**
     * Order per tick: pairwise offsets from the last tick's positions, collisions between running
     * cars within 128 units, AI decisions, then movement. Once every car has finished, the results
     * are built.
     */
    void updateAllCars() {
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          if (i >= j) {
            continue;
          }
          int k = carTrackPos[i] - carTrackPos[j];
          // Offsets are wrapped the shorter way around the lap, so cars on either side of the line
          // still see each other.
          if (k < -trackLength / 2) {
            k += trackLength;
          }
          else if (k > trackLength / 2) {
            k -= trackLength;
          }
          relativeOffsets[i][j] = k;
          relativeOffsets[j][i] = -k;
        }
      }
      for (int i = 0; i < 7; i++) {
        if (carSpeed[i] < 0) {
          continue;
        }
        for (int j = i + 1; j < 8; j++) {
          if (carSpeed[j] < 0) {
            continue;
          }
          int k = relativeOffsets[i][j];
          int l = k >= 0 ? k : -k;
          if (l <= 128) {
            resolveCarCollision(i, j, k);
          }
        }
      }
      for (int i = 1; i < 8; i++) {
        if (carSpeed[i] >= 0) {
          updateAiCar(i);
        }
      }
      int i = 0;
      for (int j = 0; j < 8; j++) {
        if (carSpeed[j] >= 0) {
          updateCar(j);
        }
        else {
          i++;
        }
      }
      if (i == 8) {
        showRaceResults();
      }
    }

    /**
     * Damage on counters 2 and 3 lowers acceleration; at the highest combined value, 30, it is 4 -
     * 30 * 4 / 45 = 2.
     */
    int getAccelerate() {
      int damage = damageLevels[2] + damageLevels[3];
      int base = 4;
      return base - damage * base / 45;
    }

    /**
     * Uses the same scheme for counters 0 and 1, lowering the rate from 12 to 12 - 8 = 4.
     */
    int getSteerRate() {
      int damage = damageLevels[0] + damageLevels[1];
      int base = 12;
      return base - damage * base / 45;
    }

    /**
     * Steering keys are ignored while the car is in the air. The steer can pass 48 either way by
     * less than one step, because the limit is checked before the step is added.
     */
    void updatePlayerInput()
    {
        if(carSpeed[0] < 0)
            return;
        if(keysHeld[0])
        {
            carSpeed[0] += getAccelerate();
            if(carSpeed[0] > maxSpeedFor(0))
                carSpeed[0] = maxSpeedFor(0);
        }
        if(keysHeld[1])
        {
            carSpeed[0] -= 8;
            if(carSpeed[0] < 0)
                carSpeed[0] = 0;
        }
        // i stays 1 when no steering key is held, which lets the steer drift back toward the
        // damage pull.
        int i = 1;
        if(carJumpHeight[0] == 0)
        {
            if(keysHeld[2])
            {
                i = 0;
                if(carSteer[0] > -48)
                    carSteer[0] -= getSteerRate();
            }
            if(keysHeld[3])
            {
                i = 0;
                if(carSteer[0] < 48)
                    carSteer[0] += getSteerRate();
            }
        }
        // uneven front damage pulls the steering to one side
        int j = (damageLevels[1] - damageLevels[0]) * 2;
        // For example, damage 10 and 2 give a pull of 16, and with no steering key the steer moves
        // 6 per tick toward 16.
        if(i != 0)
        {
            if(carSteer[0] < j)
            {
                carSteer[0] += 6;
                if(carSteer[0] > j)
                    carSteer[0] = j;
            } else
                if(carSteer[0] > j)
            {
                carSteer[0] -= 6;
                if(carSteer[0] < j)
                    carSteer[0] = j;
            }
        }
        // Sprite frame 0..4 from the steer value: steer 24 gives 2 + 72 / 48 = 3, and -48 gives
        // -1, which is clamped to 0.
        carFrame[0] = 2 + (carSteer[0] * 3) / 48;
        if(carFrame[0] < 0)
            carFrame[0] = 0;
        else
            if(carFrame[0] > 4)
            carFrame[0] = 4;
    }

    /**
     * The same projection as projectSegment, for a single point, written to cameraX, cameraY and
     * cameraZoom.
     */
    void projectCamera(int i, int j, int k) {
      int k1 = k + 384;
      int l1 = j - 512;
      cameraX = (i * 384) / k1;
      cameraY = (l1 * 384) / k1;
      cameraZoom = 98304 / k1;
      cameraX = 64 + ((cameraX * 35) >> 8);
      cameraY = 63 - ((cameraY * 35) >> 8);
      cameraZoom = (cameraZoom * 35) >> 8;
    }

    /**
     * Smoke is drawn first so the car covers it. The 35x21 sprite is centred on cameraX. A jump
     * lifts the car and shifts its shadow.
     */
    void drawPlayerCar() {
      int i = cameraX;
      trailX = (short) i;
      trailY = (short) cameraY;
      drawTrail();
      // The car's top-left corner is 17 px left of the point, with its bottom two pixels below it.
      // A jump raises the car by height times zoom, and moves the shadow right by height * 22 /
      // 256.
      int j = i - 17;
      int k = cameraY - 21 + 2;
      if (carJumpHeight[0] > 0) {
        k -= (carJumpHeight[0] * cameraZoom) >> 8;
      }
      int l = j + ( (carJumpHeight[0] * 22) >> 8);
      int i2 = cameraY - 7;
      drawSprite(getCarShadowImage(), l, i2, carFrame[0] * 35, 0, 35, 7);
      drawSprite(getCarImage(selectedCar), j, k, carFrame[0] * 35, 0, 35, 21);
    }

    /**
     * Draws only cars within ten segments ahead of the camera. The size percent falls linearly
     * with distance, so 1280 units away gives 50, which drawGlyphScaled turns into sheet level 1.
     */
    void drawCar(int i, int j) {
      if (carSpeed[i] < 0) {
        return;
      }
      int k = wrapTrackPos(carPosition[i] - cameraPosition);
      int l = 10 * 256;
      if (k < 0 || k > l) {
        return;
      }
      int i1 = 100 - (100 * k) / l;
      if (i1 > 100) {
        i1 = 100;
      }
      else if (i1 < 0) {
        i1 = 0;
      }
      int k1 = carSegFraction[i];
      // The two nearest slots are projected exactly from interpolated world data, where
      // perspective changes fastest. Farther slots interpolate the screen values already
      // projected.
      if (j <= 1) {
        int j1 = slotX[j] + (((slotX[j + 1] - slotX[j]) * k1) >> 8);
        int l1 = slotY[j] + (((slotY[j + 1] - slotY[j]) * k1) >> 8);
        int i2 = slotDepth[j] + (((slotDepth[j + 1] - slotDepth[j]) * k1) >> 8);
        projectCamera(j1 + carLateral[i], l1, i2);
      }
      else {
        int l1 = segScreenStep[j] + (((segScreenStep[j + 1] - segScreenStep[j]) * k1) >> 8);
        int k2 = segScreenX[j] + (((segScreenX[j + 1] - segScreenX[j]) * k1) >> 8);
        cameraY = segScreenY[j] + (((segScreenY[j + 1] - segScreenY[j]) * k1) >> 8);
        cameraX = k2 + ( (carLateral[i] * l1) >> 8);
      }
      if (i == 0) {
        drawPlayerCar();
      }
      else {
        drawGlyphScaled(carSpriteIndex[i], cameraX, cameraY, i1);
      }
    }

    /**
     * Pads the number on the left to three characters.
     */
    String formatPoints(int i)
    {
        if(i < 10)
            return "  " + i;
        if(i < 100)
            return " " + i;
        else
            return String.valueOf(i);
    }

    /**
     * Formats ticks as m:ss.t, clamped to 0..5999. For example, 754 gives 1, then 7 % 6 = 1, then
     * 75 % 10 = 5, then 4, so 1:15.4.
     */
    String formatTime(int i)
    {
        if(i < 0)
            i = 0;
        if(i > 5999)
            i = 5999;
        return i / 600 + ":" + (i / 100) % 6 + i / 10 % 10 + "." + i % 10;
    }

    /**
     * Draws l LED cells 5 px apart; the first k come from sheet column 0 and the rest from column
     * 8.
     */
    void drawLapBar(int i, int j, int k, int l) {
      for (int i1 = 0; i1 < l; i1++) {
        int j1 = i1 >= k ? 8 : 0;
        drawSprite(getLapLedsImage(), i, j, j1, 0, 8, 16);
        i += 5;
      }
    }

    /**
     * Plots dots for cars within ±7 rows of the player, mapping 1536 units of track or lateral
     * span to 16 px. relativeOffsets[0][i] is positive for cars behind, so those sit below the
     * centre; a car 600 behind, for example, is at row 7 + 6 = 13. The player is blue and the
     * others red.
     */
    void drawMinimap() {
      backBuffer.setColor(0xc0c0c0);
      backBuffer.fillRect(4, 0, 8, 16);
      backBuffer.setColor(0);
      backBuffer.drawRect(4, 0, 8, 16);
      for (int i = 0; i < 8; i++) {
        int k2 = (relativeOffsets[0][i] * 16) / 1536;
        if (k2 > -8 && k2 < 8) {
          int i1 = i != 0 ? 0xff0000 : 255;
          int j1 = (carLateral[i] * 16) / 1536;
          j1 += 7;
          k2 += 7;
          backBuffer.setColor(i1);
          backBuffer.fillRect(j1, k2, 3, 3);
        }
      }
    }

    /**
     * The race place counts running cars whose raw position is ahead of the player's; finished
     * cars are not counted. The lap LEDs stop at 5.
     */
    void drawHud() {
      if (raceMode != 0) {
        int i = 1;
        int j = carPosition[0];
        for (int k = 1; k < 8; k++) {
          if (carSpeed[k] >= 0 && carPosition[k] > j) {
            i++;
          }
        }
        int l = carLapCount[0];
        if (l > 5) {
          l = 5;
        }
        drawTextLine(i + "/" + 8, 16, 16, -1);
        drawLapBar(16, 0, l, 5);
        drawMinimap();
      }
      drawTextLine("LT " + formatTime(carLapTime[0]), 127, 0, 1);
      drawTextLine("BT " + formatTime(bestLapTimes[trackIndex]), 127, 10, 1);
      // The speed gauge is 48 px wide. Speed 128 gives 24 px from the widgets sheet's row at y 12,
      // and the remaining 24 px from its row at y 0.
      int i1 = (carSpeed[0] * 48) / 256;
      if (i1 < 256) {
        drawSprite(getWidgetsImage(), 40 + i1, 115, i1, 0, 48 - i1, 12);
      }
      if (i1 > 0) {
        drawSprite(getWidgetsImage(), 40, 115, 0, 12, i1, 12);
      }
    }

    /**
     * Gives cars 1..7 distinct drivers from racerNames[1..12], retrying on duplicates, and clears
     * the points for a new game.
     */
    void initRacers()
    {
        carRacerIndex[0] = 0;
        for(int i = 1; i < 8; i++)
        {
            boolean flag;
            // pick a driver not yet used by an earlier car
            do
            {
                flag = false;
                carRacerIndex[i] = (byte)(1 + randomInt(racerNames.length - 1));
                for(int j = 0; j < i; j++)
                    if(carRacerIndex[i] == carRacerIndex[j])
                    {
                        flag = true;
                        break;
                    }
            } while(flag);
        }

        for(int k = 0; k < 8; k++)
            carPoints[k] = 0;

    }

    /**
     * Speed aims at 166 for cars level with or ahead of the player and at 204 for cars behind,
     * keeping the field close. A car below its target gains 4 per tick, and one above it loses 8.
     */
    void updateAiCar(int i)
    {
        boolean flag = false;
        int j = 0;
        int k = carSegmentIndex[i];
        int l = k + 4;
        if(l >= segCount)
            l -= segCount;
        // The AI keeps to a lane of the road's half width minus a 192-unit margin.
        int i1 = segStartWidth[k] / 2 - 192;
        int j1 = carPosition[i] >= carPosition[0] ? 166 : 204;
        // A car outside that lane aims at the lane edge on the opposite side.
        if(carLateral[i] < -i1)
        {
            flag = true;
            j = i1;
        } else
            if(carLateral[i] > i1)
        {
            flag = true;
            j = -i1;
        }
        if(!flag)
        {
            int k1 = 0;
            for(int l1 = 0; l1 < 8; l1++)
            {
                if(l1 == i)
                    continue;
                relPairOffset[l1] = relativeOffsets[l1][i];
                relLateral[l1] = carLateral[l1] - carLateral[i];
                relLateralAbs[l1] = relLateral[l1] >= 0 ? relLateral[l1] : -relLateral[l1];
            }

            // Otherwise it looks for the nearest car up to 512 ahead and within 384 sideways, and
            // aims 384 to the side away from it. If that would leave the lane, it aims at the
            // other side instead.
            for(int i2 = 0; i2 < 8; i2++)
            {
                if(i2 == i || relPairOffset[i2] <= 0 || relPairOffset[i2] >= 512 || k1 != 0 && relPairOffset[i2] > k1 || relLateralAbs[i2] > 384)
                    continue;
                flag = true;
                if(relLateral[i2] > 0)
                {
                    j = carLateral[i2] - 384;
                    if(j < -i1)
                        j = carLateral[i2] + 384;
                } else
                {
                    j = carLateral[i2] + 384;
                    if(j > i1)
                        j = carLateral[i2] - 384;
                }
                k1 = relPairOffset[i2];
            }

            // With no one ahead, it follows the lateral position of the nearest car up to 512
            // behind that is at least 96 to the side.
            if(k1 == 0)
            {
                for(int j2 = 0; j2 < 8; j2++)
                    if(j2 != i && relPairOffset[j2] > -512 && relPairOffset[j2] < 0 && (k1 == 0 || relPairOffset[j2] >= k1) && relLateralAbs[j2] >= 96)
                    {
                        j = carLateral[j2];
                        flag = true;
                        k1 = relPairOffset[j2];
                    }

            }
        }
        if(!flag)
            if(segDeltaX[l] < 0)
                j = -i1 - segDeltaX[l];
            else
                if(segDeltaX[l] > 0)
                j = i1 - segDeltaX[l];
            else
                j = 0;
        // Steer moves 12 per tick toward (target - lateral) * 48 / 256, within ±48. A target 512
        // to the right asks for 96, so steer grows by 12 per tick until it reaches 48.
        if(flag)
        {
            int k2 = ((j - carLateral[i]) * 48) >> 8;
            if(k2 < carSteer[i])
            {
                carSteer[i] -= 12;
                if(carSteer[i] < -48)
                    carSteer[i] = -48;
            } else
                if(k2 > carSteer[i])
            {
                carSteer[i] += 12;
                if(carSteer[i] > 48)
                    carSteer[i] = 48;
            }
        }
        if(carSpeed[i] > j1)
            carSpeed[i] -= 8;
        if(carSpeed[i] < j1)
            carSpeed[i] += 4;
    }

    void resetTrail()
    {
        trailLength = 0;
        trailMaxLength = 0;
    }

    /**
     * Trail length follows the larger of damage counters 0 and 1: (2d - 15) * 6 / 15 puffs, capped
     * at 5, so d = 10 gives 2 and d = 15 gives 5. The trail grows by one puff per tick, and each
     * older puff takes the newer one's place with a random shift of ±3 px and a rise of 4..11 px.
     */
    void updateTrail()
    {
        short word0 = damageLevels[0];
        if(damageLevels[1] > word0)
            word0 = damageLevels[1];
        short word1 = (short)(((word0 + word0 - 15) * 6) / 15);
        if(word1 >= 6)
            word1 = 5;
        trailMaxLength = word1;
        if(trailLength < trailMaxLength)
            trailLength++;
        for(int i = trailLength - 1; i > 0; i--)
        {
            trailXs[i] = (short)(trailXs[i - 1] + randomSignedInt(4));
            trailYs[i] = (short)((trailYs[i - 1] - randomInt(8)) - 4);
        }

        trailXs[0] = trailX;
        trailYs[0] = trailY;
    }

    /**
     * Draws the puffs oldest first. Older puffs use lower frames, (trailLength - i) * 4 / 6, of
     * the smoke sheet's 16 px rows. Puff 0 is the car's own point and is not drawn.
     */
    void drawTrail() {
      updateTrail();
      for (int i = trailLength - 1; i > 0; i--) {
        int j = ( (trailLength - i) * 4) / 6;
        if (j < 0) {
          j = 0;
        }
        else if (j >= 4) {
          j = 3;
        }
        drawSprite(getCarSmokeImage(), trailXs[i] - 8, trailYs[i] - 16, 0, j * 16, 16, 16);
      }
    }

    void clearResults() {
      resultTitle = null;
      for (int i = 0; i < resultLines.length; i++)
        resultLines[i] = null;
    }

    /**
     * The champion screen shows the flag; the other result screens show the darkened menu image.
     * The title sits at y 2, with up to ten lines from y 16, 11 px apart.
     */
    void drawResults() {
      if (raceState == 5) {
        backBuffer.drawImage(getFlagImage(), 64, 63, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        backBuffer.drawImage(getMenuImage(), 64, 63, Graphics.HCENTER | Graphics.VCENTER);
        drawTransition( (byte) 0);
        drawTransition( (byte) 1);
      }
      drawTextLine(resultTitle, 64, 2, 0);
      int i = 16;
      for (int j = 0; j < resultLines.length; j++) {
        drawTextLine(resultLines[j], 64, i, 0);
        i += 11;
      }
      drawSelectButtons(false, 112);
    }

    /**
     * Acts only while racing. Row 0 switches to the race-over screen, and row 1 calls
     * handleRaceEnd.
     */
    void onCheatEntered(int i) {
      if (raceState == 2) {
        if (i == 0) {
          setStateGameOver();
        }
        else if (i == 1) {
          handleRaceEnd();
        }
      }
    }

    /**
     * Reads fields in exactly the order writeState writes them, so the two must change together.
     * Track geometry, result text and rankings are not stored and are rebuilt for the restored
     * raceState, and the rebuilt track draws its random scenery afresh.
     */
    void readState(DataInputStream datastream) throws Exception {
      startCountdown = datastream.readByte();
      transitionTimer = datastream.readByte();
      pendingScreen = datastream.readByte();
      raceMode = datastream.readByte();
      raceState = datastream.readByte();
      trackIndex = datastream.readByte();
      viewOffset = datastream.readInt();
      cameraPosition = datastream.readInt();
      segmentFraction = datastream.readInt();
      playerSegment = datastream.readInt();
      readIntArray(datastream, bestLapTimes, 0, 5);
      readByteArray(datastream, bestLapDriver, 0, 5);
      readIntArray(datastream, carLateral, 0, 8);
      readIntArray(datastream, carJumpHeight, 0, 8);
      readIntArray(datastream, carPosition, 0, 8);
      readIntArray(datastream, carFrame, 0, 8);
      readIntArray(datastream, carSpeed, 0, 8);
      readIntArray(datastream, carSteer, 0, 8);
      readIntArray(datastream, carLapTime, 0, 8);
      readIntArray(datastream, carRaceTime, 0, 8);
      readIntArray(datastream, carPoints, 0, 8);
      readByteArray(datastream, carOffRoad, 0, 8);
      readByteArray(datastream, carRacerIndex, 0, 8);
      readByteArray(datastream, carSpriteIndex, 0, 8);
      readByteArray(datastream, damageLevels, 0, 4);
      selectedCar = datastream.readByte();
      readIntArray(datastream, segScreenX, 0, 10);
      readIntArray(datastream, segScreenY, 0, 10);
      readIntArray(datastream, segScreenWidth, 0, 10);
      readIntArray(datastream, segScreenStep, 0, 10);
      readIntArray(datastream, slotSegment, 0, 10);
      readIntArray(datastream, slotX, 0, 10);
      readIntArray(datastream, slotY, 0, 10);
      readIntArray(datastream, slotDepth, 0, 10);
      readIntArray(datastream, slotWidth, 0, 10);
      segParity = datastream.readInt();
      horizonY = datastream.readInt();
      farthestSlot = datastream.readInt();
      readIntArray(datastream, carSegFraction, 0, 8);
      readIntArray(datastream, carSegmentIndex, 0, 8);
      readIntArray(datastream, carLapCount, 0, 8);
      readIntArray(datastream, carTrackPos, 0, 8);
      if (raceState == 2) {
        buildTrack(trackIndex);
      }
      else if (raceState == 3) {
        buildRaceResults();
      }
      else if (raceState == 4) {
        buildStandings();
      }
      else if (raceState == 5) {
        // showChampion reads racerRanking[0], so the ranking is sorted by points first.
        sortByPoints();
        showChampion();
      }
    }

    /**
     * The field order here defines the save format that readState reads back.
     */
    void writeState(DataOutputStream dataoutputstream) throws Exception {
      dataoutputstream.writeByte(startCountdown);
      dataoutputstream.writeByte(transitionTimer);
      dataoutputstream.writeByte(pendingScreen);
      dataoutputstream.writeByte(raceMode);
      dataoutputstream.writeByte(raceState);
      dataoutputstream.writeByte(trackIndex);
      dataoutputstream.writeInt(viewOffset);
      dataoutputstream.writeInt(cameraPosition);
      dataoutputstream.writeInt(segmentFraction);
      dataoutputstream.writeInt(playerSegment);
      writeIntArray(dataoutputstream, bestLapTimes, 0, 5);
      writeByteArray(dataoutputstream, bestLapDriver, 0, 5);
      writeIntArray(dataoutputstream, carLateral, 0, 8);
      writeIntArray(dataoutputstream, carJumpHeight, 0, 8);
      writeIntArray(dataoutputstream, carPosition, 0, 8);
      writeIntArray(dataoutputstream, carFrame, 0, 8);
      writeIntArray(dataoutputstream, carSpeed, 0, 8);
      writeIntArray(dataoutputstream, carSteer, 0, 8);
      writeIntArray(dataoutputstream, carLapTime, 0, 8);
      writeIntArray(dataoutputstream, carRaceTime, 0, 8);
      writeIntArray(dataoutputstream, carPoints, 0, 8);
      writeByteArray(dataoutputstream, carOffRoad, 0, 8);
      writeByteArray(dataoutputstream, carRacerIndex, 0, 8);
      writeByteArray(dataoutputstream, carSpriteIndex, 0, 8);
      writeByteArray(dataoutputstream, damageLevels, 0, 4);
      dataoutputstream.writeByte(selectedCar);
      writeIntArray(dataoutputstream, segScreenX, 0, 10);
      writeIntArray(dataoutputstream, segScreenY, 0, 10);
      writeIntArray(dataoutputstream, segScreenWidth, 0, 10);
      writeIntArray(dataoutputstream, segScreenStep, 0, 10);
      writeIntArray(dataoutputstream, slotSegment, 0, 10);
      writeIntArray(dataoutputstream, slotX, 0, 10);
      writeIntArray(dataoutputstream, slotY, 0, 10);
      writeIntArray(dataoutputstream, slotDepth, 0, 10);
      writeIntArray(dataoutputstream, slotWidth, 0, 10);
      dataoutputstream.writeInt(segParity);
      dataoutputstream.writeInt(horizonY);
      dataoutputstream.writeInt(farthestSlot);
      writeIntArray(dataoutputstream, carSegFraction, 0, 8);
      writeIntArray(dataoutputstream, carSegmentIndex, 0, 8);
      writeIntArray(dataoutputstream, carLapCount, 0, 8);
      writeIntArray(dataoutputstream, carTrackPos, 0, 8);
    }

}
