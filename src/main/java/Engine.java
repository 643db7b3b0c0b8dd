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

/**
 * The game's engine: it creates the canvas, runs the 66 ms loop, reads the keys, the strings and the
 * plane data, and holds the math every file shares. All state is static.
 */
public class Engine {
    static final int FRAME_MS = 66;

    static GameTST2P20100827120541875 midlet;
    static Display display;
    static GameCanvas canvas;
    static int pendingRuns;
    static Object[] pendingScreens = new Object[1];
    static int screenWidth = 240;
    static int screenHeight = 320;
    static boolean customSize;
    static volatile boolean exiting;
    static volatile boolean paused;
    private static Thread loopThread;
    static int frameClock;

    // ---- start and loop ----

    /** Creates the display's canvas; the screen size is set here, before GameScene5 is loaded. */
    static GameCanvas createCanvas() {
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            resizeView(canvas.getWidth(), canvas.getHeight());
        }
        TextRenderer.Small.setFont(TextRenderer.fonts[0], TextRenderer.colors[0], TextRenderer.shadowOffsets[0]);
        TextRenderer.Medium.setFont(TextRenderer.fonts[1], TextRenderer.colors[1], TextRenderer.shadowOffsets[1]);
        TextRenderer.Large.setFont(TextRenderer.fonts[2], TextRenderer.colors[2], TextRenderer.shadowOffsets[2]);
        loadStrings("/strings.txt");
        loadPlanes("/planes.txt");
        return canvas;
    }

    /** Starts the loop thread once; afterwards it only lifts the pause. */
    static synchronized void resumeGame() {
        paused = false;
        if (loopThread == null) {
            loopThread = new Thread(canvas);
            loopThread.start();
        }
    }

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
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                break;
            }
        }
        midlet.notifyDestroyed();
    }

    /** One frame: input, step, frame counter. */
    static synchronized void frame() {
        updateInput();
        step(FRAME_MS);
        frameClock++;
    }

    static void step(int delta) {
    }

    static void paintScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // ---- keys ----
    // Bits: 16 select, 32 right, 64 left, 128 down, 256 up, NUM1..NUM9 = 1<<19 .. 1<<11, NUM0 1024,
    // * 512, left soft key 1<<24.

    private static int keysHeld;
    private static int keysQueued;
    private static int keysPressed;
    private static int latchedFrame = -1;

    static int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            bits = 1 << (19 - (keyCode - Canvas.KEY_NUM1));
        } else if (keyCode == Canvas.KEY_NUM0) {
            return 1024;
        } else if (keyCode == Canvas.KEY_STAR) {
            return 512;
        } else if (keyCode == -6) {
            return 1 << 24;
        }
        int action = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM2: return bits | 256;
            case Canvas.KEY_NUM4: return bits | 64;
            case Canvas.KEY_NUM6: return bits | 32;
            case Canvas.KEY_NUM8: return bits | 128;
            default: break;
        }
        try {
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
            default: return bits;
        }
    }

    static synchronized void setKeyState(int keyCode, boolean down) {
        int bits = keyBits(keyCode);
        if (down) {
            keysHeld |= bits;
            keysQueued |= bits;
        } else {
            keysHeld &= ~bits;
        }
    }

    /** Takes the presses queued since the last frame; once per frame, however often it is called. */
    static synchronized void updateInput() {
        if (latchedFrame == frameClock) {
            return;
        }
        latchedFrame = frameClock;
        keysPressed = keysQueued;
        keysQueued = 0;
    }

    /** Held now, or pressed since the last frame. */
    static synchronized boolean isKeyDown(int mask) {
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    /** Pressed since the last frame. */
    static synchronized boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** Forgets a press: the key reads as up until it is pressed again. */
    static synchronized void resetKey(int mask) {
        keysHeld &= ~mask;
        keysQueued &= ~mask;
        keysPressed &= ~mask;
    }

    // ---- random and math ----

    private static final Random rng = new Random();
    private static final int[] sinTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /** A number in [lo, hi); lo when hi <= lo. */
    static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + rng.nextInt(hi - lo);
    }

    /** sin of any whole degree, scaled by 1024. */
    static int sin(int degrees) {
        return sinTable[((degrees % 360) + 360) % 360];
    }

    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    static int integerSqrt(int n) {
        if (n <= 0) {
            return 0;
        }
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
        int r = randomRange(rMin, rMax + 1);
        int a = randomRange(aMin, aMax);
        out[0] = r * cos(a) >> 10;
        out[1] = r * sin(a) >> 10;
    }

    /** A point in a width x height box, relative to the origin. */
    static void randomInRect(int originX, int originY, int width, int height, int[] out) {
        out[0] = randomRange(0, width);
        out[1] = randomRange(0, height);
    }

    // ---- strings ----

    private static final Hashtable strings = new Hashtable();

    private static String readResource(String name) {
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        try {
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

    private static Vector lines(String name) {
        String text = readResource(name);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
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
            if (eq > 0) {
                strings.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            }
        }
    }

    static String getString(int id) {
        String s = (String) strings.get(Integer.valueOf(id));
        return s == null ? "" : s;
    }

    // ---- plane data ----
    // Every layer's animations are placeholders: animation A has frame A, module A and one colour
    // box piece; its positions all show that frame. See planes.txt.

    static final int LAYERS = 70;
    static final int ANIMS = 64;
    static final int PALETTES = 32;

    static short[][][] animFrames;
    static int[][] animLengths;
    static int[][] frameModuleCounts;
    static short[][][] frameModules;
    static int[][][] frameModuleOffsets;
    static int[][] modulePieceCounts;
    static short[][][] modulePieces;
    static int[][][] modulePieceOffsets;
    static int[][] paletteIndices;
    static short[][] paletteKeys = new short[0][];
    static short[][] paletteValues = new short[0][];
    static PieceImage[][] pieceImages = new PieceImage[0][];
    static byte[] pieceImageSets = new byte[0];
    static short[] pieceImageIndices = new short[0];
    static byte[] pieceTransforms = new byte[0];
    static int[] pieceColors;
    private static int[] pieceSizes;
    static boolean[][] planeLoaded = new boolean[LAYERS][PALETTES];

    /** An image piece: a region of an image, drawn with its top-left at x,y after the transform. */
    static final class PieceImage {
        Image image;
        int x, y, width, height;

        void draw(Graphics g, int left, int top, int transform) {
            g.drawRegion(image, x, y, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int pack(int x, int y) {
        return (x << 16) | (y & 0xFFFF);
    }

    /** Reads "layer anim frames colour x y w h" lines (colour hex, or -1 for an invisible box). */
    static void loadPlanes(String name) {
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
        pieceColors = new int[lines.size() + 1];
        pieceSizes = new int[lines.size() + 1];
        pieceColors[0] = -1;
        pieceSizes[0] = pack(1, 1);
        for (int layer = 0; layer < LAYERS; layer++) {
            for (int p = 0; p < PALETTES; p++) {
                paletteIndices[layer][p] = -1;
            }
            for (int anim = 0; anim < ANIMS; anim++) {
                setAnim(layer, anim, 1, 0, 0, 0);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String[] f = split((String) lines.elementAt(i));
            int layer = Integer.parseInt(f[0]);
            int anim = Integer.parseInt(f[1]);
            pieceColors[i + 1] = f[3].equals("-1") ? -1 : Integer.parseInt(f[3], 16);
            pieceSizes[i + 1] = pack(Integer.parseInt(f[6]), Integer.parseInt(f[7]));
            setAnim(layer, anim, Integer.parseInt(f[2]), i + 1, Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        }
    }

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
        return piece >= 1485 ? pieceSizes[piece - 1485] : 0;
    }

    /** The MIDP transform of a piece's own transform followed by the layer's flags. */
    static int combineTransform(int flags, int pieceTransform) {
        int swap = (flags ^ pieceTransform) & 4;
        int flips = (pieceTransform & 4) == 0 ? ((pieceTransform ^ flags) & 3)
                : ((pieceTransform & 3) ^ (((flags & 1) << 1) | ((flags >> 1) & 1)));
        return swap | flips;
    }

    static void loadSprite(int layer, int index) {
        planeLoaded[layer][index] = true;
    }

    static void releaseSprite(int layer, int index) {
        if (layer >= 0 && index >= 0) {
            planeLoaded[layer][index] = false;
        }
    }

    // Animation state: [0][1] loop, [0][2] step, [0][7] positions, [0][8] position, [0][9] ticks a
    // position is shown, [0][10] ticks spent on it.

    static int[][] createAnimState() {
        return new int[1][11];
    }

    static void startAnim(int[][] s, int length, int ticks, int step, boolean loop) {
        s[0][7] = length;
        s[0][8] = 0;
        s[0][9] = ticks;
        s[0][10] = 0;
        s[0][1] = loop ? 1 : 0;
        s[0][2] = step;
    }

    static void setAnimFrame(int[][] s, int position) {
        int last = s[0][7] > 0 ? s[0][7] - 1 : 0;
        s[0][8] = position < 0 ? 0 : position > last ? last : position;
        s[0][10] = 0;
    }

    /** One step; a finished once-animation stays on its last position. */
    static void advanceAnim(int[][] s, int delta) {
        if (s[0][10] < s[0][9]) {
            s[0][10]++;
        }
        if (s[0][10] >= s[0][9]) {
            if (s[0][8] < s[0][7] - 1) {
                s[0][8]++;
                s[0][10] = 0;
            } else if (s[0][1] != 0) {
                s[0][8] = 0;
                s[0][10] = 0;
            }
        }
    }
}
