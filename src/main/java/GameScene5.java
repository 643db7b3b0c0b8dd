/*
 * Runs a timed level screen and the score screen that ends each world, keeping all state in static
 * fields shared by every call. startLevel builds the level's layers, picks per-level values and
 * sizes the clock from levelTimes. updateStage then steps a state machine: backdrop animations,
 * optional instruction pages, hud animations and timed play, while paintStage draws the current
 * state. advanceLevel either moves to the world's next sub-level or builds the score screen, which
 * tick reveals step by step and paintScore draws. A separate pool of falling sparks, sprites and
 * squares is filled by clearSlots and moved by updateEntities.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScene5 {

    /**
     * Target count of filled icons on the score screen. advanceLevel sets it from score bands in
     * mode 1, or from the selected order's pendingCount otherwise, and tick stage 4 raises
     * subCount until the two match.
     */
    private static int levelThreshold;
    /**
     * World score shown on the score screen, copied from worldScore by advanceLevel. checkStart
     * compares it with 90 and 60 to pick the background phase, the same cut-offs rankFor uses.
     */
    private static int score;
    /**
     * Set by updateStage when the last hud animation of state 1 ends; startLevel clears it.
     */
    private static boolean finished;
    /**
     * Tick countdown shared by two score-screen stages: the gap between icons in stage 4 and the
     * final hold in stage 7.
     */
    private static int delayCounter;
    /**
     * Icons filled so far on the score screen; after the hold, tick compares it with 5 to decide
     * whether to call ChefLevelScreen.incrementTipCount.
     */
    private static int subCount;
    /**
     * Score-screen step driven by tick. paintScore shows the ones digit from 1, tens from 2,
     * hundreds from 3 and filled icons from 4, so raising it reveals the result piece by piece.
     */
    private static int stage;
    /**
     * Score last given to rankFor; advanceLevel adds its share of it to worldScore.
     */
    private static int rank;
    private static int onesDigit;
    private static int onesX;

    /**
     * Dot pool: 50 parallel slots indexed together, with dotActive marking which are live.
     * spawnEnemy fills a slot, updateSlot sways and drops it, updateEntities frees it once it is
     * below the screen, and paintSparks draws each live one as a 4 by 4 square in dotColor.
     */
    private static int[] dotX = new int[50];
    private static int[] dotY = new int[50];
    private static int[] dotDx = new int[50];
    private static int[] dotDy = new int[50];
    private static int[] dotPhase = new int[50];
    private static int[] dotColor = new int[50];
    private static boolean[] dotActive = new boolean[50];
    private static int[] dotTimer = new int[50];
    private static int[] dotKind = new int[50];

    /**
     * Spark pool of 10 slots. Sparks fall straight down by sparkSpeed each update with no sideways
     * sway, and each is drawn with the matching entry of sparkSprites.
     */
    private static int[] sparkX = new int[10];
    private static int[] sparkY = new int[10];
    private static boolean[] sparkActive = new boolean[10];
    private static int[] sparkSpeed = new int[10];

    /**
     * Third pool of 80 slots, spawned, swayed and freed by updateEntities in step with the dots
     * and enemies.
     */
    private static int[] ringX = new int[80];
    private static int[] ringY = new int[80];
    private static int[] ringDx = new int[80];
    private static int[] ringDy = new int[80];
    private static int[] ringPhase = new int[80];
    private static int[] ringTimer = new int[80];
    private static int[] ringKind = new int[80];
    private static boolean[] ringActive = new boolean[80];

    /**
     * One layer per spark slot and per enemy slot, built by createSprites. updateEntities and
     * paintSparks index them by slot, so createSprites must run before the pools are active.
     */
    private static SpriteLayer[] sparkSprites;
    private static SpriteLayer[] enemySprites;

    /**
     * X at which a single ones digit is centred; advanceLevel recomputes it from the screen and
     * digit widths before each score screen.
     */
    private static int centerX = 120;
    /**
     * Pointer angle in fixed point, where scrollPos >> 10 gives degrees. startLevel and
     * advanceScroll reset it to 46080 * 6 = 276480, which is 270 degrees. Each counted step adds
     * scrollStep, so a full level adds close to 360 degrees.
     */
    private static int scrollPos;
    /**
     * Number of empty icon slots paintScore lays out in a centred row.
     */
    private static int optionCount;
    /**
     * Sub-step of updateStage state 4: 0 loads the current page's animation, 1 waits for key 16.
     */
    private static int subState;
    /**
     * Update calls left for the falling pools. clearSlots sets it to 6000, updateEntities lowers
     * it by one per call and does nothing once it is 0. Spawn cadence is tested against it with %,
     * so spawning follows this count rather than clock time.
     */
    private static int entityCountdown = 0;

    /**
     * Counted play steps and the step budget; maxFrames is the level's seconds from levelTimes
     * divided into 66 ms steps.
     */
    private static int frameCount;
    private static int maxFrames;
    public static boolean tutorialOn = false;

    /**
     * Enemy pool: 50 slots, each drawn with the enemySprites entry of the same index at the slot's
     * position; spawnEnemy restarts that sprite's animation.
     */
    private static int[] enemyX = new int[50];
    private static int[] enemyY = new int[50];
    private static int[] enemyDx = new int[50];
    private static int[] enemyDy = new int[50];
    private static int[] enemyPhase = new int[50];
    private static boolean[] enemyActive = new boolean[50];
    private static int[] enemyTimer = new int[50];
    private static int[] enemyKind = new int[50];

    /**
     * While set, advanceScroll neither counts steps nor turns the pointer, so the level clock
     * stands still.
     */
    private static boolean paused;
    /**
     * Set by advanceScroll once frameCount passes maxFrames; startLevel clears it.
     */
    private static boolean timeUp;
    /**
     * Sprite pool created at the end of startLevel. tick advances it, paintScore draws it last,
     * and advanceLevel and checkStart reuse it, so startLevel must have run before the score
     * screen is built.
     */
    private static SpritePool overlay;
    /**
     * Score-screen background chosen by checkStart: 0 a flat coloured panel, 1 the panel
     * Engine.preparePanel sets up, 2 the scrolling bands.
     */
    private static int phase;
    /**
     * Loaded plane pairs, -1 while nothing is recorded. startLevel records the difficulty plane in
     * slotQ and slotP, and setStageText records the world's plane in menuSlotA and menuSlotB.
     * disposeSprites releases each recorded pair once and resets it to -1.
     */
    private static int slotQ = -1;
    private static int slotP = -1;
    private static int menuSlotA = -1;
    private static int menuSlotB = -1;
    /**
     * Score digits and the centre x of each, set by advanceLevel and read by paintScore.
     */
    private static int hundredsDigit;
    private static int hundredsX;
    private static int tensX;
    private static int tensDigit;
    /**
     * Width of "0" in the large font, the spacing unit for the score digits.
     */
    private static int digitWidth;
    /**
     * Level label chosen by startLevel and handed to Engine.setLabel together with menuSprite.
     */
    private static String labelText;
    /**
     * World title drawn on the score screen, set by setStageText.
     */
    private static String stageTitle;

    /**
     * Selects how advanceLevel fills the icons: 1 uses fixed score bands out of five, and any
     * other value takes stars and pendingCount from the selected order.
     */
    public static int mode = 0;
    /** 0 while a world is played for a restaurant order; otherwise the difficulty is 5. */
    public static int orderMode;

    /**
     * Level now being played, taken from levelTable[world][subLevel].
     */
    public static int currentLevel = 7;
    /**
     * Index into the current world's row of levelTable; setWorld and resetValues put it back to 0.
     */
    private static int subLevel = 0;
    // Sub-levels played in each world
    private static int[][] levelTable = {
        {0}, {1, 11}, {2}, {3}, {4}, {5}, {6}, {7}, {8, 12}, {9}, {10}, {13}, {14}, {15, 16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}
    };
    /**
     * Title string id per world, in the same 22 rows as levelTable. setStageText reads it for
     * every world except 14, which picks its id by chapter.
     */
    private static int[] levelLabels = {0, 570360280, 570360119, 0, 570360173, 570360072, 570360158, 0, 570360196,
            570360281, 570360170, 570360131, 570360272, 570360259, 570360286, 570360077, 570360237, 570360200,
            570360299, 570360180, 570360140, 570360163};

    /**
     * First and last instruction page animations for the level. Each press of key 16 in state 4
     * moves stage4Anim on, and passing stage4AnimEnd ends the pages, so equal values mean a single
     * page.
     */
    private static int stage4Anim;
    private static int stage4AnimEnd;
    /**
     * Page number within the current level's instructions, counted from 0; paintStage picks the
     * captions from it together with levelKind.
     */
    private static int animVariant;
    /**
     * Calls spent in the current score-screen stage. tick raises it each call and checkStart
     * raises it again, so while checkStart is running it grows by two per tick.
     */
    private static int subStep;
    /**
     * Seconds allowed per level, indexed by the level passed to startLevel. Example: 25 seconds
     * gives 25000 / 66 = 378 steps.
     */
    private static int[] levelTimes = {25, 30, 30, 50, 40, 30, 20, 35, 30, 30, 40, 25, 30, 15, 21, 30, 20, 30, 25, 25, 20, 20};
    /**
     * World index into levelTable and levelLabels, set by setWorld and resetValues.
     */
    private static int world = 7;
    /**
     * backdropSprite to pointerSprite belong to the level screen and are built by startLevel;
     * optionSprite to titleSprite belong to the score screen and are built by advanceLevel.
     */
    private static SpriteLayer backdropSprite;
    private static SpriteLayer progressSprite;
    private static SpriteLayer bgSprite;
    private static SpriteLayer pointerSprite;
    private static SpriteLayer optionSprite;
    private static SpriteLayer scrollSprite;
    private static SpriteLayer bannerSprite;
    private static SpriteLayer titleSprite;

    /**
     * Read once when the class is first loaded, so Engine.screenHeight must be set before then.
     * Later changes do not reach this or quarterHeight.
     */
    private static int screenBottom = Engine.screenHeight;
    private static final int quarterHeight = Engine.screenHeight / 4;
    /**
     * Scrolling band state for score phase 2: scrollTop is the panel top, scrollX and scrollY are
     * the y of each band, and bandHeight is the distance at which one band wraps under the other.
     */
    private static int scrollTop;
    private static int bandHeight;
    private static int scrollX;
    private static int scrollY;
    /**
     * Index into Engine.levelProgress and the key for instruction captions in paintStage;
     * startLevel maps each level to one.
     */
    private static int levelKind;
    /**
     * Hud animations still to play in updateStage state 1.
     */
    private static int stepsLeft;
    /**
     * Running world score, summed by advanceLevel and cleared by setWorld.
     */
    public static int worldScore = 0;
    private static SpriteLayer overlaySprite;
    /**
     * Milliseconds after arming before isBonusReady reports true.
     */
    private static long bonusDelay = 2000;
    public static int lastKey = 0;
    /**
     * Pixel step between score icons, measured from the icon frame in advanceLevel.
     */
    private static int iconSpacing;
    /**
     * Level-screen state for updateStage and paintStage: 0 waits for the first backdrop animation,
     * 5 waits for Engine.isReady, 6 waits for the second backdrop animation, 4 shows instruction
     * pages, 1 plays three hud animations, 2 runs the clock, 3 follows selectOption.
     */
    private static int state;
    public static int pendingCount;
    /**
     * Extra ticks between icons in tick stage 4. With 2 the counter runs 2, 1, 0, -1, so after the
     * first icon one more fills every third tick.
     */
    private static int stepSize = 2;

    /**
     * Ticks for which tick holds the finished score screen in stage 7 before returning true,
     * unless key 16 cuts it short; with 60 it returns on the 61st stage-7 tick.
     */
    private static int maxSteps = 60;
    /**
     * Passes through the value ChefLevelScreen reports for the selected order.
     */
    protected static int getDelay() {
        return ChefLevelScreen.selectedOrderValue();
    }

    private static SpriteLayer hudSprite;
    /**
     * Amount added to scrollPos per counted step, set by startLevel to 368640 / maxFrames, where
     * 368640 is 360 degrees in scrollPos units (360 << 10).
     */
    private static int scrollStep;
    /**
     * Built by loadSharedPlanes step 4 on plane 10.
     */
    public static SpriteLayer rightSprite;
    public static SpriteLayer leftSprite;
    /**
     * Set by selectOption and cleared by startLevel.
     */
    private static boolean launched;
    /**
     * Set by advanceLevel so that paintScore whites out the panel once when phase 2 first shows.
     */
    private static boolean needsRedraw;
    public static SpriteLayer iconSprite;
    private static SpriteLayer groundSprite;
    /**
     * Plane pair for the instruction pages, set per level by startLevel and loaded into
     * progressSprite in state 4.
     */
    private static int iconFrame;
    private static int iconVariant;
    public static boolean soundOn = true;
    /**
     * Set once in state 3 when Engine.updateOverlay first reports true; startTime then marks that
     * moment for isBonusReady.
     */
    private static boolean bonusArmed;
    private static long startTime;
    private static SpriteLayer menuSprite;
    private static SpriteLayer cursorSprite;
    private static SpriteLayer hudBar;
    public static int nextState(boolean nextLevel) {
        return nextLevel ? 0X2e : 0X6a;
    }

    /**
     * Counts set flags among the first max entries; the spawn code uses it to test whether a pool
     * is full.
     */
    private static int countActive(boolean[] flags, int max) {
        int i = 0;
        for (int j = 0; j < max; ++j) {
            if (flags[j]) ++i;
        }
        return i;
    }

    /**
     * Time left in milliseconds at 66 ms per step. Example: maxFrames 378 and frameCount 100 give
     * 278 * 66 = 18348. It reaches -66 once advanceScroll has counted one step past maxFrames.
     */
    public static long remainingTime() {
        return (maxFrames - frameCount) * 66L;
    }

    /**
     * Spawns an Engine popup at (x, y) with the style as its last argument; styles 0 to 3 pass
     * through unchanged and any other value uses anchor 0.
     */
    public static void drawLabel(int x, int y, int style) {
        int anchor = 0;
        switch (style) {
            case 0:
                anchor = 0;
                break;
            case 1:
                anchor = 1;
                break;
            case 2:
                anchor = 2;
                break;
            case 3:
                anchor = 3;
                break;
        }
        Engine.spawnPopup(x, y, 0, -12, 1, anchor);
    }

    /**
     * Adds at most one entity per call, only while the pool has a free slot and entityCountdown is
     * a multiple of modulo, so modulo 1 spawns on every call and 2 on every other call. A new
     * entity starts at a random x with random sideways and downward speeds. index 1 also gives it
     * a random colour and index 2 restarts its enemy sprite, so the caller must pass the matching
     * arrays.
     */
    private static void spawnEnemy(boolean[] activeFlags, int max, int modulo, int[] xs, int[] ys, int[] timers, int[] kinds, int[] dxs, int[] dys, int[] phases, int index) {
        if (countActive(activeFlags, max) < max && entityCountdown % modulo == 0) {
            // The count check just passed, so findFreeSlot returns a real slot here.
            int slot = findFreeSlot(activeFlags, max);
            activeFlags[slot] = true;
            xs[slot] = Engine.randomRange(0, Engine.screenWidth);
            // Starting 20 pixels above the top edge lets entities enter from off screen.
            ys[slot] = -20;
            timers[slot] = Engine.randomRange(100, 1000);
            kinds[slot] = 1;
            dxs[slot] = Engine.randomRange(1, 2);
            dys[slot] = Engine.randomRange(4, 8);
            phases[slot] = 0;
            if (index == 1) {
                dotColor[slot] = Engine.randomRange(255, 65535);
            }
            if (index == 2) {
                enemySprites[slot].setAnimation(1, 0, true);
            }
        }
    }

    /**
     * Moves one live slot a step. phases accumulates the sideways motion and dx flips sign once
     * its size passes 10, so the entity sways while dy carries it down. Example with dx 2: phase
     * goes 0, 2, ... 12, then dx becomes -2 and phase runs down to -12 before flipping back. For
     * index 1 the colour changes whenever entityCountdown is a multiple of 3.
     */
    private static void updateSlot(boolean[] activeFlags, int[] xs, int[] ys, int[] dxs, int[] dys, int[] phases, int[] timers, int[] kinds, int slot, int index) {
        if (activeFlags[slot]) {
            int phase = phases[slot] > 0 ? phases[slot] : -phases[slot];
            if (phase > 10) {
                dxs[slot] = -dxs[slot];
            }
            xs[slot] += dxs[slot];
            ys[slot] += dys[slot];
            phases[slot] += dxs[slot];
            if (index == 1 && entityCountdown % 3 == 0) {
                dotColor[slot] = Engine.randomRange(255, 65535);
            }
        }
    }

    /**
     * Advances the score screen one step and returns true when it is done. Stages 1 to 3 reveal
     * the digits after six ticks each, jumping to checkStart as soon as the remaining digits are
     * zero. checkStart picks the background and moves to stage 4, which fills icons up to
     * levelThreshold. Stage 5 arms the hold that stage 7 counts down. Example: score 7 has no tens
     * or hundreds, so stage 1 goes straight to checkStart. advanceLevel must have built the screen
     * first.
     */
    public static boolean tick(int mode) {
        // overlay and scrollSprite advance by the mode argument, which here shadows the static
        // field of the same name.
        overlay.tick(mode);
        Engine.updateInput();
        if (phase == 2) {
            scrollSprite.updateFrame(mode);
        }
        ++subStep;
        switch (stage) {
            case 0:
                stage = 1;
                break;
            case 1:
                // A break inside the if leaves the switch, so the stage stays at 1 while
                // checkStart counts up to 20.
                if (subStep > 5) {
                    if (hundredsDigit == 0 && tensDigit == 0) {
                        checkStart(4);
                        break;
                    }
                    // Tens exist, so stage 2 reveals them after another six ticks.
                    subStep = 0;
                    stage = 2;
                }
                break;
            case 2:
                if (subStep > 5) {
                    // Under 100 there is no hundreds digit, so the reveal ends at stage 2.
                    if (hundredsDigit == 0) {
                        checkStart(4);
                        break;
                    }
                    subStep = 0;
                    stage = 3;
                }
                break;
            case 3:
                if (subStep > 5) checkStart(4);
                break;
            case 4:
                // One icon per stepSize + 1 ticks until subCount reaches levelThreshold; with a
                // threshold of 0 the stage moves on at once.
                if (subCount < levelThreshold) {
                    --delayCounter;
                    if (delayCounter < 0) {
                        delayCounter = stepSize;
                        ++subCount;
                    }
                    break;
                }
                // All target icons are filled, so stage 5 arms the hold.
                stage = 5;
                break;
            case 5:
                delayCounter = maxSteps;
                stage = 7;
                break;
            case 6:
                // Runs the falling pools until their countdown ends or key 16 is down, then goes
                // to stage 7 with delayCounter 0.
                updateEntities(mode);
                if (entityCountdown != 0 && !Engine.isKeyDown(16)) break;
                stage = 7;
                delayCounter = 0;
                break;
            case 7:
                --delayCounter;
                // Key 16 ends the hold early.
                if (delayCounter >= 0 && !Engine.isKeyDown(16)) break;
                // Filling five icons calls ChefLevelScreen.incrementTipCount before the screen
                // ends.
                if (subCount == 5) {
                    ChefLevelScreen.incrementTipCount();
                }
                return true;
        }
        return false;
    }

    /**
     * Records the finished sub-level and returns true when the world continues with another one.
     * Otherwise it submits worldScore to ChefLevelScreen, builds the score screen's layers, splits
     * the score into digits, sets the icon counts and resets tick to stage 0. It needs overlay
     * from startLevel and menuSlotA and menuSlotB from setStageText for titleSprite.
     */
    public static boolean advanceLevel(int levelScore, boolean nextSubLevel) {
        boolean advanced = false;
        int[] levels = levelTable[world];
        int levelCount = levels.length;
        // levelScore is not read here: rankFor has already kept the same score in rank.
        // Each sub-level adds its rank divided by the number of sub-levels, so worldScore ends as
        // their average. Example: world 1 has two sub-levels, and ranks 80 and 95 add 40 + 47 =
        // 87, truncated per sub-level.
        worldScore += rank / levelCount;
        // nextSubLevel false ends the world even when sub-levels remain.
        if (subLevel < levelCount - 1 && nextSubLevel) {
            ++subLevel;
            currentLevel = levelTable[world][subLevel];
            playLevelMusic(currentLevel);
            advanced = true;
        } else {
            // The world is over: report the total first, then build the score screen.
            ChefLevelScreen.submitOrders(worldScore);
            ChefLevelScreen.lockActiveOrder();
            ChefLevelScreen.phase = 3;
            ChefLevelScreen.cooldown = 0;
            optionSprite = new SpriteLayer();
            optionSprite.setPlane(13, 0);
            scrollSprite = new SpriteLayer();
            scrollSprite.setPlane(13, 0);
            scrollSprite.setAnimation(5, 0, false);
            bannerSprite = new SpriteLayer();
            bannerSprite.setPlane(slotQ, slotP);
            titleSprite = new SpriteLayer();
            titleSprite.setPlane(menuSlotA, menuSlotB);
            // Resets the score-screen counters so tick starts again from the first digit.
            phase = 0;
            stage = 0;
            delayCounter = 0;
            subCount = 0;
            needsRedraw = true;
            score = worldScore;
            // Example: 87 gives hundreds 0, tens 87 / 10 - 0 = 8 and ones 7; 100 gives 1, 0 and 0.
            hundredsDigit = score / 100;
            tensDigit = score / 10 - hundredsDigit * 10;
            onesDigit = score % 10;
            // Mode 1 grades out of five icons by score band. Example: 87 falls in 75 to 89 and
            // fills 4 of 5.
            if (GameScene5.mode == 1) {
                optionCount = 5;
                if (score < 20) {
                    levelThreshold = 0;
                } else if (score < 40) {
                    levelThreshold = 1;
                } else if (score < 60) {
                    levelThreshold = 2;
                } else if (score < 75) {
                    levelThreshold = 3;
                } else if (score < 90) {
                    levelThreshold = 4;
                } else {
                    levelThreshold = 5;
                }
            } else {
                // Other modes take the icon row and target from the selected order, looked up by
                // findSelectedIndex for each value.
                optionCount = ChefLevelScreen.orders[ChefLevelScreen.findSelectedIndex()].stars;
                levelThreshold = ChefLevelScreen.orders[ChefLevelScreen.findSelectedIndex()].pendingCount;
            }
            bannerSprite.setAnimation(0, 0, false);
            digitWidth = TextRenderer.Large.stringWidth("0");
            // Positions are centres, since paintScore draws the digits with anchor 17 (horizontal
            // centre, top). Example with screenWidth 240 and a 12-pixel digit: centerX is 114, one
            // digit sits at 120, two at 114 and 126, and three at 107, 120 and 133, so each group
            // is centred on the screen.
            centerX = Engine.screenWidth / 2 - digitWidth / 2;
            if (hundredsDigit != 0) {
                hundredsX = centerX - digitWidth / 2 - 1;
                tensX = centerX + digitWidth / 2;
                onesX = centerX + (digitWidth / 2) * 3 + 1;
            } else if (tensDigit != 0) {
                onesX = centerX + digitWidth;
                tensX = centerX;
            } else {
                onesX = centerX + digitWidth / 2;
            }
            optionSprite.setAnimation(2, 0, false);
            optionSprite.computeBounds();
            // Icon pitch is the inclusive span between bounds entries 0 and 2 that computeBounds
            // leaves for icon animation 2.
            iconSpacing = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
            // Clears the pool sprites left from play before the score screen reuses the pool.
            overlay.deactivateAll();
        }
        return advanced;
    }

    /**
     * Stores the score for advanceLevel and returns 0 for 90 and up, 2 for 60 to 89, and 1 below
     * 60. Example: 75 returns 2 and 59 returns 1.
     */
    public static int rankFor(int levelScore) {
        rank = levelScore;
        return levelScore >= 90 ? 0 : (rank >= 60 ? 2 : 1);
    }

    /**
     * First index whose flag is clear, or -1 when all size entries are set.
     */
    private static int findFreeSlot(boolean[] flags, int size) {
        for (int i = 0; i < size; ++i) {
            if (flags[i]) continue;
            return i;
        }
        return -1;
    }

    /**
     * Unlike setWorld, this leaves worldScore as it is.
     */
    public static void resetValues() {
        world = 7;
        currentLevel = 7;
        subLevel = 0;
    }

    /**
     * Starts a world at its first sub-level with a zero score and plays that level's music;
     * newWorld must index levelTable.
     */
    public static void setWorld(int newWorld) {
        world = newWorld;
        currentLevel = levelTable[world][0];
        subLevel = 0;
        worldScore = 0;
        playLevelMusic(currentLevel);
    }

    /**
     * Draws the level screen for the current state. Every state draws the backdrop, ground and
     * background layers first, then its own extras.
     */
    public static void paintStage(Graphics g) {
        int stateFlag = state;
        switch (stateFlag) {
            case 0:
            case 5:
            case 6:
                backdropSprite.paint(g);
                groundSprite.paint(g);
                bgSprite.paint(g);
                // Platforms 28, 32 and 33 leave the hud bar out, here and in every other state.
                if (Engine.platform != 32 && Engine.platform != 33) {
                    if (Engine.platform != 28) {
                        hudBar.paint(g);
                    }
                }
                break;
            case 1:
                backdropSprite.paint(g);
                groundSprite.paint(g);
                bgSprite.paint(g);
                hudSprite.paint(g);
                if (Engine.platform != 32 && Engine.platform != 33) {
                    if (Engine.platform != 28) {
                        hudBar.paint(g);
                    }
                }
                break;
            case 2:
                backdropSprite.paint(g);
                groundSprite.paint(g);
                bgSprite.paint(g);
                if (Engine.platform != 32 && Engine.platform != 33) {
                    if (Engine.platform != 28) {
                        hudBar.paint(g);
                    }
                }
                // Blinks overlaySprite while the pointer angle mod 360 is between 181 and 269. The
                // pointer starts at 270 and gains about 360 degrees over the level, so that window
                // is roughly the final quarter of the time. The blink is on for 3 of every 6
                // values of Engine.frameClock.
                int angle = (scrollPos >> 10) % 360;
                if (!(angle <= 180 || angle >= 270)) {
                    if (Engine.frameClock % 6 < 3) {
                        overlaySprite.paint(g);
                    }
                }
                break;
            case 3:
                backdropSprite.paint(g);
                groundSprite.paint(g);
                bgSprite.paint(g);
                if (Engine.platform != 32 && Engine.platform != 33) {
                    if (Engine.platform != 28) {
                        hudBar.paint(g);
                    }
                }
                Engine.paintOverlay(g);
                break;
            case 4:
                backdropSprite.paint(g);
                groundSprite.paint(g);
                bgSprite.paint(g);
                // State 4 paints the page under the hud bar, then paints it again after the bar so
                // the page ends up on top.
                progressSprite.paint(g);
                paintPointer(g);
                if (Engine.platform != 32 && Engine.platform != 33) {
                    if (Engine.platform != 28) {
                        hudBar.paint(g);
                    }
                }
                try {
                    progressSprite.paint(g);
                    // Text mode 0 adds each page's captions by levelKind and animVariant; other
                    // modes draw only the ring arcs for kinds 14 and 18. Pairs with no case draw
                    // no captions.
                    if (Engine.textMode == 0) {
                        int level = levelKind;
                        int anim = animVariant;
                        switch (level) {
                            case 1:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360209), 0x1e, 0xaf);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360208), 0x96, 0xaf);
                                        break;
                                }
                                break;
                            case 2:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360245), 0x23, 0xac);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360073), 0xa5, 0xac);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360216), 0x55, 0x9c);
                                        break;
                                }
                                break;
                            case 4:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawStringAligned(g, Engine.getString(570360245), Engine.screenWidth / 2, 0xa1, 17);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360209), 0x35, 0xa2);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360208), 0xa0, 0xa2);
                                        break;
                                }
                                break;
                            case 5:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360102), 0x19, 0xaa);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360223), 0x50, 0xaa);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x87, 0xaa);
                                        break;
                                }
                                break;
                            case 6:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360102), 0x1e, 0xaa);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x5f, 0xaa);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360121), 0xa0, 0x4d);
                                        break;
                                }
                                break;
                            case 8:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360290), 0x37, 0xaa);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360211), 0x46, 0xa0);
                                        break;
                                }
                                break;
                            case 9:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360304), 0x1f, 0x96);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360120), 0x1f, 0xaa);
                                        break;
                                }
                                break;
                            case 10:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360085), 0x1b, 0xa4);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360155), 0x8f, 0xa4);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360292), 0x28, 0xaa);
                                        break;
                                }
                                break;
                            case 11:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360313), 0x1e, 0xa5);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360204), 0x30, 0xb3);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360157), 0x90, 0xa5);
                                        break;
                                }
                                break;
                            case 12:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360102), 0x28, 0xa5);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x96, 0xa5);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360121), 0x96, 0x4e);
                                        break;
                                }
                                break;
                            case 13:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360085), 0x28, 0xa0);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360186), 120, 0xa0);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x23, 0xa0);
                                        break;
                                }
                                break;
                            case 14:
                                switch (anim) {
                                    case 0:
                                        // Four arcs one pixel apart in radius make each ring four
                                        // pixels thick.
                                        for (int i = 0; i < 4; i++) {
                                            Engine.drawArc(g, 0x46, 0x70, 50 + i, 13911058, 0, 360);
                                            Engine.drawArc(g, 0xa3, 0x72, 30 + i, 6808832, 0, 360);
                                        }
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360102), 0x2b, 0xa0);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x96, 0xa0);
                                        break;
                                }
                                break;
                            case 15:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360245), 0x1d, 0xa0);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x96, 0xa0);
                                        break;
                                }
                                break;
                            case 16:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360226), 0x2f, 180);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360226), 0x96, 180);
                                        break;
                                }
                                break;
                            case 17:
                                // Kind 17 places its first-page captions by chapter, matching the
                                // chapter-dependent pages startLevel picks for level 14.
                                if (ChefLevelScreen.chapter == 0) {
                                    switch (anim) {
                                        case 0:
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360079), 0x24, 0x41);
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360263), 0x86, 0x41);
                                            break;
                                        case 1:
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360317), 0x2c, 0xa2);
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x84, 0xa2);
                                            break;
                                    }
                                } else {
                                    switch (anim) {
                                        case 0:
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360079), 0x5e, 0x48);
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360263), 0x54, 0x85);
                                            break;
                                        case 1:
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360317), 0x2c, 0xa2);
                                            TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x84, 0xa2);
                                            break;
                                    }
                                }
                                break;
                            case 18:
                                switch (anim) {
                                    case 0:
                                        for (int i = 0; i < 4; i++) {
                                            Engine.drawArc(g, 0x3f, 80, 50 + i, 13911058, 0, 360);
                                            Engine.drawArc(g, 0xad, 80, 30 + i, 6808832, 0, 360);
                                        }
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360317), 0x28, 0xac);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x96, 0xac);
                                        break;
                                }
                                break;
                            case 19:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360226), 0x2d, 0xa7);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x9e, 0xa7);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360279), 0x53, 0x5f);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 75, 0xb9);
                                        break;
                                }
                                break;
                            case 20:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x21, 0xac);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x87, 0xac);
                                        break;
                                }
                                break;
                            case 21:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360147), 0x21, 0xac);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x87, 0xac);
                                        break;
                                }
                                break;
                            case 22:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360079), 0x24, 0x41);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360263), 0x86, 0x41);
                                        break;
                                    case 1:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x39, 170);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360210), 0x90, 170);
                                        break;
                                    case 2:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360085), 0x23, 0xa0);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360243), 0x8c, 0xa0);
                                        break;
                                }
                                break;
                            case 23:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360102), 0x2d, 0xa5);
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 130, 0xa5);
                                        break;
                                }
                                break;
                            case 24:
                                switch (anim) {
                                    case 0:
                                        TextRenderer.Medium.drawString(g, Engine.getString(570360277), 0x50, 0xb6);
                                        break;
                                }
                                break;
                        }
                    } else {
                        int level = levelKind;
                        int anim = animVariant;
                        switch (level) {
                            case 14:
                                switch (anim) {
                                    case 0:
                                        for (int i = 0; i < 4; i++) {
                                            Engine.drawArc(g, 0x46, 0x70, 50 + i, 13911058, 0, 360);
                                            Engine.drawArc(g, 0xa3, 0x72, 30 + i, 6808832, 0, 360);
                                        }
                                        break;
                                }
                                break;
                            case 18:
                                switch (anim) {
                                    case 0:
                                        for (int i = 0; i < 4; i++) {
                                            Engine.drawArc(g, 0x3f, 80, 50 + i, 13911058, 0, 360);
                                            Engine.drawArc(g, 0xad, 80, 30 + i, 6808832, 0, 360);
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                    // The heading and the small aligned string are drawn on every page, whatever
                    // the text mode.
                    TextRenderer.Large.drawString(g, Engine.getString(570360099), Engine.screenWidth / 2 - TextRenderer.Large.stringWidth(Engine.getString(570360099)) / 2, 30);
                    TextRenderer.Small.drawStringAligned(g, Engine.getString(570360107), 0xc2, 0xc3, 24);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Outside state 0 an icon is drawn at (77, 264) while no music plays. Every state except 0
        // and 4 also draws the pointer here; state 4 has already drawn it under its page.
        if (state != 0) {
            if (!Engine.isMusicPlaying()) {
                if (!Engine.isReady()) {
                    Engine.drawIcon(g, 0x4d, 0x108);
                } else {
                    Engine.drawIcon(g, 0x4d, 0x108);
                }
            }
            if (state != 4) {
                paintPointer(g);
            }
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    /**
     * Limits val to the range 0 to 100; for example 130 gives 100 and -5 gives 0.
     */
    public static int clamp100(int val) {
        return val > 100 ? 100 : (val < 0 ? 0 : val);
    }

    /**
     * Stops advanceScroll's clock until resume clears the flag.
     */
    public static void pause() {
        paused = true;
    }

    /**
     * Loads resources for one of five loading steps chosen by mode; other values load nothing.
     * Steps 3 and 4 call setStageText, which loads the world's plane and records it for
     * disposeSprites and advanceLevel. Step 4 also builds leftSprite and rightSprite and resets
     * Engine state.
     */
    public static void loadSharedPlanes(int mode) {
        switch (mode) {
            case 0:
                Engine.loadSprite(12, 0);
                break;
            case 1:
                Engine.loadSprite(10, 0);
                break;
            case 2:
                loadDifficultyPlane();
                break;
            case 3: {
                Engine.loadSprite(13, 0);
                loadDifficultyPlane();
                setStageText();
                break;
            }
            case 4: {
                setStageText();
                leftSprite = new SpriteLayer();
                leftSprite.setPlane(10, 0);
                leftSprite.setAnimation(5, 0, false);
                rightSprite = new SpriteLayer();
                rightSprite.setPlane(10, 0);
                // Engine.useAlt selects the alternate animation, as it does for hudBar in
                // startLevel.
                if (Engine.useAlt) {
                    rightSprite.setAnimation(9, 0, false);
                } else {
                    rightSprite.setAnimation(4, 0, false);
                }
                Engine.resetState();
                break;
            }
        }
    }

    public static void paintLayer(Graphics g) {
        Engine.drawEffects(g);
    }

    public static boolean isLaunched() {
        return launched;
    }

    public static void resume() {
        paused = false;
    }

    /**
     * Sets up a level: clears the flags, builds every layer the level screen draws, picks the
     * label and per-level values, sizes the clock from levelTimes and creates the overlay pool,
     * leaving updateStage in state 0. level must be 0 to 21, the size of levelTimes.
     */
    public static void startLevel(int level) {
        finished = false;
        launched = false;
        bonusArmed = false;
        progressSprite = new SpriteLayer();
        progressSprite.setPlane(6, 0);
        progressSprite.setAnimation(1, 0, false);
        progressSprite.computeBounds();
        bgSprite = new SpriteLayer();
        // Difficulty 0 to 2 picks planes 7 to 9, the same ones loadDifficultyPlane loads; any
        // other value keeps the slot pair already set.
        switch (Engine.difficulty) {
            case 0:
                slotQ = 7;
                slotP = 0;
                break;
            case 1:
                slotQ = 8;
                slotP = 0;
                break;
            case 2:
                slotQ = 9;
                slotP = 0;
        }
        bgSprite.setPlane(slotQ, slotP);
        bgSprite.setAnimation(0, 0, true);
        bgSprite.setOffset(30, screenBottom);
        groundSprite = new SpriteLayer();
        groundSprite.setPlane(10, 0);
        groundSprite.setAnimation(0, 0, false);
        groundSprite.setOffset(0, 0);
        backdropSprite = new SpriteLayer();
        backdropSprite.setPlane(12, 0);
        backdropSprite.setAnimation(0, 0, false);
        overlaySprite = new SpriteLayer();
        overlaySprite.setPlane(12, 0);
        overlaySprite.setAnimation(6, 0, true);
        hudBar = new SpriteLayer();
        hudBar.setPlane(10, 0);
        if (Engine.useAlt) {
            hudBar.setAnimation(8, 0, true);
        } else {
            hudBar.setAnimation(2, 0, true);
        }
        backdropSprite.setOffset(0, 0);
        cursorSprite = new SpriteLayer();
        cursorSprite.setPlane(10, 0);
        hudSprite = new SpriteLayer();
        hudSprite.setPlane(12, 0);
        pointerSprite = new SpriteLayer();
        pointerSprite.setPlane(12, 0);
        pointerSprite.setAnimation(2, 0, false);
        pointerSprite.setOffset(0, 0);
        hudSprite.setOffset(0, 0);
        menuSprite = new SpriteLayer();
        menuSprite.setPlane(10, 0);
        menuSprite.setAnimation(3, 0, true);
        menuSprite.setOffset(0, 0);
        switch (level) {
            case 0:
                labelText = Engine.getString(570360295);
                break;
            case 1:
                labelText = Engine.getString(570360189);
                break;
            case 2:
                labelText = Engine.getString(570360225);
                break;
            case 3:
                labelText = Engine.getString(570360177);
                break;
            case 4:
                labelText = Engine.getString(570360282);
                break;
            case 5:
                labelText = Engine.getString(570360294);
                break;
            case 6:
                labelText = Engine.getString(570360114);
                break;
            case 7:
                labelText = Engine.getString(570360162);
                break;
            case 8:
                labelText = Engine.getString(570360265);
                break;
            case 9:
                labelText = Engine.getString(570360184);
                break;
            case 10:
                labelText = Engine.getString(570360139);
                break;
            case 11:
                labelText = Engine.getString(570360168);
                break;
            case 12:
                labelText = Engine.getString(570360195);
                break;
            case 13:
                labelText = Engine.getString(570360288);
                break;
            case 14:
                labelText = Engine.getString(570360111);
                break;
            case 15:
                labelText = Engine.getString(570360191);
                break;
            case 16:
                labelText = Engine.getString(570360217);
                break;
            case 17:
                labelText = Engine.getString(570360089);
                break;
            case 18:
                labelText = Engine.getString(570360271);
                break;
            case 19:
                labelText = Engine.getString(570360283);
                break;
            case 20:
                labelText = Engine.getString(570360284);
                break;
            case 21:
                labelText = Engine.getString(570360293);
        }
        Engine.setLabel(labelText, 100, 55, menuSprite);
        state = 0;
        // Example: level 3 allows 50 seconds, so maxFrames is 50000 / 66 = 757 and scrollStep is
        // 368640 / 757 = 486, which adds about 359 degrees over the whole level.
        maxFrames = levelTimes[level] * 1000 / 66;
        frameCount = 0;
        scrollStep = 368640 / maxFrames;
        scrollPos = 46080 * 6;
        timeUp = false;
        paused = false;
        Engine.getString(570360083);
        Engine.getString(570360261);
        Engine.getString(570360222);
        Engine.clearOverlay();
        // For each level, levelKind keys the captions and the seen flag, iconFrame and iconVariant
        // pick the page plane, and stage4Anim to stage4AnimEnd is the page range.
        switch (level) {
            case 0:
                levelKind = 6;
                iconFrame = 0x2c;
                iconVariant = 0;
                stage4Anim = 0x10;
                stage4AnimEnd = 0x10;
                break;
            case 1:
                levelKind = 1;
                iconFrame = 0x29;
                iconVariant = 1;
                stage4Anim = 0x1c;
                stage4AnimEnd = 0x1c;
                break;
            case 2:
                levelKind = 2;
                iconFrame = 0x2b;
                iconVariant = 0;
                stage4Anim = 0x16;
                stage4AnimEnd = 0x17;
                break;
            case 3:
                levelKind = 8;
                iconFrame = 0x2d;
                iconVariant = 0;
                stage4Anim = 0x13;
                stage4AnimEnd = 0x14;
                break;
            case 4:
                levelKind = 11;
                iconFrame = 0x2e;
                iconVariant = 0;
                stage4Anim = 0x21;
                stage4AnimEnd = 0x21;
                break;
            case 5:
                levelKind = 4;
                iconFrame = 0x2a;
                iconVariant = 0;
                stage4Anim = 0x13;
                stage4AnimEnd = 0x14;
                break;
            case 6:
                levelKind = 12;
                iconFrame = 0x2f;
                iconVariant = 1;
                stage4Anim = 0x14;
                stage4AnimEnd = 0x14;
                break;
            case 7:
                levelKind = 13;
                iconFrame = 0x30;
                iconVariant = 1;
                stage4Anim = 0x1d;
                stage4AnimEnd = 0x1e;
                break;
            case 8:
                levelKind = 14;
                iconFrame = 0x31;
                iconVariant = 1;
                stage4Anim = 0x19;
                stage4AnimEnd = 0x19;
                break;
            case 9:
                levelKind = 15;
                iconFrame = 0x34;
                iconVariant = 1;
                stage4Anim = 0x11;
                stage4AnimEnd = 0x11;
                break;
            case 10:
                levelKind = 16;
                iconFrame = 0x33;
                iconVariant = 1;
                stage4Anim = 14;
                stage4AnimEnd = 14;
                break;
            case 11:
                levelKind = 5;
                iconFrame = 0x37;
                iconVariant = 0;
                stage4Anim = 0x13;
                stage4AnimEnd = 0x13;
                break;
            case 12:
                levelKind = 10;
                iconFrame = 0x35;
                iconVariant = 0;
                stage4Anim = 0x18;
                stage4AnimEnd = 0x19;
                break;
            case 13:
                levelKind = 9;
                iconFrame = 0x36;
                iconVariant = 1;
                stage4Anim = 0x1a;
                stage4AnimEnd = 0x1a;
                break;
            case 14:
                levelKind = 17;
                iconFrame = 0x32;
                iconVariant = 1;
                // Level 14 uses a different pair of pages in chapter 0.
                if (ChefLevelScreen.chapter == 0) {
                    stage4Anim = 0x1c;
                    stage4AnimEnd = 0x1d;
                    break;
                } else {
                    stage4Anim = 0x1e;
                    stage4AnimEnd = 0x1f;
                    break;
                }
            case 15:
                levelKind = 18;
                iconFrame = 0x38;
                iconVariant = 1;
                stage4Anim = 0x15;
                stage4AnimEnd = 0x15;
                break;
            case 16:
                levelKind = 19;
                iconFrame = 0x39;
                iconVariant = 0;
                stage4Anim = 10;
                stage4AnimEnd = 0xb;
                break;
            case 17:
                levelKind = 20;
                iconFrame = 0x3a;
                iconVariant = 1;
                stage4Anim = 14;
                stage4AnimEnd = 14;
                break;
            case 18:
                levelKind = 21;
                iconFrame = 0x3b;
                iconVariant = 1;
                stage4Anim = 12;
                stage4AnimEnd = 12;
                break;
            case 19:
                levelKind = 22;
                iconFrame = 0x3c;
                iconVariant = 1;
                stage4Anim = 0x11;
                stage4AnimEnd = 0x13;
                break;
            case 20:
                levelKind = 23;
                iconFrame = 0x3d;
                iconVariant = 1;
                stage4Anim = 9;
                stage4AnimEnd = 9;
                break;
            case 21:
                levelKind = 24;
                iconFrame = 0x3e;
                iconVariant = 0;
                stage4Anim = 0x12;
                stage4AnimEnd = 0x12;
        }
        animVariant = 0;
        subState = 0;
        // overlay is replaced on each level start; disposeSprites clears and drops it.
        overlay = new SpritePool(13, 0, 4, 4, 2);
    }

    /**
     * Draws the score screen from the state that tick and advanceLevel leave. The layers go in
     * order: black border and white inset, the phase background, the title, the digits revealed so
     * far, the empty icon row with filled icons on top from stage 4, the banner, and the pool
     * last.
     */
    public static void paintScore(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(3, 3, Engine.screenWidth - 6, Engine.screenHeight - 6);
        switch (phase) {
            case 0:
                g.setColor(0xb9bc72);
                g.fillRect(10, 10, Engine.screenWidth - 20, Engine.screenHeight - 20);
                break;
            case 1: {
                Engine.drawBackground(g);
                break;
            }
            case 2:
                // Two bands scroll upward and wrap around behind each other
                scrollX -= 10;
                scrollY -= 10;
                // A band that has moved a full bandHeight above scrollTop goes back directly under
                // the other one. Bands are drawn 6 pixels taller than bandHeight, so the pair
                // overlaps instead of leaving a gap. Example: screenHeight 320 gives quarterHeight
                // 80, bandHeight 374 and a drawn height of 380. This runs in paint, so the scroll
                // speed follows the paint rate.
                if (scrollX <= scrollTop - bandHeight) {
                    scrollX = scrollY + bandHeight;
                }
                if (scrollY <= scrollTop - bandHeight) {
                    scrollY = scrollX + bandHeight;
                }
                // The clip keeps the bands inside the 10-pixel border; the full-screen clip is
                // restored afterwards.
                g.setClip(10, 10, Engine.screenWidth - 20, Engine.screenHeight - 20);
                Engine.drawBand(g, 10, scrollX, Engine.screenWidth - 20, Engine.screenHeight - 20 + quarterHeight, Engine.bandColor);
                Engine.drawBand(g, 10, scrollY, Engine.screenWidth - 20, Engine.screenHeight - 20 + quarterHeight, Engine.bandColor);
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                break;
        }
        optionSprite.setOffset(0, 0);
        optionSprite.setAnimation(0, 0, false);
        optionSprite.paint(g);
        titleSprite.setOffset(0, 0);
        titleSprite.setAnimation(0, 0, false);
        titleSprite.paint(g);
        TextRenderer.Medium.drawStringAligned(g, stageTitle, Engine.screenWidth / 2, 215, 0x21);
        optionSprite.setOffset(0, 0);
        optionSprite.setAnimation(1, 0, false);
        optionSprite.paint(g);
        TextRenderer.Large.drawStringAligned(g, Engine.getString(570360266), Engine.screenWidth / 2, 240, 17);
        // Digits appear from stage 1 upward. Leading zeros are left out, because tens shows only
        // when the score has tens or hundreds.
        if (stage >= 1) {
            TextRenderer.Large.drawStringAligned(g, "" + onesDigit, onesX, 270, 17);
        }
        if ((tensDigit != 0 || hundredsDigit != 0) && stage >= 2) {
            TextRenderer.Large.drawStringAligned(g, "" + tensDigit, tensX, 270, 17);
        }
        if (hundredsDigit != 0 && stage >= 3) {
            TextRenderer.Large.drawStringAligned(g, "" + hundredsDigit, hundredsX, 270, 17);
        }
        // Centres the icon row on x 120. Example: five icons 20 pixels apart give offset -40 and
        // icons at 80, 100, 120, 140 and 160.
        int offset = -(optionCount - 1) * iconSpacing / 2;
        for (int i = 0; i < optionCount; ++i) {
            optionSprite.setOffset(offset + 120 + iconSpacing * i, 172);
            optionSprite.setAnimation(2, 0, false);
            optionSprite.paint(g);
        }
        // From stage 4 the first subCount icons are drawn again with the filled animation over the
        // empty ones.
        if (stage >= 4) {
            for (int j = 0; j < subCount; ++j) {
                optionSprite.setOffset(offset + 120 + iconSpacing * j, 172);
                optionSprite.setAnimation(3, 0, false);
                optionSprite.paint(g);
            }
        }
        bannerSprite.setOffset(48, 310);
        bannerSprite.paint(g);
        // On the first paint after phase becomes 2, everything drawn so far inside the panel is
        // covered in white, leaving only scrollSprite and the pool on top for that frame.
        if (phase == 2 && needsRedraw) {
            g.setColor(0xffffff);
            g.fillRect(10, 10, Engine.screenWidth - 20, Engine.screenHeight - 20);
            needsRedraw = false;
        }
        // The phase 2 animation is drawn until it finishes; tick is what advances it.
        if (phase == 2 && !scrollSprite.isFinished()) {
            scrollSprite.setOffset(120, 250);
            scrollSprite.paint(g);
        }
        overlay.paint(g);
    }

    /**
     * Reports whether the bonus has been armed in state 3, not whether its delay has passed;
     * isBonusReady adds the delay.
     */
    public static boolean isTimedOut() {
        return bonusArmed;
    }

    public static void vibrate() {
        Engine.vibrate(10);
    }

    /**
     * Steps the level screen once. menuSprite, bgSprite and hudBar animate in every state, then
     * the switch moves between states. The order is 0, 5, 6, then 4 when levelKind's pages are
     * still unmarked or Engine.forceShow is set, otherwise straight to 1. After that come 1 and 2,
     * and 3 once selectOption is called.
     */
    public static void updateStage(int delta) {
        menuSprite.updateFrame(delta);
        bgSprite.updateFrame(delta);
        hudBar.updateFrame(delta);
        switch (state) {
            case 0:
                backdropSprite.updateFrame(delta);
                // When the first backdrop animation ends, the second starts along with hud
                // animation 5, and the state waits for Engine.isReady.
                if (backdropSprite.isFinished()) {
                    backdropSprite.setAnimation(1, 0, false);
                    hudSprite.setAnimation(5, 0, false);
                    stepsLeft = 2;
                    bgSprite.setAnimation(1, 0, true);
                    state = 5;
                    break;
                }
                break;
            case 1:
                hudSprite.updateFrame(delta);
                backdropSprite.updateFrame(delta);
                if (hudSprite.isFinished()) {
                    // Trace: with stepsLeft 2, the end of animation 5 starts 4; with 1, the end of
                    // 4 starts 3; with 0, the end of 3 starts the clock in state 2 and sets
                    // finished.
                    if (stepsLeft < 1) {
                        state = 2;
                        finished = true;
                        break;
                    }
                    switch (stepsLeft) {
                        case 1:
                            hudSprite.setAnimation(3, 0, false);
                            break;
                        case 2:
                            hudSprite.setAnimation(4, 0, false);
                    }
                    --stepsLeft;
                    break;
                }
                break;
            case 2:
                backdropSprite.updateFrame(delta);
                advanceScroll();
                break;
            case 3:
                backdropSprite.updateFrame(delta);
                advanceScroll();
                // The bonus arms only once, the first time Engine.updateOverlay reports true, and
                // startTime anchors isBonusReady's delay.
                if (!bonusArmed && Engine.updateOverlay(delta)) {
                    bonusArmed = true;
                    startTime = System.currentTimeMillis();
                    break;
                }
                break;
            case 4:
                switch (subState) {
                    case 0:
                        // Loads the current page and loops its animation.
                        progressSprite.setPlane(iconFrame, iconVariant);
                        progressSprite.setAnimation(stage4Anim, 0, true);
                        subState = 1;
                        break;
                    case 1:
                        progressSprite.updateFrame(delta);
                        if (Engine.isKeyDown(16)) {
                            stage4Anim++;
                            animVariant++;
                            // Past the last page, Engine.defaultProgress is stored for levelKind
                            // and saved. State 6 shows the pages again only while that entry is 0
                            // or forceShow is set.
                            if (stage4Anim > stage4AnimEnd) {
                                state = 1;
                                Engine.levelProgress[levelKind] = Engine.defaultProgress;
                                Engine.savePagesSeen();
                            } else {
                                subState = 0;
                            }
                            Engine.resetKey(16);
                        }
                }
                break;
            case 5:
                // Restores background animation 0, which state 0 had switched to animation 1 while
                // waiting.
                if (Engine.isReady()) {
                    bgSprite.setAnimation(0, 0, true);
                    state = 6;
                    break;
                }
                break;
            case 6:
                backdropSprite.updateFrame(delta);
                if (backdropSprite.isFinished()) {
                    // A zero entry in Engine.levelProgress means this kind's pages have not been
                    // marked.
                    if (Engine.levelProgress[levelKind] == 0 || Engine.forceShow) {
                        state = 4;
                        break;
                    } else {
                        state = 1;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Draws live sparks, enemies and dots while entityCountdown is nonzero; each dot is a 4 by 4
     * square in its own colour.
     */
    public static void paintSparks(Graphics g) {
        if (entityCountdown != 0) {
            for (int i = 0; i < 10; ++i) {
                if (!sparkActive[i]) continue;
                sparkSprites[i].setOffset(sparkX[i], sparkY[i]);
                sparkSprites[i].paint(g);
            }
            for (int j = 0; j < 50; ++j) {
                if (!enemyActive[j]) continue;
                enemySprites[j].setOffset(enemyX[j], enemyY[j]);
                enemySprites[j].paint(g);
            }
            for (int k = 0; k < 50; ++k) {
                if (!dotActive[k]) continue;
                g.setColor(dotColor[k]);
                g.fillRect(dotX[k], dotY[k], 4, 4);
            }
        }
    }

    /**
     * True once the bonus is armed and more than bonusDelay (2000) milliseconds have passed since
     * startTime.
     */
    public static boolean isBonusReady() {
        return bonusArmed && System.currentTimeMillis() - startTime > bonusDelay;
    }

    public static void release() {
        Engine.shutdown();
    }

    /**
     * Moves to state 3 and shows one overlay variant on cursorSprite: option 0 shows variant 2, 1
     * shows 0 and 2 shows 1, while other options only clear it. The clock keeps running in state
     * 3.
     */
    public static void selectOption(int option) {
        state = 3;
        launched = true;
        Engine.clearOverlay();
        switch (option) {
            case 0:
                Engine.showOverlay(cursorSprite, overlay, 2);
                break;
            case 1:
                Engine.showOverlay(cursorSprite, overlay, 0);
                break;
            case 2:
                Engine.showOverlay(cursorSprite, overlay, 1);
        }
    }

    /**
     * Draws a 22-pixel black hand from (211, 262) at scrollPos's angle in degrees, then the
     * pointer sprite. Each call creates a new two-element array to hold the computed end point.
     */
    private static void paintPointer(Graphics g) {
        int angle = scrollPos >> 10;
        int[] endPoint = new int[2];
        Engine.computeEndpoint(211, 262, angle, 22, endPoint);
        g.setColor(0);
        g.drawLine(211, 262, endPoint[0], endPoint[1]);
        pointerSprite.paint(g);
    }

    public static boolean isTimeUp() {
        return timeUp;
    }

    /**
     * Builds the layers for the 10 spark slots and the 50 enemy slots; sparks take a random
     * variant of plane 14, enemies variant 0.
     */
    public static void createSprites() {
        sparkSprites = new SpriteLayer[10];
        for (int i = 0; i < 10; ++i) {
            SpriteLayer spark = new SpriteLayer();
            spark.setPlane(14, Engine.randomRange(0, 4));
            spark.setOffset(0, 0);
            spark.setAnimation(0, 0, true);
            sparkSprites[i] = spark;
        }
        enemySprites = new SpriteLayer[50];
        for (int j = 0; j < 50; ++j) {
            SpriteLayer enemy = new SpriteLayer();
            enemy.setPlane(14, 0);
            enemy.setOffset(0, 0);
            enemy.setAnimation(1, 0, true);
            enemySprites[j] = enemy;
        }
    }

    /**
     * Ignores its flag and only polls Engine input.
     */
    public static void updateInput(int modeFlag) {
        Engine.updateInput();
    }

    /**
     * Releases the level's planes and drops its layers; the -1 checks release each recorded pair
     * once and then mark it empty. Afterwards startLevel, and for the score screen advanceLevel,
     * must run again before any paint or update.
     */
    public static void disposeSprites() {
        if (Engine.currentScene != null) {
            Engine.currentScene.dispose();
        }
        Engine.releaseSprite(12, 0);
        Engine.releaseSprite(10, 0);
        bgSprite = null;
        groundSprite = null;
        backdropSprite = null;
        overlaySprite = null;
        hudSprite = null;
        cursorSprite = null;
        hudBar = null;
        pointerSprite = null;
        menuSprite = null;
        progressSprite = null;
        Engine.releaseSprite(14, 0);
        Engine.releaseSprite(14, 1);
        Engine.releaseSprite(14, 2);
        Engine.releaseSprite(14, 3);
        // overlay may already be null after an earlier call.
        if (overlay != null) {
            overlay.clear();
        }
        overlay = null;
        if (menuSlotA != -1) {
            Engine.releaseSprite(menuSlotA, menuSlotB);
            menuSlotA = -1;
            menuSlotB = -1;
        }
        if (slotQ != -1) {
            Engine.releaseSprite(slotQ, slotP);
            slotQ = -1;
            slotP = -1;
        }
        optionSprite = null;
    }

    /**
     * Frees every slot in all four pools and gives updateEntities 6000 calls to run.
     */
    public static void clearSlots(int secondsDelay) {
        for (int i = 0; i < 10; ++i) {
            sparkActive[i] = false;
        }
        for (int j = 0; j < 50; ++j) {
            enemyActive[j] = false;
        }
        for (int k = 0; k < 50; ++k) {
            dotActive[k] = false;
        }
        for (int idx = 0; idx < 80; ++idx) {
            ringActive[idx] = false;
        }
        entityCountdown = 6000;
    }

    /**
     * Counts one play step and turns the pointer, unless paused. Once maxFrames + 1 steps have
     * been counted, every later call sets timeUp and puts the pointer back to 270 degrees.
     */
    private static void advanceScroll() {
        if (frameCount > maxFrames) {
            timeUp = true;
            scrollPos = 46080 * 6;
        } else if (!paused) {
            ++frameCount;
            scrollPos += scrollStep;
        }
    }

    /**
     * One update of the falling pools while entityCountdown is nonzero: it frees entities below
     * the screen, spawns new ones, then moves every slot. Sparks spawn when the countdown is a
     * multiple of 20, enemies and the 80-slot pool on every call, and dots on every other call.
     */
    public static void updateEntities(int delta) {
        if (entityCountdown != 0) {
            int i;
            for (i = 0; i < 10; ++i) {
                // Freeing runs before spawning, so slots freed here can be reused in the same
                // call.
                if (!sparkActive[i] || sparkY[i] <= Engine.screenHeight) continue;
                sparkActive[i] = false;
            }
            for (i = 0; i < 50; ++i) {
                if (!enemyActive[i] || enemyY[i] <= Engine.screenHeight) continue;
                enemyActive[i] = false;
            }
            for (i = 0; i < 50; ++i) {
                if (!dotActive[i] || dotY[i] <= Engine.screenHeight) continue;
                dotActive[i] = false;
            }
            for (i = 0; i < 80; ++i) {
                if (!ringActive[i] || ringY[i] <= Engine.screenHeight) continue;
                ringActive[i] = false;
            }
            if (countActive(sparkActive, 10) < 10 && entityCountdown % 20 == 0) {
                int slot = findFreeSlot(sparkActive, 10);
                sparkActive[slot] = true;
                sparkX[slot] = Engine.randomRange(0, Engine.screenWidth);
                sparkY[slot] = -20;
                sparkSpeed[slot] = Engine.randomRange(4, 8);
            }
            spawnEnemy(enemyActive, 50, 1, enemyX, enemyY, enemyTimer, enemyKind, enemyDx, enemyDy, enemyPhase, 2);
            spawnEnemy(dotActive, 50, 2, dotX, dotY, dotTimer, dotKind, dotDx, dotDy, dotPhase, 1);
            spawnEnemy(ringActive, 80, 1, ringX, ringY, ringTimer, ringKind, ringDx, ringDy, ringPhase, 0);
            // Sparks move whether live or not; a spawn resets y to -20.
            for (i = 0; i < 10; ++i) {
                sparkSprites[i].updateFrame(delta);
                sparkY[i] += sparkSpeed[i];
            }
            for (i = 0; i < 50; ++i) {
                updateSlot(enemyActive, enemyX, enemyY, enemyDx, enemyDy, enemyPhase, enemyTimer, enemyKind, i, 2);
                enemySprites[i].updateFrame(delta);
            }
            for (i = 0; i < 50; ++i) {
                updateSlot(dotActive, dotX, dotY, dotDx, dotDy, dotPhase, dotTimer, dotKind, i, 1);
            }
            for (i = 0; i < 80; ++i) {
                updateSlot(ringActive, ringX, ringY, ringDx, ringDy, ringPhase, ringTimer, ringKind, i, 0);
            }
            // The countdown stops at 0, which halts all four pools and paintSparks.
            if (entityCountdown > 0) {
                --entityCountdown;
            }
        }
    }

    /**
     * Loads the plane for difficulty 0, 1 or 2; startLevel uses the same pair for bgSprite.
     */
    private static void loadDifficultyPlane() {
        switch (Engine.difficulty) {
            case 0:
                Engine.loadSprite(7, 0);
                break;
            case 1:
                Engine.loadSprite(8, 0);
                break;
            case 2:
                Engine.loadSprite(9, 0);
        }
    }

    /**
     * Plays the sound for a level; levels with no case, such as 0, 3 and 7, pass sound id 0 to
     * Engine.playSound.
     */
    private static void playLevelMusic(int level) {
        int soundId = 0;
        switch (level) {
            case 1:
                soundId = 5;
                break;
            case 2:
                soundId = 9;
                break;
            case 4:
                soundId = 11;
                break;
            case 5:
                soundId = 14;
                break;
            case 6:
                soundId = 18;
                break;
            case 8:
                soundId = 13;
                break;
            case 9:
                soundId = 24;
                break;
            case 10:
                soundId = 25;
                break;
            case 11:
                soundId = 4;
                break;
            case 12:
                soundId = 12;
                break;
            case 13:
                soundId = 7;
                break;
            case 14:
                soundId = 17;
                break;
            case 15:
                soundId = 22;
                break;
            case 16:
                soundId = 21;
                break;
            case 17:
                soundId = 6;
                break;
            case 18:
                soundId = 10;
                break;
            case 19:
                soundId = 15;
                break;
            case 20:
                soundId = 20;
                break;
            case 21:
                soundId = 8;
                break;
            case 22:
                soundId = 19;
                break;
            case 23:
                soundId = 16;
                break;
            case 24:
                soundId = 23;
        }
        Engine.playSound(soundId, 100);
    }

    /**
     * Loads the world's title plane, records it in menuSlotA and menuSlotB for titleSprite and
     * disposeSprites, and sets stageTitle from levelLabels. World 14 picks both plane and title by
     * ChefLevelScreen.chapter. Worlds with no case, including 0, 3 and 7, fall back to plane 25.
     */
    private static void setStageText() {
        switch (world) {
            case 1:
                Engine.loadSprite(25, 0);
                menuSlotA = 25;
                menuSlotB = 0;
                break;
            case 2:
                Engine.loadSprite(21, 0);
                menuSlotA = 21;
                menuSlotB = 0;
                break;
            case 4:
                Engine.loadSprite(15, 0);
                menuSlotA = 15;
                menuSlotB = 0;
                break;
            case 5:
                Engine.loadSprite(18, 0);
                menuSlotA = 18;
                menuSlotB = 0;
                break;
            case 6:
                Engine.loadSprite(20, 0);
                menuSlotA = 20;
                menuSlotB = 0;
                break;
            case 8:
                Engine.loadSprite(22, 0);
                menuSlotA = 22;
                menuSlotB = 0;
                break;
            case 9:
                Engine.loadSprite(16, 0);
                menuSlotA = 16;
                menuSlotB = 0;
                break;
            case 10:
                Engine.loadSprite(19, 0);
                menuSlotA = 19;
                menuSlotB = 0;
                break;
            case 11:
                Engine.loadSprite(26, 0);
                menuSlotA = 26;
                menuSlotB = 0;
                break;
            case 12:
                Engine.loadSprite(17, 0);
                menuSlotA = 17;
                menuSlotB = 0;
                break;
            case 13:
                Engine.loadSprite(24, 0);
                menuSlotA = 24;
                menuSlotB = 0;
                break;
            case 14: {
                if (ChefLevelScreen.chapter == 0) {
                    Engine.loadSprite(28, 0);
                    menuSlotA = 28;
                    menuSlotB = 0;
                    break;
                }
                Engine.loadSprite(27, 0);
                menuSlotA = 27;
                menuSlotB = 0;
                break;
            }
            case 15:
                Engine.loadSprite(23, 0);
                menuSlotA = 23;
                menuSlotB = 0;
                break;
            case 16:
                Engine.loadSprite(29, 0);
                menuSlotA = 29;
                menuSlotB = 0;
                break;
            case 17:
                Engine.loadSprite(31, 0);
                menuSlotA = 31;
                menuSlotB = 0;
                break;
            case 18:
                Engine.loadSprite(32, 0);
                menuSlotA = 32;
                menuSlotB = 0;
                break;
            case 19:
                Engine.loadSprite(30, 0);
                menuSlotA = 30;
                menuSlotB = 0;
                break;
            case 20:
                Engine.loadSprite(33, 0);
                menuSlotA = 33;
                menuSlotB = 0;
                break;
            case 21:
                Engine.loadSprite(34, 0);
                menuSlotA = 34;
                menuSlotB = 0;
                break;
            default: {
                Engine.loadSprite(25, 0);
                menuSlotA = 25;
                menuSlotB = 0;
            }
        }
        stageTitle = Engine.getString(world == 14 ? (ChefLevelScreen.chapter == 0 ? 570360286 : 570360287) : levelLabels[world]);
    }

    /**
     * Ends the digit stages once subStep reaches 20 and picks the background from the score. At 90
     * and up it uses the scrolling bands (phase 2) and moves the banner animation up by 3. Below
     * 60 it uses the prepared panel (phase 1) and moves the banner up by 2. Otherwise it uses the
     * flat panel (phase 0) with the banner unchanged. Then tick starts filling icons.
     */
    private static void checkStart(int n) {
        ++subStep;
        if (subStep >= 20) {
            if (score >= 90) {
                bannerSprite.setAnimation(bannerSprite.animId + 3, 0, false);
                phase = 2;
                scrollTop = 10;
                scrollX = 10;
                // The second band starts one bandHeight below the first, so the two stack with no
                // gap.
                scrollY = 10 + Engine.screenHeight - 20 + quarterHeight - 6;
                bandHeight = Engine.screenHeight - 20 + quarterHeight - 6;
            } else if (score < 60) {
                phase = 1;
                bannerSprite.setAnimation(bannerSprite.animId + 2, 0, false);
                Engine.preparePanel(10, 10, Engine.screenWidth - 20, Engine.screenHeight - 20, 185, 188, 114, 151, 151, 151, 10);
            } else {
                phase = 0;
            }
            // Phase 1 gets its panel from preparePanel instead of the overlay rectangle.
            if (phase != 1) {
                overlay.addRect(73, 82, 80, 80, 5, 0, 0, false);
            }
            stage = 4;
        }
    }

    /**
     * Instance methods a concrete subclass supplies; every field here is static and shared by all
     * instances.
     */
    public abstract int update(int value);

    public abstract void dispose();

    public abstract void keyPressed(int keys);

    public abstract void draw(Graphics g);

    public abstract boolean setUp();
}
