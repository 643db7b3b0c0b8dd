/*
 * Keeps a fixed pool of blocks in 1/1024-pixel coordinates that fall under gravity, are cut apart
 * by splitParticles and are drawn as skewed grids of cell sprites. initPool must fill the pool
 * before acquire can hand out any block, and clearPool empties it again. Each splitParticles call
 * spends one horizontal cut from leftBurst, or once those are gone one vertical cut from
 * rightBurst, splitting the live blocks and pushing neighbours aside. Blocks get wind toward their
 * common centre and bottom when the cuts run out, or when the countdown started by resetTimer, and
 * triggered by a fast first block while shaking, expires. updateParticles moves the blocks once
 * per frame, kills those leaving the screen and sets finished once none remain.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pooled falling block that can be split horizontally or vertically into
 * smaller blocks.
 */
final class Particle {

    /** Animation index of the body frame; the outline uses the next frame. */
    private int type;
    /**
     * Position in 1/1024 pixels; shifting right by 10 gives screen pixels.
     */
    protected int xPos;
    protected int yPos;
    /**
     * Size in pixels; render draws width / columnSpacing columns and height / rowSpacing rows.
     */
    protected int width;
    protected int height;
    /**
     * Number of vertical cuts, copied to rightBurst by initPool; vertical cuts also use it to
     * number columns in life.
     */
    public static int baseSpeed;
    public static int spawnLimit;
    /**
     * Number of horizontal cuts, copied to leftBurst by initPool.
     */
    public static int initialBurst;
    /**
     * Countdown, decremented once per frame after it is triggered; reaching -1 starts the scatter
     * if it has not already begun.
     */
    public static int flashTimer;
    /**
     * While set, a first live block faster than GameScene2.drift starts the countdown; the scatter
     * clears it.
     */
    public static boolean shaking;
    public static boolean blinkState;
    /**
     * Read only here: below 10, with a countdown pending, render skips even values and
     * updateParticles slows frames where frameCounter % 5 < 3.
     */
    public static int frameCounter;
    private static boolean triggered;
    /**
     * Limits each splitParticles call to one break effect.
     */
    private static boolean soundPending;
    public static int poolSize = 40;
    public static Particle[] particles = new Particle[40];                 // pool of all particles
    private static Particle[] activeParticles = new Particle[poolSize]; // particles that were alive when a split started
    /**
     * Remaining horizontal and vertical cuts; with both at 0 a landing block shows the success
     * effect and label.
     */
    private static int leftBurst;
    private static int rightBurst;
    public static int tickCount;
    public static boolean suppressed;
    /**
     * Precedence makes this (224 - rowSpacing * rows) << 10, a 10-bit fixed-point y. It is
     * read once, when the class loads.
     */
    public static final int bottomLimit = 224 - GameScene2.rowSpacing * GameScene2.rows << 10;
    /**
     * Rows below the top row that horizontal cuts can still take off; 0 means a single row.
     */
    private int splits;
    /**
     * Columns right of the leftmost that vertical cuts can still take off.
     */
    private int splitSize;
    /**
     * Velocity and per-frame gravity, all in 1/1024 pixels.
     */
    private int velX;
    private int velY;
    private int gravity;
    /**
     * Extra per-frame drift set by scatterTowardCenter; windTimerX and windTimerY hold the
     * distance still to cover, and the drift stops when that distance reaches zero.
     */
    private int windX;
    private int windY;
    private int windTimerX;
    private int windTimerY;
    /**
     * Column number for blocks made by vertical cuts and 1000 for blocks made by horizontal cuts;
     * bounceOff case 1 compares it.
     */
    private int life;
    /**
     * Layer number compared by bounceOff case 0; a horizontal cut gives its top half depth + 1 and
     * its bottom half depth + 2.
     */
    private int depth;
    boolean alive;
    /**
     * Set on every pooled block at each split and cleared once bounceOff moves it, so no block is
     * pushed twice in one split.
     */
    private boolean bounced;
    /**
     * Cleared after the first ground effect, so each block makes at most one.
     */
    private boolean spark;
    private static boolean finished = false;
    /**
     * Set once the scatter has started; the wind movement and the one-time -1 check depend on it.
     */
    private static boolean exploding = false;
    /**
     * Lets a scatter started by the last cut shorten the pending countdown to countdownValue,
     * once.
     */
    private static boolean countdownArmed;
    /** Value flashTimer is reset to by {@link #resetTimer()}. */
    public static int resetValue = 40;
    private static int countdownValue = 10;

