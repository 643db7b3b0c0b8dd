/*
 * Drives a MIDP game from one static class. createCanvas sizes the view and reads the strings and
 * plane tables, resumeGame starts a thread on the canvas, and runLoop calls frame about every 66
 * ms; frame latches the keys, lets step run the current state, and advances the shared effect
 * layers before frameClock moves on. step switches between the restaurant hub, mini-game scenes, a
 * world's result screen and a message screen, using the codes a scene's update returns. Key
 * presses reaching setKeyState meet the frame only through bit masks, and the class lock taken by
 * frame, paintScreen and the key methods keeps them from interleaving. The rest is shared state
 * and helpers the scenes call: trigonometry scaled by 1024, the dialog, overlay, popups, effects,
 * particles, ambient sprites, and the profile kept in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine: it creates the canvas, runs the 66 ms loop, reads the keys, the strings and the
 * plane data, and holds the math every file shares. All state is static.
 */
public class Engine {
    /**
     * Frame length in ms. runLoop sleeps whatever is left of it after each frame, and step and the
     * layers receive it as their delta.
     */
    static final int FRAME_MS = 66;

    /**
     * Must be set before createCanvas, which hands it to Display.getDisplay; runLoop ends by
     * calling its notifyDestroyed.
     */
    static GameTST2P20100827120541875 midlet;
    static Display display;
    static GameCanvas canvas;
    static int pendingRuns;
    static Object[] pendingScreens = new Object[1];
    /**
     * The logical view size that layout, wrapping and clipping use; it stays at 240 x 320 until
     * resizeView is called with a real size.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static boolean customSize;
    /**
     * Volatile, so a change made on another thread ends runLoop's while test on its next pass.
     */
    static volatile boolean exiting;
    /**
     * Volatile for the same reason. While it is set, runLoop still repaints but skips frame, so
     * the game stands still on screen.
     */
    static volatile boolean paused;
    /**
     * Non-null once the loop has started and never reset, so resumeGame starts at most one loop
     * thread.
     */
    private static Thread loopThread;
    /**
     * Frame counter. updateInput and the popup, effect and particle updates compare against it, so
     * each of them acts once per frame.
     */
    static int frameClock;

    // ---- start and loop ----

