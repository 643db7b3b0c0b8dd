/*
 * Runs a timed, round-based scene on the static Particle pool. Each round picks an unused layout,
 * seeds one particle sized from it and waits for key 16. Pressing 16 while Particle.suppressed
 * splits once. Pressing it while Particle.flashTimer is positive splits the whole group and counts
 * a burst, which lowers the score. A round ends when Particle reports it is finished, or after a
 * countdown that follows the burst; a new round starts once enough stage time remains. While
 * particles are suppressed, draw sets up a shrinking timer bar that update shrinks and recolours.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene2 extends GameScene5 {
    /**
     * Each pair is {initialBurst, baseSpeed} for one round, and its first value also becomes rows.
     * The easy set uses values 0-2, the hard set 1-3.
     */
    private static int[][] easyLayouts = {
        { 0, 1 }, { 1, 0 }, { 0, 2 }, { 2, 0 }, { 1, 1 }, { 2, 1 }
    };
    private static int[][] normalLayouts = { { 0, 3 }, { 3, 0 }, { 1, 2 }, { 2, 1 }, { 1, 3 } };
    private static int[][] hardLayouts = { { 3, 1 }, { 2, 2 }, { 3, 2 }, { 2, 3 }, { 3, 3 } };
    /**
     * Set in setUp to one of the three sets. usedLayouts flags which entries have already been
     * played.
     */
    private static int[][] layouts;
    private static int[] usedLayouts;
    /**
     * Drift bounds: delay 1 draws between -10240 and -8192, delays 2-3 between -8192 and 2048,
     * delays 4-5 between 2048 and 8192.
     */
    private static int driftLowest = -10240;
    private static int driftLow = -8192;
    private static int driftHigh = 2048;
    private static int driftHighest = 8192;
    public static boolean barStarted;
    public static boolean roundStarted;
    private static int burstCount;
    public static int drift;
    public static int missCount;
    /**
     * state values: 0 waits to start a round, 1 plays it, 2 ends it. state, burstCount and
     * missCount are static and reset in setUp.
     */
    private static int state;
    public static int maxStep = 4;
    public static int minStep = -4;
    /**
     * These spacings scale the layout values into Particle.spawnLimit and Particle.tickCount.
     */
    public static int columnSpacing = 8;
    public static int rowSpacing = 7;
    public static int baseX = 82;
    public static int baseY = 198;
    public static int rows = 3;
    private SpriteLayer sprites;
    private SpriteLayer backdrop;
    private SpriteLayer indicator;
    private int frameCount;
    private int barWidth;
    /**
     * barLength is in 10-bit fixed point and shrinks by barShrink on each update while the bar
     * runs. Only its integer part is drawn.
     */
    private int barLength;
    private int barShrink;
    private int colorStep;
    private int red;
    private int green;
    private int blue;
    private int startRed = 36;
    private int startGreen = 239;
    private int startBlue = 21;
    private int endRed = 255;
    private int endGreen = 66;

    @Override
    public final void dispose() {
        GameScene5.release();
        Engine.releaseSprite(55, 0);
        Particle.clearPool();
        Engine.clearEffects();
        Engine.clearAmbient();
        sprites = null;
        backdrop = null;
        indicator = null;
    }

    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    @Override
    public final boolean setUp() {
        GameScene5.startLevel(11);
        state = 0;
        burstCount = 0;
        missCount = 0;
        switch (GameScene5.getDelay()) {
            case 1:
                layouts = easyLayouts;
                // Higher delays get a smaller pool, from 100 down to 32, and setMaxEffects below
                // uses the same size.
                Particle.poolSize = 100;
                drift = Engine.randomRange(driftLowest, driftLow);
                break;
            case 2:
                layouts = normalLayouts;
                Particle.poolSize = 80;
                drift = Engine.randomRange(driftLow, driftHigh);
                break;
            case 3:
                layouts = normalLayouts;
                Particle.poolSize = 60;
                drift = Engine.randomRange(driftLow, driftHigh);
                break;
            case 4:
                layouts = hardLayouts;
                Particle.poolSize = 35;
                drift = Engine.randomRange(driftHigh, driftHighest);
                break;
            case 5:
                layouts = hardLayouts;
                Particle.poolSize = 32;
                drift = Engine.randomRange(driftHigh, driftHighest);
                break;
        }
        // One flag per entry of the chosen set, all clear at the start.
        usedLayouts = new int[layouts.length];
        GameScene5.createSprites();
        Engine.setMaxEffects(Particle.poolSize);
        Particle.initPool();
        sprites = new SpriteLayer();
        sprites.setPlane(55, 0);
        backdrop = new SpriteLayer();
        backdrop.setPlane(55, 0);
        backdrop.setAnimation(2, 0, true);
        indicator = new SpriteLayer();
        indicator.setPlane(55, 0);
        indicator.setAnimation(12, 0, true);
        sprites.setAnimation(16, 0, true);
        sprites.computeBounds();
        // The bar's full width is animation 16's width minus 8.
        barWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] - 8;
        Engine.setAmbient(55, 0, 8, 9, 10, 11, 0, 0, Engine.screenWidth, 224, 3, 3, 4, 30);
        return true;
    }

    private int score() {
        return GameScene5.clamp100(100 - burstCount * 15 - missCount * 25);
    }

    @Override
    public final int update(int frame) {
        GameScene5.updateStage(frame);
        GameScene5.updateInput(frame);
        Engine.updateAmbient(frame);
        Engine.updateEffects(frame);
        backdrop.updateFrame(frame);
        indicator.updateFrame(frame);
        Particle.updateParticles();
        if (GameScene5.isFinished()) {
            switch (state) {
                case 0:
                    // A round starts only when GameScene5.remainingTime() is at least 2000. Until
                    // then state stays 0.
                    if (GameScene5.remainingTime() >= 2000L) {
                        int freeCount = 0;
                        for (int index = 0; index < usedLayouts.length; index++) {
                            if (usedLayouts[index] == 0) {
                                freeCount++;
                            }
                        }
                        // every layout has been used once: start over
                        if (freeCount == 0) {
                            for (int index = 0; index < usedLayouts.length; index++) {
                                usedLayouts[index] = 0;
                            }
                        }
                        int pick;
                        // The reset above guarantees a free entry, so this loop ends. Layouts
                        // repeat only after every one has been played once.
                        do {
                            pick = Engine.randomRange(0, layouts.length);
                        } while (usedLayouts[pick] != 0);
                        usedLayouts[pick] = 1;
                        rows = layouts[pick][0];
                        Particle.initialBurst = layouts[pick][0];
                        Particle.baseSpeed = layouts[pick][1];
                        // Example for layout {2, 1}: spawnLimit is (1 + 1) * 8 = 16 and tickCount
                        // is (2 + 1) * 7 = 21.
                        Particle.spawnLimit = (Particle.baseSpeed + 1) * columnSpacing;
                        Particle.tickCount = (Particle.initialBurst + 1) * rowSpacing;
                        // The pool is cleared before one particle is taken from it and seeded for
                        // the new round.
                        Particle.initPool();
                        Particle.acquire().initialize(243712, Particle.bottomLimit, Particle.spawnLimit, Particle.tickCount, -5120, -18432, 1024, Particle.initialBurst, Particle.baseSpeed, 0, 0);
                        Particle.resetTimer();
                        Engine.resetKey(16);
                        Particle.blinkState = true;
                        barStarted = false;
                        Particle.shaking = true;
                        // Countdown for the end of the round: once shaking is false and flashTimer
                        // is positive, state moves to 2 after 21 updates.
                        Particle.frameCounter = 20;
                        state = 1;
                        roundStarted = true;
                        // Same drift ranges as in setUp, drawn again for every round.
                        switch (GameScene5.getDelay()) {
                            case 1:
                                drift = Engine.randomRange(driftLowest, driftLow);
                                break;
                            case 2:
                                drift = Engine.randomRange(driftLow, driftHigh);
                                break;
                            case 3:
                                drift = Engine.randomRange(driftLow, driftHigh);
                                break;
                            case 4:
                                drift = Engine.randomRange(driftHigh, driftHighest);
                                break;
                            case 5:
                                drift = Engine.randomRange(driftHigh, driftHighest);
                                break;
                        }
                    }
                    break;
                case 1:
                    if (!GameScene5.isLaunched()) {
                        // While suppressed, key 16 splits once and then clears the key.
                        if (Particle.shaking && Particle.suppressed && Engine.isKeyDown(16)) {
                            Particle.splitParticles();
                            Engine.resetKey(16);
                        } else if (Particle.shaking && Engine.isKeyDown(16) && Particle.flashTimer > 0) {
                            for (int index = 0; index < Particle.particles.length; index++) {
                                if (Particle.particles[index] != null && Particle.particles[index].alive) {
                                    int labelX = (Particle.particles[index].xPos >> 10) + (Particle.particles[index].width / 2);
                                    int labelY = Particle.particles[index].yPos >> 10;
                                    GameScene5.drawLabel(labelX, labelY + (Particle.particles[index].height / 2), 1);
                                    break;
                                }
                            }
                            // Example for layout {2, 1}: (2 + 1) * (1 + 1) = 6 splits.
                            for (int index = 0; index < (Particle.initialBurst + 1) * (Particle.baseSpeed + 1); index++) {
                                Particle.splitParticles();
                            }
                            Particle.randomizeType();
                            Particle.shaking = false;
                            Particle.suppressed = false;
                            burstCount++;
                        } else if (!Particle.shaking && Particle.flashTimer > 0 && --Particle.frameCounter < 0) {
                            state = 2;
                        }
                        // Particle.isFinished() ends the round whichever branch above ran.
                        if (Particle.isFinished()) {
                            state = 2;
                        }
                    }
                    // shrink the timer bar and shift its colour toward red
                    if (barStarted && !GameScene5.isLaunched()) {
                        // Red rises first. Any overshoot past 255 is taken off green, so each step
                        // still moves colorStep in total; after that, green falls to 66.
                        barLength -= barShrink;
                        if (red < endRed) {
                            red += colorStep;
                            if (red > endRed) {
                                green -= red - endRed;
                                red = endRed;
                            }
                        } else if (green > endGreen) {
                            green -= colorStep;
                            if (green < endGreen) {
                                green = endGreen;
                            }
                        }
                    }
                    break;
                case 2:
                    // State 2 lasts a single update before the next round can be picked.
                    state = 0;
                    break;
            }
            if (GameScene5.isTimeUp()) {
                if (!GameScene5.isLaunched()) {
                    GameScene5.selectOption(GameScene5.rankFor(score()));
                }
                // Returns nextState after the rank is chosen, but only when key 16 is held after
                // timing out or a bonus is ready.
                return ((GameScene5.isTimedOut() && Engine.isKeyDown(16)) || GameScene5.isBonusReady()) ? GameScene5.nextState(GameScene5.advanceLevel(score(), true)) : 101;
            }
        }
        // While the scene runs, update returns 0.
        return 0;
    }

    @Override
    public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        frameCount++;
        sprites.setOffset(0, 0);
        sprites.setAnimation(0, 0, false);
        sprites.paint(g);
        // Animation 1 is painted only while particles are suppressed.
        if (!GameScene5.isLaunched() && Particle.suppressed) {
            sprites.setAnimation(1, 0, false);
            sprites.paint(g);
        }
        sprites.setOffset(0, 0);
        sprites.setAnimation(3, 0, false);
        sprites.paint(g);
        backdrop.setOffset(0, 0);
        backdrop.paint(g);
        switch (state) {
            case 1:
                if (!GameScene5.isLaunched()) {
                    Engine.paintAmbient(g);
                }
                // Particles are painted only in state 1. Animation 3 and the backdrop are painted
                // again after them, so those cover the particles where they overlap.
                Particle.render(g, sprites);
                break;
        }
        Engine.paintEffects(g);
        sprites.setOffset(0, 0);
        sprites.setAnimation(3, 0, false);
        sprites.paint(g);
        backdrop.setOffset(0, 0);
        backdrop.paint(g);
        if (!GameScene5.isLaunched() && Particle.suppressed) {
            // The indicator and bar show only while particles are suppressed and not launched.
            // barStarted makes the setup below run once per round.
            indicator.setOffset(198, 157);
            indicator.paint(g);
            if (!barStarted) {
                red = startRed;
                green = startGreen;
                blue = startBlue;
                barStarted = true;
                // Particle.resetValue must be nonzero here. barWidth 100 and lifetime 200 give (100
                // << 10) / 200 = 512, half a pixel per frame, so the bar empties in about lifetime
                // frames.
                barShrink = (barWidth << 10) / Particle.resetValue;
                // The colour distance is 21 + 173 + 219 = 413, divided by resetValue. With 200,
                // the step is 2: red reaches 255 on update 110, the overshoot of 1 comes off
                // green, and green needs 86 more updates to reach 66. A resetValue above 413 gives
                // a step of 0, which leaves the colour fixed.
                colorStep = (Math.abs(0 - startBlue) + Math.abs(endGreen - startGreen) + Math.abs(endRed - startRed)) / Particle.resetValue;
                barLength = barWidth << 10;
            }
            if (barStarted) {
                g.setColor(red, green, blue);
                // The bar is 10 pixels tall at (12, 15) and barLength >> 10 wide. Animation 16 is
                // painted over it at (12, 20).
                g.fillRect(12, 15, barLength >> 10, 10);
                sprites.setOffset(12, 20);
                sprites.setAnimation(16, 0, false);
                sprites.paint(g);
            }
        }

        GameScene5.paintLayer(g);
        GameScene5.paintStage(g);
    }
}