    /**
     * Returns the first pooled block that is not alive, already marked alive, or null when every
     * block is alive or the pool is unfilled. The caller must initialize it, since its old fields
     * remain.
     */
    public static Particle acquire() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && !particles[i].alive) {
                particles[i].alive = true;
                return particles[i];
            }
        }
        return null;
    }

    /**
     * Leaves alive and bounced untouched; acquire sets alive, and bounced keeps its earlier value.
     * Every block set up here starts as a body of type 4 that may make one ground effect.
     */
    public final void initialize(int xPos, int yPos, int width, int height, int velX, int velY, int gravity, int splits, int splitSize, int life, int depth) {
        this.xPos = xPos;
        this.yPos = yPos;
        this.width = width;
        this.height = height;
        this.velX = velX;
        this.velY = velY;
        this.gravity = gravity;
        this.splits = splits;
        this.splitSize = splitSize;
        this.spark = true;
        this.life = life;
        this.depth = depth;
        this.type = 4;
    }

    public static void resetTimer() {
        flashTimer = resetValue;
        triggered = false;
        countdownArmed = true;
    }

    /**
     * Pushes live blocks still flagged by the current split and clears their flag. Case 0 moves
     * blocks with depth up to the limit up and left; case 1 moves blocks with life up to the
     * limit, the columns left of the cut, left and down. It reads no fields of the block it is
     * called on.
     */
    private void bounceOff(int type, int depth, int horizontal, int vertical) {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive && particles[i].bounced) {
                switch (type) {
                case 0:
                    if (particles[i].depth <= depth) {
                        particles[i].yPos = particles[i].yPos - vertical;
                        particles[i].xPos = particles[i].xPos - horizontal;
                        particles[i].bounced = false;
                    }
                    break;
                case 1:
                    if (particles[i].life <= depth) {
                        particles[i].xPos = particles[i].xPos - horizontal;
                        particles[i].yPos = particles[i].yPos + vertical;
                        particles[i].bounced = false;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    public static void render(Graphics graphics, SpriteLayer animation) {
        // Draws nothing when the blocks are neither shaking nor suppressed, flashTimer is above 0
        // and frameCounter is an even value below 10, which makes them blink; otherwise it draws
        // live blocks from the end of the pool back to the start.
        if (shaking || flashTimer <= 0 || suppressed || frameCounter >= 10 || frameCounter % 2 != 0) {
            for (int i = particles.length - 1; i >= 0; i--) {
                if (particles[i] != null && particles[i].alive) {
                    if (!particles[i].alive) {
                        return;
                    }
                    // Clip falling particles above the ground line
                    if (particles[i].velY > 0) {
                        // Falling particles are clipped at the ground line, y 187. The others, and
                        // what is drawn after the loop, get the full screen.
                        graphics.setClip(0, 0, Engine.screenWidth, 187);
                    } else {
                        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                    }
                    // Cell (col, row) lands at ((col + 1) * columnSpacing + maxStep * row, (row +
                    // 1) * rowSpacing + minStep * col) from the block's pixel position, a skewed
                    // grid drawn from the highest row and column down, so cell (1, 1) is painted
                    // last.
                    int xScreen = particles[i].xPos >> 10;
                    int yScreen = particles[i].yPos >> 10;
                    int cellCols = particles[i].width / GameScene2.columnSpacing;
                    int cellRows = particles[i].height / GameScene2.rowSpacing;
                    // Render all cell sprite bodies
                    if (particles[i].type == 4) {
                        for (int row = cellRows; row > 0; row--) {
                            for (int col = cellCols; col > 0; col--) {
                                animation.setOffset((col + 1) * GameScene2.columnSpacing + xScreen + GameScene2.maxStep * row, (row + 1) * GameScene2.rowSpacing + yScreen + GameScene2.minStep * col);
                                animation.setAnimation(particles[i].type, 0, false);
                                animation.paint(graphics);
                            }
                        }
                    }
                    // Render all cell sprite outlines
                    for (; cellRows > 0; cellRows--) {
                        for (int col = cellCols; col > 0; col--) {
                            animation.setOffset((col + 1) * GameScene2.columnSpacing + xScreen + GameScene2.maxStep * cellRows, (cellRows + 1) * GameScene2.rowSpacing + yScreen + GameScene2.minStep * col);
                            animation.setAnimation(particles[i].type + 1, 0, false);
                            animation.paint(graphics);
                        }
                    }
                }
            }
            // Reset the particle rendering clip
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    public static void resetFlags() {
        suppressed = false;
        GameScene2.barStarted = false;
    }

    public static void initPool() {
        // Loads the cut budgets and fills every entry with a new block that is not alive, so
        // references to older blocks no longer reach the pool.
        leftBurst = initialBurst;
        rightBurst = baseSpeed;
        finished = false;
        exploding = false;
        // Initialize all particle objects
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
        }
    }

    public static void clearPool() {
        // Afterwards acquire returns null and every loop skips all entries until initPool runs
        // again.
        for (int i = 0; i < particles.length; i++) {
            particles[i] = null;
        }
    }

    /**
     * The first live block in pool order runs the once-per-frame countdown logic, then every live
     * block moves at full speed or, on a slowed frame, at a tenth. finished becomes true on the
     * first call that finds no live block, one frame after the last one dies.
     */
    public static void updateParticles() {
        suppressed = false;
        boolean firstPass = true;
        boolean slowFrame = false;
        boolean allPartsDone = true;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive) {
                if (firstPass) {
                    if (triggered) {
                        // Slow the particles while the countdown runs, then start scattering them when it runs out
                        flashTimer--;
                        if (flashTimer > 0) {
                            suppressed = true;
                            slowFrame = true;
                        } else if (flashTimer == -1 && !exploding) {
                            exploding = true;
                            shaking = false;
                            scatterTowardCenter();
                        } else if (flashTimer == 0) {
                            countdownArmed = false;
                        }
                    } else if (shaking && particles[i].velY > GameScene2.drift) {
                        // Start the countdown
                        triggered = true;
                    }
                    // If a scatter began before the countdown reached 0, the remaining time drops
                    // to countdownValue once; reaching 0 first disarms this.
                    if (countdownArmed) {
                        if (exploding) {
                            flashTimer = countdownValue;
                            countdownArmed = false;
                        }
                    }
                    if (suppressed) {
                        firstPass = false;
                        Engine.showAmbient(true);
                    } else {
                        firstPass = false;
                        Engine.showAmbient(false);
                    }
                }
                // Slow the particle down on some frames while the countdown is pending
                if (!shaking && flashTimer > 0 && !suppressed && frameCounter < 10) {
                    if (frameCounter % 5 < 3) {
                        slowFrame = true;
                    }
                }
                if (!slowFrame) {
                    suppressed = false;
                    if (exploding) {
                        // Adjust the particle position by its wind until the wind distance is used up
                        particles[i].xPos += particles[i].velX;
                        particles[i].xPos += particles[i].windX;
                        particles[i].windTimerX -= particles[i].windX;
                        if (particles[i].windX > 0 && particles[i].windTimerX <= 0) {
                            particles[i].windX = 0;
                        } else {
                            if (particles[i].windX < 0 && particles[i].windTimerX >= 0) {
                                particles[i].windX = 0;
                            }
                        }
                        particles[i].yPos += particles[i].velY;
                        particles[i].yPos += particles[i].windY;
                        particles[i].windTimerY -= particles[i].windY;
                        if (particles[i].windY > 0 && particles[i].windTimerY <= 0) {
                            particles[i].windY = 0;
                        } else {
                            if (particles[i].windY < 0 && particles[i].windTimerY >= 0) {
                                particles[i].windY = 0;
                            }
                        }
                    } else {
                        particles[i].xPos += particles[i].velX;
                        particles[i].yPos += particles[i].velY;
                    }
                    // Gravity is added after the move, so it first affects the next frame.
                    particles[i].velY += particles[i].gravity;
                } else {
                    particles[i].xPos += particles[i].velX / 10;
                    particles[i].yPos += particles[i].velY / 10;
                    particles[i].velY += particles[i].gravity / 10;
                }
                // Clamp absolute particle y velocity
                if (particles[i].velY > 0 && particles[i].velY > 25600) {
                    particles[i].velY = 25600;
                } else if (particles[i].velY < 0 && particles[i].velY < -25600) {
                    particles[i].velY = -25600;
                }
                // Check whether the particle has left the screen bounds
                boolean particleDone = false;
                int xScreen = particles[i].xPos >> 10;
                int yScreen = particles[i].yPos >> 10;
                // Only the left and bottom edges end a block; one leaving to the right or the top
                // stays alive. A block killed here is still checked for landing below and still
                // counts as not done this frame.
                if (xScreen < 0 || yScreen > Engine.screenHeight) {
                    particleDone = true;
                }
                // Deactivate the particle if it is outside the screen bounds
                if (particleDone) {
                    particles[i].alive = false;
                }
                // Generate a break effect when the particle reaches the ground line
                if (particles[i].velY > 0 && (particles[i].yPos >> 10) + particles[i].height >= 187 && particles[i].spark && particles[i].type == 4) {
                    int frameId = 15;
                    if (rightBurst != 0 || leftBurst != 0) {
                        frameId = 14;
                    }
                    // The effect sits two row spacings right of the block's centre and 5 to 20
                    // pixels above the ground line.
                    int effectX = (particles[i].xPos >> 10) + (particles[i].width / 2) + (GameScene2.rowSpacing << 1);
                    int effectY = 187 - Engine.randomRange(5, 20);
                    Engine.spawnEffect(effectX, effectY, 55, 0, frameId);
                    particles[i].spark = false;
                    if (GameScene2.roundStarted) {
                        int effectType;
                        if (rightBurst == 0 && leftBurst == 0) {
                            effectType = 2;
                        } else {
                            effectType = 1;
                            GameScene2.missCount++;
                        }
                        GameScene5.drawLabel(GameScene2.baseX, GameScene2.baseY, effectType);
                        GameScene2.roundStarted = false;
                    }
                }
                allPartsDone = false;
            }
        }
        if (allPartsDone) {
            finished = true;
        }
    }

    /**
     * Does nothing once both budgets are 0. Live blocks are snapshotted first so halves made in
     * this call are not cut again in it, and only blocks with rows (horizontal) or columns
     * (vertical) left are cut.
     */
    public static void splitParticles() {
        int side = 0;
        if (leftBurst > 0) {
            side = 0;
            leftBurst--;
        } else {
            if (rightBurst > 0) {
                side = 1;
                rightBurst--;
            } else {
                return;
            }
        }
        // Store all of the particles that are currently active
        int nextIndex = 0;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive) {
                activeParticles[nextIndex] = particles[i];
                nextIndex++;
            }
        }
        soundPending = true;
        // Flag all of the particles as not yet pushed aside
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
                particles[i].bounced = true;
            }
        }
        // Process all of the active particles currently on screen
        for (int i = 0; i < nextIndex; i++) {
            if (activeParticles[i] != null && activeParticles[i].alive) {
                Particle p = activeParticles[i];
                switch (side) {
                case 0:
                    // Cut the particle horizontally if we have remaining sections
                    if (p.splits > 0) {
                        // A horizontal cut leaves a one-row top block and a bottom block of splits
                        // rows with one fewer left. 15360 to 21504 is 15 to 21 pixels in 1/1024
                        // units, halved for x, and each half moves half of that away from the old
                        // position.
                        Particle particle1 = Particle.acquire();
                        Particle particle2 = Particle.acquire();
                        if (particle1 != null && particle2 != null) {
                            // Create two new particles at the previous velocity
                            int randX = Engine.randomRange(15360, 21504) / 2;
                            int randY = Engine.randomRange(15360, 21504);
                            particle1.initialize(p.xPos - randX / 2, p.yPos - randY / 2, p.width, GameScene2.rowSpacing, p.velX, p.velY, p.gravity, 0, p.splitSize, 1000, p.depth + 1);
                            particle2.initialize(p.xPos + randX / 2, p.yPos + randY / 2, p.width, p.splits * GameScene2.rowSpacing, p.velX, p.velY, p.gravity, p.splits - 1, p.splitSize, 1000, p.depth + 2);
                            // Generate a break effect once per split
                            if (Particle.soundPending) {
                                Engine.spawnEffect((p.width / 2) + (particle2.xPos >> 10), GameScene2.rowSpacing + (particle2.yPos >> 10), 55, 0, 7);
                                Particle.soundPending = false;
                            }
                            // Remove the cut particle from the pool
                            p.alive = false;
                            // Blocks at the same or a lower depth then shift exactly like the top
                            // half, up and left.
                            p.bounceOff(0, p.depth, randX / 2, randY / 2);
                        } else if (particle1 != null) {
                            // The pool had one free slot only: it goes back unused.
                            particle1.alive = false;
                        }
                    }
                    break;
                case 1:
                    // Cut the particle vertically if we have remaining sections
                    if (p.splitSize > 0) {
                        Particle leftParticle = Particle.acquire();
                        Particle rightParticle = Particle.acquire();
                        if (leftParticle != null && rightParticle != null) {
                            // Create two new particles at the previous velocity
                            int randX = Engine.randomRange(15360, 21504);
                            int randY = Engine.randomRange(15360, 21504) / 2;
                            leftParticle.initialize(p.xPos - randX / 2, p.yPos + randY / 2, GameScene2.columnSpacing, p.height, p.velX, p.velY, p.gravity, p.splits, 0, baseSpeed - p.splitSize + 1, p.depth);
                            rightParticle.initialize(p.xPos + randX / 2, p.yPos - randY / 2, p.splitSize * GameScene2.columnSpacing, p.height, p.velX, p.velY, p.gravity, p.splits, p.splitSize - 1, baseSpeed - p.splitSize + 2, p.depth);
                            // Generate a break effect once per split
                            if (Particle.soundPending) {
                                int effectX;
                                effectX = GameScene2.columnSpacing + (rightParticle.xPos >> 10);
                                int effectY = (p.height / 2) + (rightParticle.yPos >> 10);
                                Engine.spawnEffect(effectX, effectY, 55, 0, 6);
                                Particle.soundPending = false;
                            }
                            // Remove the cut particle from the pool
                            p.alive = false;
                            // Blocks in columns left of the cut, life at most baseSpeed -
                            // splitSize, move left and down like the left piece; in the example
                            // above the column 1 block moves again.
                            p.bounceOff(1, baseSpeed - p.splitSize, randX / 2, randY / 2);
                        } else if (leftParticle != null) {
                            // The pool had one free slot only: it goes back unused.
                            leftParticle.alive = false;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Toggle the blink state on every split
        blinkState = !blinkState;
        // Once all cuts are used up, start scattering the particles
        if (rightBurst == 0 && leftBurst == 0) {
            exploding = true;
            shaking = false;
            scatterTowardCenter();
        }
    }

    public static void randomizeType() {
        // Every live block becomes type 16 or 17, which also stops its body drawing and its ground
        // effect, since both need type 4.
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive) {
                if (Engine.randomRange(0, 2) == 1) {
                    particles[i].type = 16;
                } else {
                    particles[i].type = 17;
                }
            }
        }
    }

    /**
     * Per axis, each live block randomly either gets wind or keeps none: x wind aims at the
     * midpoint of the leftmost and rightmost positions, and y wind at the lowest position. A block
     * 20480 units (20 pixels) left of centre with divisor 10 gets windX 2048 and arrives in 10
     * frames.
     */
    private static void scatterTowardCenter() {
        // Find the left, right and bottom extents of the alive particles
        int minX = Engine.screenWidth << 10;
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive) {
                if (minX > particles[i].xPos) {
                    minX = particles[i].xPos;
                }
                if (maxX < particles[i].xPos) {
                    maxX = particles[i].xPos;
                }
                if (maxY < particles[i].yPos) {
                    maxY = particles[i].yPos;
                }
            }
        }
        // Find the horizontal center of those extents
        int centerGoal = ((maxX - minX) / 2) + minX;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null && particles[i].alive) {
                // Randomly give the particle wind toward the center goal
                if (Engine.randomRange(0, 2) != 0) {
                    int diffX = centerGoal - particles[i].xPos;
                    particles[i].windX = diffX / Engine.randomRange(10, 20);
                    particles[i].windTimerX = diffX;
                } else {
                    particles[i].windX = 0;
                    particles[i].windTimerX = 0;
                }
                // Randomly give the particle wind toward the bottom goal
                if (Engine.randomRange(0, 2) != 0) {
                    int diffY = maxY - particles[i].yPos;
                    particles[i].windY = diffY / Engine.randomRange(10, 20);
                    particles[i].windTimerY = diffY;
                } else {
                    particles[i].windY = 0;
                    particles[i].windTimerY = 0;
                }
            }
        }
    }
}