    /** Creates the display's canvas; the screen size is set here, before GameScene5 is loaded. */
    static GameCanvas createCanvas() {
        // The display must exist before vibrate or anything shown on it is used.
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        // A canvas that reports no size yet keeps the 240 x 320 defaults.
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            resizeView(canvas.getWidth(), canvas.getHeight());
        }
        // Each of the three text styles takes the font, colour and shadow offset at its own index.
        TextRenderer.Small.setFont(TextRenderer.fonts[0], TextRenderer.colors[0], TextRenderer.shadowOffsets[0]);
        TextRenderer.Medium.setFont(TextRenderer.fonts[1], TextRenderer.colors[1], TextRenderer.shadowOffsets[1]);
        TextRenderer.Large.setFont(TextRenderer.fonts[2], TextRenderer.colors[2], TextRenderer.shadowOffsets[2]);
        // Strings and planes are read once here, before the first frame, so getString and the
        // plane arrays are already filled when scenes ask for them.
        loadStrings("/strings.txt");
        loadPlanes("/planes.txt");
        return canvas;
    }

    /** Starts the loop thread once; afterwards it only lifts the pause. */
    static synchronized void resumeGame() {
        // Clearing the pause first means a second call only resumes. The lock keeps two calls from
        // both seeing a null thread and starting two loops.
        paused = false;
        if (loopThread == null) {
            loopThread = new Thread(canvas);
            loopThread.start();
        }
    }

    /**
     * The loop keeps repainting while paused; only frame is skipped.
     */
    static void setPaused(boolean pause) {
        paused = pause;
    }

    static void handleCommand(Command command, Displayable displayable) {
        // No commands are added to the canvas; the keys drive everything.
    }

    static void resizeView(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    static void runLoop() {
        while (!exiting) {
            // Timing is measured from the frame's start: if frame and painting took 20 ms, the
            // sleep is 66 - 20 = 46 ms.
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
            }
            // Painting continues while paused. serviceRepaints waits for the paint to finish, so
            // the frame and the paint of one pass never overlap.
            canvas.repaint();
            canvas.serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                // At least 1 ms is slept even when a frame overran, so the thread always yields.
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, just as exiting does.
                break;
            }
        }
        // Reached only once the loop has ended; the MIDlet then reports that it is destroyed.
        midlet.notifyDestroyed();
    }

    /** One frame: input, step, frame counter. */
    static synchronized void frame() {
        // Presses are latched before the step, so every scene sees the same keys for the whole
        // frame.
        updateInput();
        step(FRAME_MS);
        // Runs after the step. If a scene already updated a layer this frame, the frameClock guard
        // turns this call into nothing.
        updateLayers(FRAME_MS);
        // Last, so the next updateInput sees a new frame number and latches again.
        frameClock++;
    }

    // ---- scenes ----
    // state: 0 before the start, 101 a scene runs, 106 a world's result screen, 33 the message
    // screen. A scene's update returns 101 to go on, 46 to start the next scene, 106 or 33.

    static int state;
    static GameScene5 currentScene;
    /**
     * Made once by enterHub and reused afterwards, so the same restaurant object returns after
     * every scene.
     */
    static ChefLevelScreen hub;
    /** The screen endGame names (45 or 37) until the hub leaves through it; -1 otherwise. */
    private static int exitScreen = -1;
    /** The world that free play repeats, or -1 when worlds are played from the restaurant. */
    static int freeWorld = -1;

    static void step(int delta) {
        switch (state) {
            case 0:
                start();
                break;
            case 33:
                // Counts frames, not ms: an exitTimer of 30 holds the message about 30 x 66 = 1980
                // ms before the interrupted scene runs again.
                if (--exitTimer <= 0) {
                    state = 101;
                }
                break;
            case 106:
                // The result screen stays until GameScene5.tick reports done; then its sprites and
                // the overlay are released.
                if (GameScene5.tick(delta)) {
                    GameScene5.disposeSprites();
                    clearOverlay();
                    // Nulled so that startScene does not dispose the finished scene a second time.
                    currentScene = null;
                    // Free play replays the same world; otherwise play goes back to the
                    // restaurant.
                    if (freeWorld >= 0) {
                        GameScene5.setWorld(freeWorld);
                        startScene();
                    } else {
                        enterHub();
                    }
                }
                break;
            default:
                // Any other state, meaning 101, runs the scene. A code other than 46, 106 or 33
                // leaves the state as it is.
                int code = currentScene.update(delta);
                if (code == 46) {
                    // A 46 from the hub after endGame named a screen ends the hub's level. Any
                    // other 46 starts the scene of GameScene5.currentLevel, and startScene
                    // releases the hub or the previous scene.
                    if (currentScene == hub && exitScreen != -1) {
                        leaveHub();
                    } else {
                        startScene();
                    }
                } else if (code == 106 || code == 33) {
                    // The result and message screens both keep currentScene, and the message
                    // screen returns to it.
                    state = code;
                }
                break;
        }
    }

    /** First frame: the save data, then free play or the restaurant. */
    private static void start() {
        // The profile must be read before the hub chooses a chapter from its stars.
        loadProfile();
        // When the app property is given, its value is parsed as a whole number; any other text
        // throws NumberFormatException out of the first frame.
        String world = midlet.getPropertyOrDefault("Play-World", null);
        if (world != null) {
            GameScene5.setWorld(Integer.parseInt(world));
            // Only a world with a mini-game is played free; worlds 0, 3 and 7 have none.
            if (newScene(GameScene5.currentLevel) != null) {
                freeWorld = Integer.parseInt(world);
                GameScene5.orderMode = 1;
                GameScene5.mode = 1;
                startScene();
                return;
            }
        }
        // With no property, or a world that has no scene, play starts in the restaurant.
        enterHub();
    }

    /** Shows the restaurant at the chapter and level the progress reaches, or as it was left. */
    static void enterHub() {
        if (hub == null) {
            hub = new ChefLevelScreen();
        }
        if (!ChefLevelScreen.started) {
            // Used when no chapter qualifies, that is, when every chapter has -1 or 3 stars.
            int chapter = 1;
            int level = 2;
            // Chapters are tried in CHAPTER_ORDER and the first with 0 to 2 stars is taken, its
            // stars becoming the level index. With levelStars {3, -1, 1, -1}, chapter 0 is done
            // and chapter 3 is at -1, so play resumes at chapter 2, level 1.
            for (int i = 0; i < CHAPTER_ORDER.length; i++) {
                int stars = ChefLevelScreen.levelStars[CHAPTER_ORDER[i]];
                if (stars >= 0 && stars < 3) {
                    chapter = CHAPTER_ORDER[i];
                    level = stars;
                    break;
                }
            }
            ChefLevelScreen.chapter = chapter;
            ChefLevelScreen.levelIndex = level;
        }
        // Difficulty and the special customer are applied on every entry, including a return to a
        // level already in progress.
        ChefLevelScreen.applyDifficulty();
        ChefLevelScreen.loadSpecialCustomer();
        currentScene = hub;
        state = 101;
        hub.setUp();
    }

    /** The hub ended its level through endGame: the next level the progress reaches starts. */
    private static void leaveHub() {
        // Cleared first, so the hub's next 46 starts a scene instead of leaving the hub again.
        exitScreen = -1;
        hub.dispose();
        // The order matters: points and result are wiped, resetStage makes enterHub choose the
        // level afresh from the stars, and the progress is saved before the hub is set up again.
        prepareRetry();
        resetStage();
        saveProgress();
        enterHub();
    }

    /** Starts the scene of GameScene5.currentLevel, releasing the hub or the previous scene. */
    static void startScene() {
        GameScene5 scene = newScene(GameScene5.currentLevel);
        // When the level has no scene, nothing changes: the current scene and the state stay as
        // they are.
        if (scene == null) {
            return;
        }
        // The old scene or the hub is released only once the new scene exists.
        if (currentScene != null) {
            currentScene.dispose();
        }
        // Shared planes 0 to 3 are loaded for every scene before it is set up.
        GameScene5.loadSharedPlanes(0);
        GameScene5.loadSharedPlanes(1);
        GameScene5.loadSharedPlanes(2);
        GameScene5.loadSharedPlanes(3);
        currentScene = scene;
        state = 101;
        // Set up only after it has become current and the state is 101.
        scene.setUp();
    }

    /** The scene of each sub-level id (GameScene5.currentLevel); null for one not in the game. */
    static GameScene5 newScene(int level) {
        // Ids 0, 3 and 7, and anything above 24, fall to default and give null; start and
        // startScene read null as no mini-game.
        switch (level) {
            case 1:
                return new TowerStackScreen();
            case 2:
                return new GameScene3();
            case 4:
                return new GameScreen2();
            case 5:
                return new GameScene2();
            case 6:
                return new ArcheryScene();
            case 8:
                return new PlayScene();
            case 9:
                return new SwingingHookScene();
            case 10:
                return new ArcheryGame();
            case 11:
                return new GameScene();
            case 12:
                return new RhythmScreen();
            case 13:
                return new ArcheryScene2();
            case 14:
                return new GameLevel();
            case 15:
                return new ThrowScene();
            case 16:
                return new ArrowAimScreen();
            case 17:
                // Its two sets of thrown things go with the chapter, as its title and pages do.
                return new EnemyWaveScene(ChefLevelScreen.chapter == 0 ? EnemyWaveScene.modeOne : EnemyWaveScene.modeTwo);
            case 18:
                return new GameScene4();
            case 19:
                return new ShotScene();
            case 20:
                return new ShooterScreen();
            case 21:
                return new RunnerScene();
            case 22:
                return new GameScreen();
            case 23:
                return new ShooterScreen2();
            case 24:
                return new PlatformScreen();
            default:
                return null;
        }
    }

    static synchronized void paintScreen(Graphics g) {
        // Clipped to the logical view size from resizeView rather than to the canvas's own size.
        g.setClip(0, 0, screenWidth, screenHeight);
        // The message screen is light: TextRenderer.Medium draws in black.
        g.setColor(state == 33 ? 0xffffff : 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The result screen draws only the score. The message screen draws only its wrapped text,
        // 20 px from the left and 20 px above the middle.
        if (state == 106) {
            GameScene5.paintScore(g);
        } else if (state == 33) {
            paintText(g, TextRenderer.Medium.wrapText(messageText, screenWidth - 40), 20, screenHeight / 2 - 20);
        } else if (currentScene != null) {
            // The scene is drawn first, then the round counter, the title and the dialog, so an
            // open dialog covers everything.
            currentScene.draw(g);
            paintCounter(g);
            paintLabel(g);
            paintDialog(g);
        }
    }

    /** The default event handler every scene's keyPressed hands a key to: the key is recorded. */
    static synchronized void handleKey(int bits) {
        // Held bits stay until the key is released. Queued bits stay until updateInput moves them
        // into the pressed set at the next frame.
        keysHeld |= bits;
        keysQueued |= bits;
    }

    // ---- keys ----
    // Bits: 16 select, 32 right, 64 left, 128 down, 256 up, NUM1..NUM9 = 1<<19 .. 1<<11, NUM0 1024,
    // * 512, left soft key 1<<24. As on a phone, 2/4/5/6/8 also act as up/left/select/right/down.

    static final int SELECT_KEYS = 16 | 32768 | 1 << 24;
    /**
     * Keys down now; a release clears only its bits here.
     */
    private static int keysHeld;
    /**
     * Presses gathered since the last latch.
     */
    private static int keysQueued;
    /**
     * Presses latched for the current frame.
     */
    private static int keysPressed;
    /**
     * The frameClock value of the last latch; starting at -1 makes the first frame latch.
     */
    private static int latchedFrame = -1;

    static int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // NUM1 gives 1 << 19, NUM3 gives 1 << 17 and NUM9 gives 1 << 11.
            bits = 1 << (19 - (keyCode - Canvas.KEY_NUM1));
        } else if (keyCode == Canvas.KEY_NUM0) {
            // 0, star and the soft key return at once, with no direction bit.
            return 1024;
        } else if (keyCode == Canvas.KEY_STAR) {
            return 512;
        } else if (keyCode == -6) {
            // Key code -6 yields only the left soft key bit.
            return 1 << 24;
        }
        int action = 0;
        switch (keyCode) {
            // These digits add their direction or select bit to their own bit. NUM5 gives 32768 |
            // 16, so it matches SELECT_KEYS through either bit.
            case Canvas.KEY_NUM2: return bits | 256;
            case Canvas.KEY_NUM4: return bits | 64;
            case Canvas.KEY_NUM5: return bits | 16;
            case Canvas.KEY_NUM6: return bits | 32;
            case Canvas.KEY_NUM8: return bits | 128;
            default: break;
        }
        try {
            // Other keys take the device's game action. getGameAction throws
            // IllegalArgumentException for a code the device does not know, which leaves action 0
            // and keeps just the digit bits.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // a key with no game action
        }
        switch (action) {
            case Canvas.FIRE: return bits | 16;
            case Canvas.RIGHT: return bits | 32;
            case Canvas.LEFT: return bits | 64;
            case Canvas.DOWN: return bits | 128;
            case Canvas.UP: return bits | 256;
            // A key with no mapped game action gives only its digit bit, or 0.
            default: return bits;
        }
    }

    static synchronized void setKeyState(int keyCode, boolean down) {
        int bits = keyBits(keyCode);
        if (down) {
            // A press goes to the scene's keyPressed, which by the handleKey comment records it.
            // With no scene, the default handler records it directly.
            if (currentScene != null) {
                currentScene.keyPressed(bits);
            } else {
                handleKey(bits);
            }
        } else {
            // A release clears only the held bits. A press released before the next frame is still
            // queued, so it reads as pressed in that frame.
            keysHeld &= ~bits;
        }
    }

    /** Takes the presses queued since the last frame; once per frame, however often it is called. */
    static synchronized void updateInput() {
        // Repeat calls within a frame return here, so a scene that calls updateInput itself does
        // not wipe presses the frame has already latched.
        if (latchedFrame == frameClock) {
            return;
        }
        latchedFrame = frameClock;
        // Moving queued into pressed and clearing queued makes each press count in exactly one
        // frame.
        keysPressed = keysQueued;
        keysQueued = 0;
    }

    /** Held now, or pressed since the last frame. */
    static synchronized boolean isKeyDown(int mask) {
        // A tap pressed and released between two frames is no longer held but is still pressed, so
        // it reads as down for one frame.
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    /** Pressed since the last frame. */
    static synchronized boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** Forgets a press: the key reads as up until it is pressed again. */
    static synchronized void resetKey(int mask) {
        // resetKey(-1) clears every bit, which is how resetState uses it.
        keysHeld &= ~mask;
        keysQueued &= ~mask;
        keysPressed &= ~mask;
    }

    // ---- random and math ----

    private static final Random rng = new Random();
    /**
     * Degrees 0..359 mapped to sin x 1024, rounded: index 30 holds 512, 90 holds 1024 and 270
     * holds -1024.
     */
    private static final int[] sinTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // floor(x + 0.5) rounds to the nearest integer: sin 45 x 1024 is 724.08, stored as
            // 724.
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /** A number in [lo, hi); lo when hi <= lo. */
    static int randomRange(int lo, int hi) {
        // hi is excluded: randomRange(3, 6) gives 3, 4 or 5.
        return hi <= lo ? lo : lo + rng.nextInt(hi - lo);
    }

    /** The end point of a line of length len from (cx, cy) at the angle deg. */
    static void computeEndpoint(int cx, int cy, int deg, int len, int[] out) {
        // >> 10 divides by 1024, rounding toward negative infinity. Length 100 at 60 degrees moves
        // x by 100 * 512 >> 10 = 50 and y by 100 * 887 >> 10 = 86, so growing angles turn toward
        // larger y.
        out[0] = cx + (len * cos(deg) >> 10);
        out[1] = cy + (len * sin(deg) >> 10);
    }

    // One straight walk from a start to an end point, step px a stepPath call.
    private static int pathX, pathY, pathEndX, pathEndY, pathStep;

    /**
     * Only one walk exists at a time; a new startPath replaces the one in progress.
     */
    static void startPath(int x0, int y0, int x1, int y1, int step) {
        pathX = x0;
        pathY = y0;
        pathEndX = x1;
        pathEndY = y1;
        pathStep = step;
    }

    /** Writes the next point; true once the end is reached, and from then on with the end point. */
    static boolean stepPath(int[] out) {
        // The distance is recomputed from the current point on each call. From (0,0) to (30,40)
        // with step 10 the length is 50, so the point moves 30*10/50 = 6 and 40*10/50 = 8, to
        // (6,8).
        int dx = pathEndX - pathX;
        int dy = pathEndY - pathY;
        int length = integerSqrt(dx * dx + dy * dy);
        // Within one step of the end, the point snaps onto it, so the last step may be shorter and
        // the end is hit exactly.
        if (length <= pathStep) {
            pathX = pathEndX;
            pathY = pathEndY;
        } else {
            pathX += dx * pathStep / length;
            pathY += dy * pathStep / length;
        }
        out[0] = pathX;
        out[1] = pathY;
        return pathX == pathEndX && pathY == pathEndY;
    }

    /** Ends the walk where it stands. */
    static void clearPath() {
        // With the end set to the current point, the next stepPath finds length 0 and returns
        // true.
        pathEndX = pathX;
        pathEndY = pathY;
    }

    /** sin of any whole degree, scaled by 1024. */
    static int sin(int degrees) {
        // The double modulo maps negative degrees into 0..359: -90 gives ((-90 % 360) + 360) % 360
        // = 270, so the result is -1024.
        return sinTable[((degrees % 360) + 360) % 360];
    }

    static int cos(int degrees) {
        // cos 0 reads sin 90, which is 1024.
        return sin(degrees + 90);
    }

    /**
     * The largest r with r * r <= n; zero or negative n gives 0.
     */
    static int integerSqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The float root is corrected in both directions in case rounding landed one off. For 24
        // the float root gives 4, and since 25 > 24 the result stays 4.
        int root = (int) Math.sqrt(n);
        while (root * root > n) {
            root--;
        }
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }

    /** A point in the ring rMin..rMax between the angles aMin and aMax, relative to the origin. */
    static void randomInRing(int originX, int originY, int rMin, int rMax, int aMin, int aMax, int[] out) {
        // Adding 1 to rMax makes the radius include rMax, while the angle runs from aMin to aMax -
        // 1. Radius 40 at 90 degrees gives (0, 40).
        int r = randomRange(rMin, rMax + 1);
        int a = randomRange(aMin, aMax);
        out[0] = r * cos(a) >> 10;
        out[1] = r * sin(a) >> 10;
    }

    /** A point in a width x height box, relative to the origin. */
    static void randomInRect(int originX, int originY, int width, int height, int[] out) {
        // Each coordinate lies in 0..width-1 and 0..height-1; a zero or negative size gives 0
        // through randomRange.
        out[0] = randomRange(0, width);
        out[1] = randomRange(0, height);
    }

    // ---- strings ----

    private static final Hashtable strings = new Hashtable();

    private static String readResource(String name) {
        // A missing resource reads as empty text, which lines turns into no lines at all.
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        try {
            // Decoded as UTF-8, one char at a time, into the buffer.
            Reader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (java.io.IOException e) {
            // what was read stands
        }
        return text.toString();
    }

    /**
     * Splits a resource into trimmed, non-empty lines that do not start with '#'.
     */
    private static Vector lines(String name) {
        String text = readResource(name);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // A last line with no newline ends at the end of the text.
            if (end < 0) {
                end = text.length();
            }
            // trim also removes a '\r' left behind by CRLF line endings.
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    static void loadStrings(String name) {
        Vector lines = lines(name);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' or with an empty id. Only the first '=' splits, so
            // the text may contain more of them. A non-numeric id throws NumberFormatException,
            // and a repeated id keeps the later text, because Hashtable.put replaces the earlier
            // entry.
            if (eq > 0) {
                strings.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            }
        }
    }

    static String getString(int id) {
        String s = (String) strings.get(Integer.valueOf(id));
        // An id with no entry gives an empty string rather than null, so callers can draw the
        // result directly.
        return s == null ? "" : s;
    }

    // ---- plane data ----
    // Every layer's animations are placeholders: animation A has frame A, module A and one colour
    // box piece; its positions all show that frame. See planes.txt.

    static final int LAYERS = 70;
    /**
     * All tables are LAYERS x ANIMS. A data line naming layer 70 or above, or animation 64 or
     * above, throws ArrayIndexOutOfBoundsException in loadPlanes.
     */
    static final int ANIMS = 64;
    static final int PALETTES = 32;

    /**
     * Per layer and animation, the frame shown at each position; setAnim fills every position with
     * the animation's own index.
     */
    static short[][][] animFrames;
    static int[][] animLengths;
    static int[][] frameModuleCounts;
    static short[][][] frameModules;
    static int[][][] frameModuleOffsets;
    /**
     * Every module has one piece, whose id is 1485 plus the box index; modulePieceOffsets holds
     * its x and y, packed by pack.
     */
    static int[][] modulePieceCounts;
    static short[][][] modulePieces;
    static int[][][] modulePieceOffsets;
    /**
     * loadPlanes fills every layer's palettes with -1.
     */
    static int[][] paletteIndices;
    static short[][] paletteKeys = new short[0][];
    static short[][] paletteValues = new short[0][];
    static PieceImage[][] pieceImages = new PieceImage[0][];
    static byte[] pieceImageSets = new byte[0];
    static short[] pieceImageIndices = new short[0];
    static byte[] pieceTransforms = new byte[0];
    /**
     * Indexed by box: entry 0 is the invisible 1 x 1 box that every unset animation uses, and
     * entry i + 1 is the box of data line i.
     */
    static int[] pieceColors;
    private static int[] pieceSizes;

    /** An image piece: a region of an image, drawn with its top-left at x,y after the transform. */
    static final class PieceImage {
        Image image;
        int x, y, width, height;

        /**
         * Draws the region x, y, width, height of the image, transformed by drawRegion and
         * anchored top-left at (left, top).
         */
        void draw(Graphics g, int left, int top, int transform) {
            g.drawRegion(image, x, y, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * x goes in the high 16 bits and y's low 16 bits below it. pack(16, 16) = 0x00100010 and
     * pack(-8, -8) = 0xFFF8FFF8, so a reader must sign-extend the low half.
     */
    private static int pack(int x, int y) {
        return (x << 16) | (y & 0xFFFF);
    }

    /** Reads "layer anim frames colour x y w h" lines (colour hex, or -1 for an invisible box). */
    static void loadPlanes(String name) {
        // Every table is rebuilt, so a second call drops whatever the first call read.
        Vector lines = lines(name);
        animFrames = new short[LAYERS][ANIMS][];
        animLengths = new int[LAYERS][ANIMS];
        frameModuleCounts = new int[LAYERS][ANIMS];
        frameModules = new short[LAYERS][ANIMS][];
        frameModuleOffsets = new int[LAYERS][ANIMS][];
        modulePieceCounts = new int[LAYERS][ANIMS];
        modulePieces = new short[LAYERS][ANIMS][];
        modulePieceOffsets = new int[LAYERS][ANIMS][];
        paletteIndices = new int[LAYERS][PALETTES];
        // One box per data line plus box 0, so the box of line i sits at index i + 1.
        pieceColors = new int[lines.size() + 1];
        pieceSizes = new int[lines.size() + 1];
        pieceColors[0] = -1;
        pieceSizes[0] = pack(1, 1);
        // Defaults come first: each layer's palettes are -1, and each of its animations shows one
        // position of box 0 at (0,0). Data lines then replace single animations.
        for (int layer = 0; layer < LAYERS; layer++) {
            for (int p = 0; p < PALETTES; p++) {
                paletteIndices[layer][p] = -1;
            }
            for (int anim = 0; anim < ANIMS; anim++) {
                setAnim(layer, anim, 1, 0, 0, 0);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            // Fields are layer, animation, positions, colour, x, y, width and height. A line with
            // fewer than eight fields throws ArrayIndexOutOfBoundsException; a non-numeric field
            // throws NumberFormatException.
            String[] f = split((String) lines.elementAt(i));
            int layer = Integer.parseInt(f[0]);
            int anim = Integer.parseInt(f[1]);
            // "-1" marks an invisible box; any other colour is read as hex, so "ff8000" gives
            // 0xff8000.
            pieceColors[i + 1] = f[3].equals("-1") ? -1 : Integer.parseInt(f[3], 16);
            pieceSizes[i + 1] = pack(Integer.parseInt(f[6]), Integer.parseInt(f[7]));
            // For example, a first data line "3 5 4 ff0000 -8 -8 16 16" makes box 1 red and 16 x
            // 16, and gives animation 5 of layer 3 four positions of frame 5, whose single piece
            // 1486 sits at (-8, -8). A later line for the same layer and animation replaces it,
            // but the earlier box stays in the tables.
            setAnim(layer, anim, Integer.parseInt(f[2]), i + 1, Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        }
    }

    /**
     * Every position of the animation shows the frame of the same index, made of the module of
     * that index, which holds the single piece of box.
     */
    private static void setAnim(int layer, int anim, int frames, int box, int x, int y) {
        animFrames[layer][anim] = new short[frames];
        for (int i = 0; i < frames; i++) {
            animFrames[layer][anim][i] = (short) anim;
        }
        animLengths[layer][anim] = frames;
        frameModuleCounts[layer][anim] = 1;
        frameModules[layer][anim] = new short[] {(short) anim};
        frameModuleOffsets[layer][anim] = new int[] {0};
        modulePieceCounts[layer][anim] = 1;
        modulePieces[layer][anim] = new short[] {(short) (1485 + box)};
        modulePieceOffsets[layer][anim] = new int[] {pack(x, y)};
    }

    /**
     * Splits on runs of chars up to ' ' (spaces, tabs, control chars), so repeated blanks produce
     * no empty fields.
     */
    private static String[] split(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                parts.addElement(line.substring(start, i));
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Width in the high 16 bits, height in the low 16. */
    static int pieceSize(int piece) {
        // Piece ids below 1485 have no box and measure 0; piece 1486 measures as box 1.
        return piece >= 1485 ? pieceSizes[piece - 1485] : 0;
    }

    /** The MIDP transform of a piece's own transform followed by the layer's flags. */
    static int combineTransform(int flags, int pieceTransform) {
        // Bit 2 of a transform swaps the axes, bit 1 mirrors x and bit 0 mirrors y, as MIDP's
        // Sprite transform constants are built; two swaps cancel out.
        int swap = (flags ^ pieceTransform) & 4;
        // When the piece swaps axes, the layer's flips act on the swapped image, so the layer's
        // bits 0 and 1 trade places before the XOR. Piece 5 with flags 2 gives swap 4 and flips 1
        // ^ 1 = 0, so the result is 4.
        int flips = (pieceTransform & 4) == 0 ? ((pieceTransform ^ flags) & 3)
                : ((pieceTransform & 3) ^ (((flags & 1) << 1) | ((flags >> 1) & 1)));
        return swap | flips;
    }

    /** Nothing to load: loadPlanes reads every placeholder plane at the start. */
    static void loadSprite(int layer, int index) {
    }

    /** Nothing to release: the placeholder planes stay read for the whole run. */
    static void releaseSprite(int layer, int index) {
    }

    // Animation state: [0][1] loop, [0][2] step, [0][7] positions, [0][8] position, [0][9] ticks a
    // position is shown, [0][10] ticks spent on it.

    static int[][] createAnimState() {
        // One row of eleven ints, of which startAnim writes indices 1, 2 and 7 to 10.
        return new int[1][11];
    }

    /**
     * The animation starts at position 0 with no ticks spent.
     */
    static void startAnim(int[][] s, int length, int ticks, int step, boolean loop) {
        s[0][7] = length;
        s[0][8] = 0;
        s[0][9] = ticks;
        s[0][10] = 0;
        s[0][1] = loop ? 1 : 0;
        s[0][2] = step;
    }

    static void setAnimFrame(int[][] s, int position) {
        // Clamped to 0..length-1: with 4 positions, 7 gives 3 and -2 gives 0; an empty animation
        // stays at 0.
        int last = s[0][7] > 0 ? s[0][7] - 1 : 0;
        s[0][8] = position < 0 ? 0 : position > last ? last : position;
        s[0][10] = 0;
    }

    /** One step; a finished once-animation stays on its last position. */
    static void advanceAnim(int[][] s, int delta) {
        // Ticks count calls, not ms. With ticks 2, the position advances on every second call;
        // with ticks 0, on every call.
        if (s[0][10] < s[0][9]) {
            s[0][10]++;
        }
        if (s[0][10] >= s[0][9]) {
            // At the last position, a looping animation returns to 0; a once-animation keeps its
            // position, and its tick count stays at the limit.
            if (s[0][8] < s[0][7] - 1) {
                s[0][8]++;
                s[0][10] = 0;
            } else if (s[0][1] != 0) {
                s[0][8] = 0;
                s[0][10] = 0;
            }
        }
    }

    // ---- the modal dialog ----

    /** False while a dialog is open. */
    static boolean dialogClosed = true;
    private static char[][] dialogText;
    private static SpriteLayer dialogFrame;
    private static int dialogBottom;
    private static int dialogHeight;

    /**
     * Opens a dialog with the text; the select key closes it. The frame sprite is drawn behind the
     * text box, whose bottom edge is at y and which is height high.
     */
    static void setDialog(SpriteLayer title, SpriteLayer frame, SpriteLayer body, int titleAnim, int frameAnim, int bodyAnim,
            String text, int x, int y, int height, int width) {
        // The text is wrapped now, to the screen width less 40, matching the 20 px margin
        // paintText draws at.
        dialogFrame = frame;
        dialogBottom = y;
        dialogHeight = height;
        dialogText = TextRenderer.Medium.wrapText(text, screenWidth - 40);
        // Opening the dialog makes isReady false until a select key closes it.
        dialogClosed = false;
    }

    /** Steps the dialog: a select key closes it, and the press is forgotten. */
    static void updateDialog(int delta) {
        if (!dialogClosed && isKeyPressed(SELECT_KEYS)) {
            // The press is forgotten, so the scene does not also act on the same select in this
            // frame.
            resetKey(SELECT_KEYS);
            dialogClosed = true;
        }
        // The overlay steps along with the dialog whether or not a dialog is open; the finished
        // result is dropped here.
        updateOverlay(delta);
    }

    private static void paintDialog(Graphics g) {
        if (dialogClosed) {
            return;
        }
        // The frame sprite is painted first, then the white box with its black outline, then the
        // text 6 px inside the box.
        dialogFrame.paint(g);
        int top = dialogBottom - dialogHeight;
        g.setColor(0xffffff);
        g.fillRect(10, top, screenWidth - 20, dialogHeight);
        g.setColor(0);
        // drawRect covers width + 1 by height + 1 pixels, so passing one less keeps the outline on
        // the filled box's edges.
        g.drawRect(10, top, screenWidth - 21, dialogHeight - 1);
        paintText(g, dialogText, 20, top + 6);
    }

    /** Lines from TextRenderer.Medium.wrapText, drawn in its font and colour from (x, y). */
    private static void paintText(Graphics g, char[][] lines, int x, int y) {
        // Row 1 has one entry per wrapped line, so its length is the line count. Rows 0 to 2 go to
        // drawCharsClipped as they are, each line one line height lower and clipped to the view.
        int lineHeight = TextRenderer.Medium.getLineHeight();
        for (int i = 0; i < lines[1].length; i++) {
            TextRenderer.Medium.drawCharsClipped(g, lines[0], lines[1][i], lines[2][i], x, y + i * lineHeight,
                    0, 0, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- the rank and result overlay ----
    // Kinds 0..2 rate a mini-game (ok, poor, great), 3 and 4 are a won and a lost level; each is
    // animation 10 + kind of plane 10.

    private static SpriteLayer overlaySprite;

    static void showOverlay(SpriteLayer sprite, SpritePool pool, int kind) {
        overlaySprite = sprite;
        // Plays once from position 0, centred on the view; a new call replaces the overlay already
        // showing.
        sprite.setAnimation(10 + kind, 0, false);
        sprite.setOffset(screenWidth / 2, screenHeight / 2);
    }

    static void clearOverlay() {
        // With no overlay, updateOverlay reports finished and paintOverlay draws nothing.
        overlaySprite = null;
    }

    /** Steps the overlay; true once it has played out (or when none shows). */
    static boolean updateOverlay(int delta) {
        if (overlaySprite == null) {
            return true;
        }
        overlaySprite.updateFrame(delta);
        return overlaySprite.isFinished();
    }

    static void paintOverlay(Graphics g) {
        if (overlaySprite != null) {
            overlaySprite.paint(g);
        }
    }

    // ---- score ----

    /** Motion scale of the restaurant's point shots. */
    static int unit = 256;
    /**
     * Accumulated by addScore and cleared only by prepareRetry.
     */
    private static int points;
    /** The level's target score. */
    static int goal;
    static int spawnLimit;
    /** 13796 ends the hub's level as won, 13794 as lost; 0 lets the level decide. */
    static int resultCode;

    static void addScore(int value) {
        points += value;
    }

    static int getPoints() {
        return points;
    }

    static void setGoal(int value) {
        goal = value;
    }

    static void setSpawnLimit(int value) {
        spawnLimit = value;
    }

    /** Points of a served dish: its price by the stars earned, and half a price more for all of them. */
    static int rollValue(int price, int stars, int maxStars) {
        // No stars earn no points.
        if (stars <= 0) {
            return 0;
        }
        // For example, price 40 with 3 of 3 stars gives 40*3/2 = 60, plus 0..29 at random, plus
        // 40/2 = 20, so 80 to 109; the total stops at 999.
        int value = price * stars / 2 + randomRange(0, 10 * stars);
        if (stars >= maxStars) {
            value += price / 2;
        }
        return value > 999 ? 999 : value;
    }

    /** A world's result (0..100) reaches the order at the active slot, with its stars. */
    static void handleOrders(int value, SpinSlot[] orders, int activeIndex) {
        for (int i = 0; i < orders.length; i++) {
            if (orders[i].slot == activeIndex) {
                // Band limits are 20, 40, 60, 75 and 90: 65 gives 3 stars and 95 gives 5. The
                // stars passed on never exceed the order's own stars, and every order whose slot
                // equals activeIndex gets the same result.
                int stars = value < 20 ? 0 : value < 40 ? 1 : value < 60 ? 2 : value < 75 ? 3 : value < 90 ? 4 : 5;
                orders[i].lastValue = value;
                orders[i].pendingCount = stars < orders[i].stars ? stars : orders[i].stars;
            }
        }
    }

    /** A restart of the level: no points, no result. */
    static void prepareRetry() {
        points = 0;
        resultCode = 0;
        clearOverlay();
    }

    // ---- exits ----

    static String messageText = "";
    /** 1: the message screen goes back to the restaurant. */
    static int exitMode;
    static int exitTimer;
    static boolean rewardAvailable;

    /** The hub's level is over; its next 46 leaves the hub for the screen named. */
    static void endGame(int kind, int screen) {
        // Only the screen is stored. The hub's next 46, with this value not -1, makes step call
        // leaveHub.
        exitScreen = screen;
    }

    /** The next time the restaurant is shown it sets its level up anew. */
    static void resetStage() {
        ChefLevelScreen.started = false;
    }

    // ---- save data and settings ----

    static final int[] CHAPTER_ORDER = {0, 3, 2, 1};
    /**
     * Eight chars; saveProgress copies all eight into the saved name.
     */
    static char[] playerName = new char[8];
    static char[][] savedNames = new char[1][8];
    /** The profile's avatar, 0..2. */
    static int avatar;
    static int[] savedAvatars = new int[1];
    static byte[][] savedStars = new byte[1][4];
    static int[] footerIds = {1, 2, 3};
    /** Per profile and chapter: unlockedFlag while the chapter's special customer is still to satisfy. */
    static int[][] stageFlags = new int[1][4];
    /**
     * Selects the profile row. The saved arrays hold a single row, so only 0 is in range.
     */
    static int stageIndex;
    static int unlockedFlag = 1;
    static int stageSlots = 5;
    /** Per chapter and dish: 1 while the dish is locked. */
    static int[] slotFlags = new int[4 * 5];
    static int chapterCursor;
    static int streak;
    static boolean needsRefresh;
    static int difficulty;
    static boolean soundEnabled = true;
    static boolean useAlt;
    /** Aim help in the archery game; off. */
    static boolean autoAim;
    static int platform;
    static int textMode;
    /** Per sub-level id: the instruction pages were seen. */
    static int[] levelProgress = new int[25];
    static int defaultProgress = 1;
    static boolean forceShow;

    /**
     * The record store's name; the profile lives in its record 1.
     */
    private static final String STORE = "profile";

    /** Reads the saved profile; on first launch profile 0 is made and the tutorial is played. */
    static void loadProfile() {
        byte[] data = null;
        try {
            // Opened with create true, so a first launch makes an empty store. Any failure is
            // printed and counts as no data.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Defaults for a new profile: chapter 0 at 0 stars, the other three locked at -1, every
        // chapter's special customer pending, and every dish after the first three locked. Nothing
        // is written until saveProgress.
        if (data == null) {
            "CHEF".getChars(0, 4, savedNames[0], 0);
            for (int ch = 0; ch < 4; ch++) {
                savedStars[0][ch] = (byte) (ch == 0 ? 0 : -1);
                stageFlags[0][ch] = unlockedFlag;
            }
            for (int i = 3; i < slotFlags.length; i++) {
                slotFlags[i] = 1;
            }
            GameScene5.tutorialOn = true;
            GameScene5.mode = 0;
            GameScene5.soundOn = true;
        } else {
            try {
                // Read in exactly the order saveProgress writes: name, avatar, four star bytes, 4
                // stage flags, 20 dish flags, 25 page flags, difficulty, sound, chapter cursor,
                // streak. A field added to one method must be added at the same place in the
                // other.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String name = in.readUTF();
                name.getChars(0, name.length(), savedNames[0], 0);
                savedAvatars[0] = in.readInt();
                in.readFully(savedStars[0]);
                for (int ch = 0; ch < 4; ch++) {
                    stageFlags[0][ch] = in.readInt();
                }
                for (int i = 0; i < slotFlags.length; i++) {
                    slotFlags[i] = in.readInt();
                }
                for (int i = 0; i < levelProgress.length; i++) {
                    levelProgress[i] = in.readInt();
                }
                difficulty = in.readInt();
                soundEnabled = in.readBoolean();
                chapterCursor = in.readInt();
                streak = in.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs on both paths, after the arrays are filled.
        ChefLevelScreen.loadProfile(stageIndex);
    }

    /** Writes the profile: name, avatar, stars per chapter, special-customer and dish flags, settings. */
    static void saveProgress() {
        // The hub's stars and the player's name and avatar go into the profile row before it is
        // written.
        ChefLevelScreen.saveStars(stageIndex);
        System.arraycopy(playerName, 0, savedNames[stageIndex], 0, playerName.length);
        savedAvatars[stageIndex] = avatar;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // trim also removes the zero chars that pad a name shorter than eight, since it strips
            // every char up to ' '.
            out.writeUTF(new String(savedNames[0]).trim());
            out.writeInt(savedAvatars[0]);
            // The four star bytes, one per chapter, are written without a length; loadProfile's
            // readFully reads back exactly four.
            out.write(savedStars[0]);
            for (int ch = 0; ch < 4; ch++) {
                out.writeInt(stageFlags[0][ch]);
            }
            for (int i = 0; i < slotFlags.length; i++) {
                out.writeInt(slotFlags[i]);
            }
            for (int i = 0; i < levelProgress.length; i++) {
                out.writeInt(levelProgress[i]);
            }
            out.writeInt(difficulty);
            out.writeBoolean(soundEnabled);
            out.writeInt(chapterCursor);
            out.writeInt(streak);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record 1 is replaced when the store already holds a record; otherwise the data is
            // added, and the first record added to a store gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The instruction pages were seen: saved with the profile. */
    static void savePagesSeen() {
        // The whole profile is written, levelProgress included.
        saveProgress();
    }

    /** The cheat keys work only while the app property the restaurant names is set. */
    static boolean checkCheat(String value) {
        // Any non-empty value turns the cheat keys on; null or an empty value keeps them off.
        return value != null && value.length() > 0;
    }

    /** The dish a rolled move stands for in the chapter: the move itself. */
    static int mapMove(int chapter, int move) {
        return move;
    }

    // ---- sound and feedback (no sound ships: only what the code reads back is kept) ----

    private static int musicId;

    static void playSound(int id, int volume) {
        // With sound off the id is dropped, so isMusicPlaying reads false; an id of 0 also reads
        // as not playing.
        musicId = soundEnabled ? id : 0;
    }

    static void playSound(int id, boolean loop) {
        playSound(id, 100);
    }

    static boolean isMusicPlaying() {
        return musicId != 0;
    }

    /** A sound effect; sounds play nothing. */
    static void playSound(int id) {
    }

    /** Sound effect id at an order; sounds play nothing. */
    static void playEffect(int id, SpinSlot at) {
    }

    static void vibrate(int millis) {
        // Needs the display that createCanvas set.
        display.vibrate(millis);
    }

    /** Ready while no dialog waits to be closed. */
    static boolean isReady() {
        return dialogClosed;
    }

    /** What a scene or the hub leaves behind when it is released: overlay, dialog, keys. */
    static void resetState() {
        // The overlay goes, the dialog closes, and resetKey(-1) clears every held, queued and
        // latched key.
        clearOverlay();
        dialogClosed = true;
        resetKey(-1);
    }

    /** The end of a level: its music stops and its effects go. */
    static void shutdown() {
        // Music counts as stopped, and the popups, effects and particles free all their places
        // without changing how many places there are.
        musicId = 0;
        clearPopups();
        clearEffects();
        clearParticles();
    }

    // ---- drawing helpers of the level frame ----

    /** The sound-off mark. */
    static void drawIcon(Graphics g, int x, int y) {
        // An 8 x 8 grey square with its top-left corner at (x, y).
        g.setColor(0x808080);
        g.fillRect(x, y, 8, 8);
    }

    /** A circle outline of radius r around (cx, cy), from the angle start over arc degrees. */
    static void drawArc(Graphics g, int cx, int cy, int r, int rgb, int start, int arc) {
        g.setColor(rgb);
        // The bounding square is 2r wide around the centre. Angles are in degrees,
        // counter-clockwise from three o'clock, as Graphics.drawArc takes them.
        g.drawArc(cx - r, cy - r, 2 * r, 2 * r, start, arc);
    }

    private static int[] panel;

    /** Prepares a panel that fades from the first colour to the second in steps bands. */
    static void preparePanel(int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int steps) {
        // Stored for drawBackground, which must not run before this has been called.
        panel = new int[] {x, y, w, h, r1, g1, b1, r2, g2, b2, steps};
    }

    static void drawBackground(Graphics g) {
        int steps = panel[10];
        // With y 0, height 100 and steps 3, band tops are 0, 33 and 66 with heights 33, 33 and 34;
        // each band ends where the next begins, so rounding leaves no gap. Red from 0 to 255 runs
        // 0, 85, 170, so the last band stops short of the second colour. Steps 0 draws nothing.
        for (int i = 0; i < steps; i++) {
            int r = panel[4] + (panel[7] - panel[4]) * i / steps;
            int gr = panel[5] + (panel[8] - panel[5]) * i / steps;
            int b = panel[6] + (panel[9] - panel[6]) * i / steps;
            int top = panel[1] + panel[3] * i / steps;
            g.setColor(r, gr, b);
            g.fillRect(panel[0], top, panel[2], panel[1] + panel[3] * (i + 1) / steps - top);
        }
    }

    static int bandColor = 0xffe27a;

    static void drawBand(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    private static String label;
    private static SpriteLayer labelSprite;
    private static int labelX, labelY;

    /** The game's title, shown on the sprite until the countdown ends. */
    static void setLabel(String text, int x, int y, SpriteLayer sprite) {
        // The label stays until the next setLabel; paintLabel decides when it shows.
        label = text;
        labelX = x;
        labelY = y;
        labelSprite = sprite;
    }

    // ---- the engine's effect layers: score popups, one-shot sprite effects, particles ----
    // Each advances once a frame: where the scene calls its update, that call does it; otherwise
    // the frame does. GameScene5.paintLayer draws all three (drawEffects).

    private static final int[] POPUP_COLORS = {0xe04040, 0xf0c040, 0x40c040, 0x4080ff};
    /**
     * Each popup lives this many frames.
     */
    private static final int POPUP_FRAMES = 12;
    /** Per popup: x, y (1/16 px), dx, dy, style, frames left. */
    private static int[][] popups = new int[16][6];
    /** Per effect: x, y, then its sprite; a null sprite is a free place. */
    private static int[][] effectPos = new int[8][2];
    private static SpriteLayer[] effects = new SpriteLayer[8];
    /** Per particle: x, y (1/4 px), vy, vx, frames left, anim. */
    private static int[][] particles = new int[32][6];
    private static SpriteLayer particleSprite = new SpriteLayer();
    /**
     * Integer.MAX_VALUE until setGroundLevel, so no particle can cross it.
     */
    private static int groundY = Integer.MAX_VALUE;
    /**
     * The frameClock value each layer last advanced on; starting at -1 makes the first frame
     * advance all of them.
     */
    private static int popupsFrame = -1, effectsFrame = -1, particlesFrame = -1;

    /** Starts a score popup at (x, y) moving by (dx, dy) * speed / 16 px a frame for 12 frames; style 0 miss, 1 ok, 2 great. */
    static void spawnPopup(int x, int y, int dx, int dy, int speed, int style) {
        // The first place with no frames left is taken; when every place is busy, the popup is
        // dropped.
        for (int i = 0; i < popups.length; i++) {
            int[] p = popups[i];
            if (p[5] == 0) {
                // For example, spawnPopup(100, 50, 0, -1, 8, 1) stores y 800 and dy -8, so the
                // popup rises half a pixel a frame and 6 px over its 12 frames.
                p[0] = x << 4;
                p[1] = y << 4;
                p[2] = dx * speed;
                p[3] = dy * speed;
                p[4] = style;
                p[5] = POPUP_FRAMES;
                return;
            }
        }
    }

    static void setMaxPopups(int count) {
        // A new array, so popups already showing are dropped.
        popups = new int[count][6];
    }

    static void updatePopups() {
        if (popupsFrame == frameClock) {
            return;
        }
        popupsFrame = frameClock;
        for (int i = 0; i < popups.length; i++) {
            int[] p = popups[i];
            if (p[5] > 0) {
                p[0] += p[2];
                p[1] += p[3];
                p[5]--;
            }
        }
    }

    static void paintPopups(Graphics g) {
        for (int i = 0; i < popups.length; i++) {
            int[] p = popups[i];
            if (p[5] > 0) {
                // The style, masked to 0..3, picks the colour; the popup is a 16 x 8 box centred
                // on its point.
                g.setColor(POPUP_COLORS[p[4] & 3]);
                g.fillRect((p[0] >> 4) - 8, (p[1] >> 4) - 4, 16, 8);
            }
        }
    }

    static void clearPopups() {
        for (int i = 0; i < popups.length; i++) {
            popups[i][5] = 0;
        }
    }

    /** Plays an animation of a plane once at (x, y). */
    static void spawnEffect(int x, int y, int layer, int index, int anim) {
        // The first free place is taken; when every place is busy, the effect is dropped.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                effects[i] = new SpriteLayer().setPlane(layer, index).setAnimation(anim, 0, false).setOffset(x, y);
                effectPos[i][0] = x;
                effectPos[i][1] = y;
                return;
            }
        }
    }

    static void setMaxEffects(int count) {
        // Both arrays are replaced, so effects already playing are dropped.
        effects = new SpriteLayer[count];
        effectPos = new int[count][2];
    }

    static void updateEffects(int delta) {
        if (effectsFrame == frameClock) {
            return;
        }
        effectsFrame = frameClock;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                // A finished effect is freed at the next update, so its last position stays
                // painted until then.
                if (effects[i].isFinished()) {
                    effects[i] = null;
                } else {
                    effects[i].updateFrame(delta);
                }
            }
        }
    }

    static void paintEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].paint(g);
            }
        }
    }

    static void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
    }

    /** The particles' plane, and the ground line they do not pass. */
    static void setGroundLevel(int layer, int index, int y) {
        // All particles share this plane, and one sprite draws them all.
        particleSprite.setPlane(layer, index);
        groundY = y;
    }

    /** A particle of the particles' plane at (x, y), moving by (vx, vy) / 4 px a frame for its life. */
    static void spawnParticle(int x, int y, int life, int vy, int vx, int anim) {
        // A free place has no life left; when every place is busy, the particle is dropped, and a
        // life of 0 spawns nothing.
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[4] == 0) {
                p[0] = x << 2;
                p[1] = y << 2;
                p[2] = vy;
                p[3] = vx;
                p[4] = life;
                p[5] = anim;
                return;
            }
        }
    }

    static void updateParticles(int delta) {
        if (particlesFrame == frameClock) {
            return;
        }
        particlesFrame = frameClock;
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[4] > 0) {
                // A particle dies when it crosses the ground line in either direction. With ground
                // 200, a particle at y 199 (796) falling 8 a frame reaches 804, that is 201 px,
                // and is gone; one already below stays until it rises across.
                boolean below = p[1] >> 2 > groundY;
                p[0] += p[3];
                p[1] += p[2];
                p[4]--;
                if ((p[1] >> 2 > groundY) != below) {
                    p[4] = 0;
                }
            }
        }
    }

    static void paintParticles(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[4] > 0) {
                // The one shared sprite is set to each particle's animation and point just before
                // that particle is painted.
                particleSprite.setAnimation(p[5], 0, true).setOffset(p[0] >> 2, p[1] >> 2).paint(g);
            }
        }
    }

    static void clearParticles() {
        for (int i = 0; i < particles.length; i++) {
            particles[i][4] = 0;
        }
    }

    private static void updateLayers(int delta) {
        updatePopups();
        updateEffects(delta);
        updateParticles(delta);
    }

    static void drawEffects(Graphics g) {
        // Popups are drawn last, so scores appear above effects and particles.
        paintEffects(g);
        paintParticles(g);
        paintPopups(g);
    }

    /** The game's title over its sprite, from the start of a mini-game until its countdown ends. */
    private static void paintLabel(Graphics g) {
        // Never shown on the hub. The text is centred at labelX, over the sprite.
        if (label != null && currentScene != hub && !GameScene5.isFinished()) {
            labelSprite.paint(g);
            TextRenderer.Large.drawStringAligned(g, label, labelX, labelY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- worlds 2, 11, 13 and 16 (GameScene3, ArcheryScene2, ThrowScene, ArrowAimScreen, ShotScene) ----

    /** True when the point (px, py) lies in the box left..right x top..bottom, edges included. */
    static boolean pointInRect(int px, int py, int left, int right, int top, int bottom) {
        // The point is treated as a box of zero size, so it counts even when it lies on an edge.
        return rectsIntersect(px, px, py, py, left, right, top, bottom);
    }

    /**
     * The edge of the box (bx, by, bw, bh) nearest to a size x size point at (x, y) inside it:
     * 1 left, 2 right, 3 top, 4 bottom.
     */
    static int rectEdge(int x, int y, int size, int bx, int by, int bw, int bh) {
        // Each entry is how far the point reaches past one edge, and the smallest is the nearest.
        // A box 0,0,100,100 with a 10 px point at (5,50) gives 15, 95, 60 and 50, so 1 (left).
        // Ties go to the earlier of left, right, top, bottom.
        int[] depth = {x + size - bx, bx + bw - x, y + size - by, by + bh - y};
        int edge = 0;
        for (int i = 1; i < 4; i++) {
            if (depth[i] < depth[edge]) {
                edge = i;
            }
        }
        return edge + 1;
    }

    /** spawnEffect, mirrored left to right when mirror is 1. */
    static void spawnEffect(int x, int y, int layer, int index, int anim, int mirror) {
        // The first free place is found beforehand. spawnEffect takes the same place, since both
        // scan from 0 for null, so the new effect's flags can be set. When no place is free,
        // nothing spawns and nothing is set.
        int slot = 0;
        while (slot < effects.length && effects[slot] != null) {
            slot++;
        }
        spawnEffect(x, y, layer, index, anim);
        if (slot < effects.length) {
            // Flags 2 is bit 1, the x mirror in combineTransform's layer flags.
            effects[slot].flags = mirror != 0 ? 2 : 0;
        }
    }

    // The round counter a scene shows beside its HUD label: rounds done since showLabel.
    private static int rounds;
    private static GameScene5 counterScene;
    private static int counterX, counterY, counterStyle;

    /** Shows the round counter from 0 at (x, y) while the calling scene runs; style 0 small, 1 medium, 2 large. */
    static void showLabel(int x, int y, int style) {
        rounds = 0;
        // counterScene ties the counter to the scene that called; once another scene becomes
        // current, paintCounter stops drawing it.
        counterScene = currentScene;
        counterX = x;
        counterY = y;
        counterStyle = style;
    }

    /** One round done. */
    static void countRound() {
        rounds++;
    }

    /** The rounds done since showLabel. */
    static int roundsDone() {
        return rounds;
    }

    private static void paintCounter(Graphics g) {
        if (counterScene == currentScene) {
            TextRenderer font = counterStyle == 0 ? TextRenderer.Small : counterStyle == 2 ? TextRenderer.Large : TextRenderer.Medium;
            // The number's top sits half a line above counterY, so it is centred vertically on it.
            font.drawStringAligned(g, String.valueOf(rounds), counterX, counterY - font.getLineHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- the worlds of chapter 3: GameScreen, ShooterScreen, RunnerScene, ShooterScreen2, PlatformScreen ----

    /** The velocity from (x0, y0) toward (x1, y1), speed px a frame long, in 1/1024 px. */
    static void computeVelocity(int x0, int y0, int x1, int y1, int speed, int[] out) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        // From (0,0) to (30,40) at speed 5 the length is 50, so out is (30*5 << 10)/50 = 3072 and
        // 4096, that is 3 and 4 px a frame; equal points give 0.
        int length = integerSqrt(dx * dx + dy * dy);
        out[0] = length == 0 ? 0 : (dx * speed << 10) / length;
        out[1] = length == 0 ? 0 : (dy * speed << 10) / length;
    }

    /** Whether two boxes, each given as left, right, top, bottom, overlap; the edges count. */
    static boolean rectsIntersect(int l1, int r1, int t1, int b1, int l2, int r2, int t2, int b2) {
        // Inclusive: boxes that share only an edge still overlap.
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    // ---- worlds 5, 8, 9, 10 and 12: GameScene2, PlayScene, RhythmScreen, SwingingHookScene, ArcheryGame, GameLevel ----

    /** The angle in degrees, 0..180, whose cos (scaled by 1024, clamped to -1024..1024) is c. */
    static int acos(int c) {
        int best = 0;
        // Scans 0..180 for the closest cos, and ties keep the smaller angle. 512 gives 60, while
        // values beyond 1024 or -1024 give 0 or 180.
        for (int deg = 1; deg <= 180; deg++) {
            if (Math.abs(cos(deg) - c) < Math.abs(cos(best) - c)) {
                best = deg;
            }
        }
        return best;
    }

    /** Places the game's title of the level just started at (x, y), centred; style 0 is the only one used. */
    static void setupStage(int x, int y, int style) {
        // Only the position changes; the text and sprite stay those of the last setLabel.
        labelX = x;
        labelY = y;
    }

    /** The cue of a judged press or catch; sounds play nothing. */
    static void playFeedback() {
    }

    // Ambient sprites: a few sprites of a plane shown at random points of a box, each moving to a
    // new point and to the next of the animations after it has been shown for some frames. They
    // move and show only while shown; setting them up shows them.
    private static SpriteLayer[] ambient = new SpriteLayer[0];
    private static int[] ambientTimers = new int[0];
    /**
     * The animations handed out in turn. ambientNext is shared, so with two animations and three
     * sprites they get a, b, a, and the next move continues with b.
     */
    private static int[] ambientAnims;
    private static int ambientX, ambientY, ambientWidth, ambientHeight, ambientFrames, ambientNext;
    private static boolean ambientOn;

    /** count ambient sprites of the animations anim and anim2 in turn in the box x, y, w, h, frames frames at a point. */
    static void setAmbient(int layer, int index, int anim, int x, int y, int w, int h, int count, int anim2, int frames) {
        startAmbient(layer, index, new int[] {anim, anim2}, x, y, w, h, count, frames);
    }

    /**
     * count ambient sprites of the animations a0..a3 in turn in the box x, y, w, h, frames frames at
     * a point; the two values between count and frames are not read.
     */
    static void setAmbient(int layer, int index, int a0, int a1, int a2, int a3, int x, int y, int w, int h, int count,
            int unused1, int unused2, int frames) {
        startAmbient(layer, index, new int[] {a0, a1, a2, a3}, x, y, w, h, count, frames);
    }

    private static void startAmbient(int layer, int index, int[] anims, int x, int y, int w, int h, int count, int frames) {
        // Replaces any earlier set, and every sprite is placed at once.
        ambientAnims = anims;
        ambientX = x;
        ambientY = y;
        ambientWidth = w;
        ambientHeight = h;
        ambientFrames = frames;
        ambientNext = 0;
        ambient = new SpriteLayer[count];
        ambientTimers = new int[count];
        for (int i = 0; i < count; i++) {
            ambient[i] = new SpriteLayer().setPlane(layer, index);
            moveAmbient(i);
        }
        ambientOn = true;
    }

    private static void moveAmbient(int i) {
        int[] point = new int[2];
        randomInRect(ambientX, ambientY, ambientWidth, ambientHeight, point);
        // The random point is an offset within the box, added to the box's corner here.
        ambient[i].setAnimation(ambientAnims[ambientNext], 0, true).setOffset(ambientX + point[0], ambientY + point[1]);
        ambientNext = (ambientNext + 1) % ambientAnims.length;
        // The sprite stays this many frames at its point.
        ambientTimers[i] = ambientFrames;
    }

    /** Shows (moves and paints) or hides the ambient sprites. */
    static void showAmbient(boolean shown) {
        ambientOn = shown;
    }

    static void updateAmbient(int delta) {
        // Only while shown: hidden sprites neither animate nor count down. With frames of 1 or
        // less, they move every frame.
        for (int i = 0; ambientOn && i < ambient.length; i++) {
            ambient[i].updateFrame(delta);
            if (--ambientTimers[i] <= 0) {
                moveAmbient(i);
            }
        }
    }

    static void paintAmbient(Graphics g) {
        for (int i = 0; ambientOn && i < ambient.length; i++) {
            ambient[i].paint(g);
        }
    }

    static void clearAmbient() {
        ambient = new SpriteLayer[0];
        ambientTimers = new int[0];
        ambientOn = false;
    }

    // ---- TowerStackScreen, GameScene, GameScreen2, EnemyWaveScene, GameScene4 ----

    /** The angle in degrees (-90..90) whose sine is ratio / 1024: the arcsine. */
    static int angleFromRatio(int ratio) {
        // Returns the first whole degree whose sine reaches the absolute ratio, then restores the
        // sign. 512 gives 30, 600 gives 36 (sin 35 = 587, sin 36 = 602), and anything above 1024
        // gives 90.
        int r = ratio < 0 ? -ratio : ratio;
        int degrees = 0;
        while (degrees < 90 && sinTable[degrees] < r) {
            degrees++;
        }
        return ratio < 0 ? -degrees : degrees;
    }

    /** Keeps count entries, picked at random, as they are and sets all the others to value. */
    static void distribute(int[] values, int count, int value) {
        // A partial shuffle: entries at shuffled places 0..count-1 keep their values, and all
        // after them get value. With 5 entries and count 2, two random entries stay and three
        // change; count 0 sets them all, and count >= length sets none.
        int[] order = new int[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = 0; i < order.length; i++) {
            int j = randomRange(i, order.length);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
            if (i >= count) {
                values[order[i]] = value;
            }
        }
    }

    /** Adds 1, count times, to an entry picked at random among those that are not skip and below max. */
    static void distribute(int[] values, int count, int skip, int max) {
        // Each unit recounts the open entries, since an entry can reach max or skip. For {0, 2, 1}
        // with skip 2 and max 2, entries 0 and 2 are open; a unit added to entry 2 makes it 2,
        // which equals skip and leaves only entry 0 open. The loop stops early once none is open.
        for (int n = 0; n < count; n++) {
            int open = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != skip && values[i] < max) {
                    open++;
                }
            }
            if (open == 0) {
                return;
            }
            // pick counts down through the open entries in order, so each open entry is equally
            // likely.
            int pick = randomRange(0, open);
            for (int i = 0; i < values.length; i++) {
                if (values[i] != skip && values[i] < max && pick-- == 0) {
                    values[i]++;
                    break;
                }
            }
        }
    }
}
