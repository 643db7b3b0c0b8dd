/*
 * Runs a scene where three columns of stacked segment sprites each move through their own integer
 * state machine, kept in one waitress row per column, while an aiming sequence picks an eligible
 * column and fires up to four shots down it. setUp must run first: it builds the sprites, resets
 * every column and measures the segment bounds that update and draw both read. update advances the
 * columns, debris particles, bullets and aiming each tick, and when time is up it scores the round
 * through computeScore. draw paints the columns, blink markers, bullets and aim cursor from that
 * same state. The static counters headStart, _clear and giveItem collect events during play and
 * feed computeScore.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene with three stacked sprite columns, each driven by its own state machine,
 * plus an aiming sequence that fires at a randomly chosen column.
 */
public final class GameScene extends GameScene5 {
    // Waitress slot indices (slot 0 holds the x position)
    private static int SLOT_Y = 1;
    private static int SLOT_DIR = 2;
    private static int SLOT_STATE = 3;
    private static int SLOT_TIMER = 5;
    private static int SLOT_TYPE = 7;
    private static int SLOT_PHASE = 8;
    private static int SLOT_PAUSE = 9;
    /**
     * Set to 1 when the aiming sequence picks this column and back to 0 only by resetColumn.
     */
    private static int SLOT_IN_USE = 10;
    private static int SLOT_FIRE_ANIM = 11;
    private static int SLOT_EAT_ANIM = 12;
    /**
     * Set to 12 when a column enters its eating stage. draw decrements it once per paint call, not
     * per update, so the marker blinks at the paint rate.
     */
    private static int SLOT_FADE_TIMER = 13;
    /**
     * -1 after a reset. Becomes 1 once all four shots of an aiming sequence have been fired at
     * this column, and is read when the column's fade ends.
     */
    private static int SLOT_SUCCESS = 14;
    private static int SLOT_COUNT = 15;
    // Timing constants
    private static int BAG_FIRE_TIME = 60;
    /**
     * Bounds passed to Engine.randomRange for the random idle wait before a column opens its fire
     * window.
     */
    private static int FIRE_PAUSE_MIN = 30;
    private static int FIRE_PAUSE_MAX = 70;
    /**
     * Ticks between eating steps. The timer is reloaded to 4 and the step runs once it drops below
     * 0, so each step takes 5 ticks. A column that starts at stage 0 goes through five steps
     * (0→2→3→4→5→march), which takes 25 ticks.
     */
    private static int EAT_TIME = 4;
    /**
     * Pixels per tick for rising, marching down and fading up.
     */
    private static int MOVE_SPEED = 15;
    /**
     * Cooldown before each target search. The check is < 0, so 60 gives a 61-tick wait.
     */
    private static int IDLE_PHASE_TIME = 60;
    /**
     * Amount added to aimAngle each tick while the first shot is awaited. Its sign is picked at
     * random.
     */
    private static int AIM_TRAVEL = 10;
    /**
     * Both the number of bullet sprites and the number of shots fired in one aiming sequence.
     */
    private static int MAX_SHOTS = 4;
    private static int BULLET_ANIM = 32;
    // Directions
    private static int DIR_RIGHT = 0;
    private static int DIR_LEFT = 1;
    // States
    private static final int ST_IDLE = 3;
    private static final int ST_FIRE = 4;
    private static final int ST_EAT = 5;
    private static final int ST_FADE = 6;
    private static final int ST_MARCH = 1;
    private static int ROWS = 3;
    // Definitions
    private static int DEF_WAITRESS = 46;
    // Counters and sprite metrics
    private static int headStart;
    /**
     * Static, like headStart, so these outlive any one instance. setUp zeroes the counters at the
     * start of each round. headStart grows twice for each column that goes through eating: once
     * when the fire window times out and once when eating ends.
     */
    private static int _clear;
    private static int giveItem;
    private static int level;
    private static int respawnCount;
    /**
     * The segment metrics are measured once in setUp on one segment and then shared by every
     * column.
     */
    private static int segmentHeight;
    private static int segmentWidth;
    private static int segmentTop;
    private static int shotsFired;
    /**
     * 0 while counting down to the next target search, 1 while aiming at targetColumn.
     */
    private int laserPhase;
    /**
     * Sub-step of aiming: 0 prepares a shot, 1 waits to fire, 2 plays the shot animation.
     */
    private int laserAnimFrame;
    private int laserCooldown;
    private int eligibleCount;
    private int targetColumn;
    /**
     * Number of shots already fired in the current sequence. While it is 0 the shot waits for key
     * 16, and later shots fire without a key.
     */
    private int laserSlotIndex;
    private SpriteLayer background;
    private int muzzleHeight;
    private int sceneTimer;
    private SpritePool cfgState;
    private SpriteLayer select;
    private SpriteLayer afterBurn;
    private SpriteLayer gfxManager;
    /**
     * One int record per column, indexed by the SLOT_* constants.
     */
    private int[][] waitress;
    /**
     * Animation id for each of the six segments of a column. -1 means no animation, and the last
     * segment always gets 11 or 12.
     */
    private int[][] order;
    private SpriteLayer[][] tomato;
    private SpriteLayer[] muzzle;
    private int aimX;
    private int aimY;
    private int aimAngle;
    private int aimSpin;
    /**
     * Sized to the column count so that every column can be eligible at once.
     */
    private int[] eligibleRows;
    /**
     * Ticks left to press fire for the first shot before the sequence is dropped.
     */
    private int laserInterval;
    private int laserStep;
    /**
     * aimY used for the first shot only. Later shots take their y from the target column.
     */
    private int laserY;
    private SpriteLayer[] laserBeam;
    private boolean[] laserActive;

    /**
     * Only allocates arrays. The sprites are created in setUp and resetColumn, so setUp must run
     * before update or draw.
     */
    public GameScene() {
        waitress = new int[ROWS][SLOT_COUNT];
        order = new int[ROWS][6];
        tomato = new SpriteLayer[ROWS][6];
        muzzle = new SpriteLayer[ROWS];
        aimX = 100;
        aimY = 150;
        aimAngle = 0;
        aimSpin = 10;
        eligibleRows = new int[waitress.length];
        laserInterval = 40;
        laserStep = 30;
        laserY = 168;
        laserBeam = new SpriteLayer[MAX_SHOTS];
        laserActive = new boolean[MAX_SHOTS];
    }

    // Switches the plane of every segment of a column except the last one.
    private void setSegmentFrames(int rowIndex, int frame) {
        // The last segment is skipped by testing against order's length, which matches tomato's
        // (both are 6), so the last segment keeps the plane it was given in resetColumn.
        for (int rowType = 0; rowType < tomato[rowIndex].length; rowType++) {
            if (tomato[rowIndex] != null && rowType != order[rowIndex].length - 1) {
                tomato[rowIndex][rowType].setPlane(DEF_WAITRESS, frame);
            }
        }
    }
    
    /**
     * Starts at 100, takes off 20 per headStart and a per-column penalty for each clear short of
     * level (10, 15 or 20 by difficulty), then adds 5 per giveItem. Example at delay 3 with level
     * 5, headStart 4, _clear 2 and giveItem 1: 100 − 80 − 45 + 5 = −20, which is then passed to
     * clamp100. An unmatched delay leaves 100 unchanged.
     */
    private int computeScore() {
        int bonus = 100;
        switch (getDelay()) {
            case 1:
                bonus -= headStart * 20;
                if (level > _clear) {
                    bonus -= (level - _clear) * 10;
                }
                bonus += giveItem * 5;
                break;
            case 2:
                bonus -= headStart * 20;
                if (level > _clear) {
                    bonus -= (level - _clear) * 10;
                }
                bonus += giveItem * 5;
                break;
            case 3:
                bonus -= headStart * 20;
                if (level > _clear) {
                    bonus -= (level - _clear) * 15;
                }
                bonus += giveItem * 5;
                break;
            case 4:
                bonus -= headStart * 20;
                if (level > _clear) {
                    bonus -= (level - _clear) * 15;
                }
                bonus += giveItem * 5;
                break;
            case 5:
                bonus -= headStart * 20;
                if (level > _clear) {
                    bonus -= (level - _clear) * 20;
                }
                bonus += giveItem * 5;
                break;
            default:
                break;
        }
        return clamp100(bonus);
    }
    
    private void fireBullet(int x, int y) {
        // Takes the first inactive slot. If all four are active, the shot is dropped without
        // notice.
        for (int i = 0; i < laserBeam.length; i++) {
            if (!laserActive[i]) {
                laserBeam[i].setOffset(x, y);
                laserActive[i] = true;
                laserBeam[i].setAnimation(BULLET_ANIM, 0, false);
                break;
            }
        }
    }

    private void resetColumn(int rowIndex) {
        rearmDebris(rowIndex);
        // Columns 0, 1 and 2 sit at x 70, 120 and 170.
        waitress[rowIndex][0] = rowIndex * 50 + 70; // Distribute rows
        waitress[rowIndex][SLOT_Y] = 158;
        waitress[rowIndex][SLOT_STATE] = ST_IDLE;
        waitress[rowIndex][SLOT_TIMER] = Engine.randomRange(FIRE_PAUSE_MIN, FIRE_PAUSE_MAX);
        waitress[rowIndex][SLOT_TYPE] = 0;
        waitress[rowIndex][SLOT_IN_USE] = 0;
        waitress[rowIndex][SLOT_FIRE_ANIM] = 0;
        waitress[rowIndex][SLOT_FADE_TIMER] = -1;
        waitress[rowIndex][SLOT_SUCCESS] = -1;
        // Even columns start facing right and odd ones facing left, so neighbouring columns face
        // opposite ways.
        if (rowIndex % 2 == 0) {
            waitress[rowIndex][SLOT_DIR] = DIR_RIGHT;
        } else {
            waitress[rowIndex][SLOT_DIR] = DIR_LEFT;
        }
        for (int rowType = 0; rowType < order[rowIndex].length; rowType++) {
            if (rowType != order[rowIndex].length - 1) {
                // Maps each non-last segment's TowerStackScreen.slots value to a right-facing
                // animation id. Unmapped values give -1, a segment with no animation.
                switch (TowerStackScreen.slots[rowType]) {
                    case 5:
                        order[rowIndex][rowType] = 1;
                        break;
                    case 9:
                        order[rowIndex][rowType] = 9;
                        break;
                    case 13:
                        order[rowIndex][rowType] = 5;
                        break;
                    case 17:
                        order[rowIndex][rowType] = 7;
                        break;
                    case 21:
                        order[rowIndex][rowType] = 3;
                        break;
                    default:
                        order[rowIndex][rowType] = -1;
                        break;
                }
            } else {
                order[rowIndex][rowType] = 11;
            }
            // Left-facing columns use the id one above. For example, slots value 13 gives 5, or 6
            // in a left-facing column. -1 is left alone so it still means none.
            if (waitress[rowIndex][SLOT_DIR] != DIR_RIGHT && order[rowIndex][rowType] != -1) {
                order[rowIndex][rowType] = order[rowIndex][rowType] + 1;
            }
        }
        // Segment sprites are created only once and reused on later resets, so a column rebuilds
        // only its plane and animation.
        for (int rowType = 0; rowType < tomato[rowIndex].length; rowType++) {
            if (tomato[rowIndex][rowType] == null) {
                tomato[rowIndex][rowType] = new SpriteLayer();
            }
            tomato[rowIndex][rowType].setPlane(DEF_WAITRESS, waitress[rowIndex][SLOT_FIRE_ANIM]);
            tomato[rowIndex][rowType].setAnimation(order[rowIndex][rowType], 0, false);
        }
    }
    
    /**
     * Random countdown in ticks until the column's next debris particle.
     */
    private void rearmDebris(int rowIndex) {
        waitress[rowIndex][SLOT_PAUSE] = Engine.randomRange(10, 20);
    }

    @Override
    public final int update(int animFrameIndex) {
        // Counts every update call, including those after time is up.
        sceneTimer++;
        updateStage(animFrameIndex);
        cfgState.tick(animFrameIndex);
        // While the scene runs this always returns 101. It leaves only through nextState() once the
        // result is dismissed.
        if (isFinished()) {
            // Once time is up the column loop below is skipped, so the counters stop changing and
            // both computeScore calls give the same score.
            if (isTimeUp()) {
                if (!isLaunched()) {
                    selectOption(rankFor(computeScore()));
                }
                // Key 16 is the fire key during play. setUp clears it, so a held press is not
                // taken as a dismissal.
                if ((isTimedOut() && Engine.isKeyPressed(16)) || isBonusReady()) {
                    return nextState(advanceLevel(computeScore(), true));
                }
                return 101;
            }
            background.updateFrame(animFrameIndex);
            // columnKey stays 0 until a firing column sets its own key within this pass.
            int columnKey = 0;
            for (int rowIndex = 0; rowIndex < waitress.length; rowIndex++) {
                // Only the turn, idle, fire, eat and fade states shed debris. Rising (0) and
                // marching (1) columns do not.
                if (waitress[rowIndex][SLOT_STATE] == 2 || waitress[rowIndex][SLOT_STATE] == ST_IDLE || waitress[rowIndex][SLOT_STATE] == ST_FIRE || waitress[rowIndex][SLOT_STATE] == ST_EAT || waitress[rowIndex][SLOT_STATE] == ST_FADE) {
                    waitress[rowIndex][SLOT_PAUSE]--;
                    if (waitress[rowIndex][SLOT_PAUSE] < 0) {
                        // The particle starts at the column's x, up to a third of a segment height
                        // above y 160, with a random sideways speed of −10 or 10 and a frame
                        // chosen by state.
                        int tempYError = Engine.randomRange(0, segmentHeight / 3);
                        int tempXVelocity = Engine.randomRange(0, 2) == 0 ? -10 : 10;
                        int tempFrame;
                        switch (waitress[rowIndex][SLOT_STATE]) {
                            case ST_IDLE:
                                tempFrame = 13;
                                break;
                            case ST_FIRE:
                                tempFrame = 17;
                                break;
                            case ST_EAT:
                                // Eating stage 0 uses frame 13, stages 2–3 use frame 17 and stages
                                // 4–5 use frame 21.
                                switch (waitress[rowIndex][SLOT_EAT_ANIM]) {
                                    case 0:
                                        tempFrame = 13;
                                        break;
                                    case 2:
                                    case 3:
                                        tempFrame = 17;
                                        break;
                                    case 4:
                                    case 5:
                                        tempFrame = 21;
                                        break;
                                    default:
                                        tempFrame = 1;
                                        break;
                                }
                                break;
                            default:
                                tempFrame = 13;
                                break;
                        }
                        Engine.spawnParticle(waitress[rowIndex][0], 160 - tempYError, 90, -5, tempXVelocity, tempFrame);
                        rearmDebris(rowIndex);
                    }
                }
                // Column cycle: rise (0) → idle → fire window. A key press in the window leads to
                // the turn (2) and back to idle, or to fade after the fourth press. A timeout
                // leads to eat and then march. After marching off screen the column is reset and
                // rises again.
                switch (waitress[rowIndex][SLOT_STATE]) {
                    case 0:
                        // Rising starts below the screen and stops at y 158, where the idle wait
                        // begins.
                        waitress[rowIndex][SLOT_Y] -= MOVE_SPEED;
                        if (waitress[rowIndex][SLOT_Y] < 158) {
                            waitress[rowIndex][SLOT_Y] = 158;
                            waitress[rowIndex][SLOT_TIMER] = Engine.randomRange(FIRE_PAUSE_MIN, FIRE_PAUSE_MAX);
                            waitress[rowIndex][SLOT_STATE] = ST_IDLE;
                        }
                        break;
                    case ST_MARCH:
                        waitress[rowIndex][SLOT_Y] += MOVE_SPEED;
                        // The column is counted as gone once its segment top passes the bottom of
                        // the screen.
                        if (waitress[rowIndex][SLOT_Y] + segmentTop > Engine.screenHeight) {
                            respawnCount++;
                            // resetColumn sets y and state to idle. The two lines after it must
                            // run afterwards, so the column restarts 10 pixels below the screen
                            // and rises back in.
                            resetColumn(rowIndex);
                            waitress[rowIndex][SLOT_Y] = Engine.screenHeight - segmentTop + 10;
                            waitress[rowIndex][SLOT_STATE] = 0;
                        }
                        break;
                    case 2:
                        // Segments are stepped from last to first. The turn is judged finished on
                        // the last segment's animation alone.
                        for (int rowType = tomato[rowIndex].length - 1; rowType >= 0; rowType--) {
                            tomato[rowIndex][rowType].updateFrame(animFrameIndex);
                        }
                        if (tomato[rowIndex][tomato[rowIndex].length - 1].isFinished()) {
                            waitress[rowIndex][SLOT_STATE] = ST_IDLE;
                            waitress[rowIndex][SLOT_TIMER] = Engine.randomRange(FIRE_PAUSE_MIN, FIRE_PAUSE_MAX);
                            for (int rowType = 0; rowType < tomato[rowIndex].length; rowType++) {
                                // Each segment switches to its facing-pair id for the new
                                // direction: +1 when turning from right to left and −1 the other
                                // way, which keeps the pairing set up in resetColumn. Segments
                                // with no animation are skipped.
                                if (tomato[rowIndex][rowType].animId != -1) {
                                    if (waitress[rowIndex][SLOT_DIR] == DIR_RIGHT) {
                                        tomato[rowIndex][rowType].setAnimation(tomato[rowIndex][rowType].animId + 1, 0, false);
                                    } else {
                                        tomato[rowIndex][rowType].setAnimation(tomato[rowIndex][rowType].animId - 1, 0, false);
                                    }
                                }
                            }
                            if (waitress[rowIndex][SLOT_DIR] == DIR_RIGHT) {
                                waitress[rowIndex][SLOT_DIR] = DIR_LEFT;
                            } else {
                                waitress[rowIndex][SLOT_DIR] = DIR_RIGHT;
                            }
                            // Segment plane follows the column's type
                            switch (waitress[rowIndex][SLOT_TYPE]) {
                                case 1:
                                    setSegmentFrames(rowIndex, 2);
                                    break;
                                case 3:
                                    setSegmentFrames(rowIndex, 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case ST_IDLE:
                        // When the random idle wait runs out, the fire window opens for
                        // BAG_FIRE_TIME ticks.
                        waitress[rowIndex][SLOT_TIMER]--;
                        if (waitress[rowIndex][SLOT_TIMER] < 0) {
                            waitress[rowIndex][SLOT_TIMER] = BAG_FIRE_TIME;
                            waitress[rowIndex][SLOT_STATE] = ST_FIRE;
                        }
                        break;
                    case ST_FIRE:
                        waitress[rowIndex][SLOT_TIMER]--;
                        muzzle[rowIndex].updateFrame(animFrameIndex);
                        // If the fire window runs out without a press, the column starts eating.
                        if (waitress[rowIndex][SLOT_TIMER] < 0) {
                            waitress[rowIndex][SLOT_STATE] = ST_EAT;
                            waitress[rowIndex][SLOT_PHASE] = 1;
                            waitress[rowIndex][SLOT_TIMER] = EAT_TIME;
                            waitress[rowIndex][SLOT_FADE_TIMER] = 12;
                            // Starting stage depends on the column's type
                            int tomatoPlane;
                            // Higher types skip early stages. For example, type 1 starts at stage
                            // 2 and so takes four 5-tick steps before marching, while type 3 takes
                            // three.
                            switch (waitress[rowIndex][SLOT_TYPE]) {
                                case 0:
                                    tomatoPlane = 0;
                                    break;
                                case 1:
                                case 2:
                                    tomatoPlane = 2;
                                    break;
                                case 3:
                                    tomatoPlane = 3;
                                    break;
                                default:
                                    tomatoPlane = 0;
                                    break;
                            }
                            waitress[rowIndex][SLOT_EAT_ANIM] = tomatoPlane;
                            headStart++;
                        } else {
                            // Each column reacts to its own key
                            switch (rowIndex) {
                                case 0:
                                    columnKey = 8192;
                                    break;
                                case 1:
                                    columnKey = 4096;
                                    break;
                                case 2:
                                    columnKey = 2048;
                                    break;
                                default:
                                    break;
                            }
                            // resetKey consumes the press so that one press advances the type only
                            // once. Types count up from 0, and the fourth press makes the type 4,
                            // which sends the column into fade instead of a turn.
                            if (Engine.isKeyPressed(columnKey)) {
                                Engine.resetKey(columnKey);
                                waitress[rowIndex][SLOT_TIMER] = Engine.randomRange(FIRE_PAUSE_MIN, FIRE_PAUSE_MAX);
                                waitress[rowIndex][SLOT_TYPE]++;
                                if (waitress[rowIndex][SLOT_TYPE] > 3) {
                                    waitress[rowIndex][SLOT_STATE] = ST_FADE;
                                    waitress[rowIndex][SLOT_PHASE] = 0;
                                    waitress[rowIndex][SLOT_TIMER] = 10;
                                } else {
                                    waitress[rowIndex][SLOT_STATE] = 2;
                                }
                                muzzle[rowIndex].setFrame(0);
                            }
                        }
                        break;
                    case ST_EAT:
                        // Each step sets the segment plane to the new stage number. Stage 5 ends
                        // eating and sends the column marching down.
                        waitress[rowIndex][SLOT_TIMER]--;
                        if (waitress[rowIndex][SLOT_TIMER] < 0) {
                            boolean flag = true;
                            switch (waitress[rowIndex][SLOT_EAT_ANIM]) {
                                case 0:
                                    setSegmentFrames(rowIndex, 2);
                                    waitress[rowIndex][SLOT_EAT_ANIM] = 2;
                                    flag = true;
                                    break;
                                case 2:
                                    setSegmentFrames(rowIndex, 3);
                                    waitress[rowIndex][SLOT_EAT_ANIM] = 3;
                                    flag = true;
                                    break;
                                case 3:
                                    setSegmentFrames(rowIndex, 4);
                                    waitress[rowIndex][SLOT_EAT_ANIM] = 4;
                                    flag = true;
                                    break;
                                case 4:
                                    setSegmentFrames(rowIndex, 5);
                                    waitress[rowIndex][SLOT_EAT_ANIM] = 5;
                                    flag = true;
                                    break;
                                case 5:
                                    flag = false;
                                    break;
                            }
                            if (!flag) {
                                waitress[rowIndex][SLOT_STATE] = ST_MARCH;
                                headStart++;
                            } else {
                                waitress[rowIndex][SLOT_TIMER] = EAT_TIME;
                            }
                        }
                        break;
                    case ST_FADE:
                        // The fade starts from idle height 158, so it reaches the clamp at 130 on
                        // its second tick (158 → 143 → 128 → 130). After that addRect runs on each
                        // remaining fade tick.
                        waitress[rowIndex][SLOT_Y] -= MOVE_SPEED;
                        if (waitress[rowIndex][SLOT_Y] < 130) {
                            waitress[rowIndex][SLOT_Y] = 130;
                            cfgState.addRect(waitress[rowIndex][0] - segmentWidth / 2, segmentTop + 130, segmentWidth, segmentHeight - 50, 10, 5, 10, true);
                        }
                        waitress[rowIndex][SLOT_TIMER]--;
                        // Fade lasts 11 ticks. A cleared column counts toward _clear, which
                        // cancels the level shortfall in computeScore. It earns giveItem only if
                        // the laser sequence finished on it.
                        if (waitress[rowIndex][SLOT_TIMER] < 0) {
                            if (waitress[rowIndex][SLOT_SUCCESS] == 1) {
                                giveItem++;
                            }
                            _clear++;
                            waitress[rowIndex][SLOT_STATE] = ST_MARCH;
                        }
                        break;
                }
            }
            // Input, particles and bullets are advanced once per tick after all columns.
            updateInput(animFrameIndex);
            Engine.updateParticles(animFrameIndex);
            for (int bulletIndex = 0; bulletIndex < laserBeam.length; bulletIndex++) {
                if (laserActive[bulletIndex]) {
                    // The finished check runs before updateFrame, so a bullet is freed on the tick
                    // after its animation reports finished.
                    if (laserBeam[bulletIndex].isFinished()) {
                        laserActive[bulletIndex] = false;
                    }
                    laserBeam[bulletIndex].updateFrame(animFrameIndex);
                }
            }
            switch (laserPhase) {
                case 0:
                    laserCooldown--;
                    if (laserCooldown < 0) {
                        laserCooldown = IDLE_PHASE_TIME;
                        eligibleCount = 0;
                        for (int rowIndex = 0; rowIndex < waitress.length; rowIndex++) {
                            // Eligible columns are ones not yet targeted that are not eating,
                            // rising or marching. SLOT_IN_USE is cleared only by resetColumn,
                            // so each pass of a column is targeted at most once.
                            if (waitress[rowIndex][SLOT_IN_USE] == 0 && waitress[rowIndex][SLOT_STATE] != ST_EAT && waitress[rowIndex][SLOT_STATE] != 0 && waitress[rowIndex][SLOT_STATE] != ST_MARCH) {
                                eligibleRows[eligibleCount] = rowIndex;
                                eligibleCount++;
                            }
                        }
                        if (eligibleCount != 0) {
                            // Picks one eligible column at random. If none is eligible, the
                            // cooldown has already been reloaded, so the search simply waits
                            // again.
                            targetColumn = eligibleRows[Engine.randomRange(0, eligibleCount)];
                            waitress[targetColumn][SLOT_IN_USE] = 1;
                            laserPhase = 1;
                            laserAnimFrame = 0;
                            laserSlotIndex = 0;
                        }
                    }
                    break;
                case 1:
                    // The sequence is dropped if the target starts eating, rising, marching or
                    // turning. Its SLOT_IN_USE stays 1, so it cannot be picked again until it is
                    // reset.
                    if (waitress[targetColumn][SLOT_STATE] == ST_EAT || waitress[targetColumn][SLOT_STATE] == 0 || waitress[targetColumn][SLOT_STATE] == ST_MARCH || waitress[targetColumn][SLOT_STATE] == 2) {
                        laserCooldown = IDLE_PHASE_TIME;
                        laserPhase = 0;
                        break;
                    }
                    switch (laserAnimFrame) {
                        case 0:
                            laserAnimFrame = 1;
                            // The aim angle and spin are randomised at each shot setup.
                            aimAngle = Engine.randomRange(0, 360);
                            if (Engine.randomRange(0, 2) == 0) {
                                aimSpin = AIM_TRAVEL;
                            } else {
                                aimSpin = -AIM_TRAVEL;
                            }
                            laserInterval = 40;
                            aimX = waitress[targetColumn][0];
                            // Only the first shot takes the fixed laserY. Later shots keep the
                            // aimY that was set after the previous shot.
                            if (laserSlotIndex == 0) {
                                aimY = laserY;
                            }
                            gfxManager.setAnimation(25, 0, false);
                            break;
                        case 1:
                            // The first shot waits up to 41 ticks for key 16 while the after-burn
                            // sprite animates. If the window runs out, the aiming phase goes back
                            // to searching.
                            if (laserSlotIndex <= 0) {
                                afterBurn.updateFrame(animFrameIndex);
                                aimAngle += aimSpin;
                                laserInterval--;
                                if (laserInterval < 0) {
                                    laserCooldown = IDLE_PHASE_TIME;
                                    laserPhase = 0;
                                }
                            }
                            // Every shot after the first fires as soon as it is set up, with no
                            // key press needed.
                            if (laserSlotIndex > 0) {
                                gfxManager.setAnimation(25, 0, false);
                                fireBullet(aimX, aimY);
                                laserAnimFrame = 2;
                                shotsFired++;
                                Engine.resetKey(16);
                                break;
                            } else if (Engine.isKeyPressed(16)) {
                                gfxManager.setAnimation(25, 0, false);
                                fireBullet(aimX, aimY);
                                laserAnimFrame = 2;
                                shotsFired++;
                                Engine.resetKey(16);
                            }
                            break;
                        case 2:
                            gfxManager.updateFrame(animFrameIndex);
                            // shotY keeps the y of the shot just fired, so the label below uses it
                            // and not the updated aimY.
                            int shotY = aimY;
                            if (gfxManager.isFinished()) {
                                laserSlotIndex++;
                                if (laserSlotIndex < MAX_SHOTS) {
                                    // Each further shot steps 30 px down the target column: shot k
                                    // aims at column y + segmentTop + 30·k. For example, the third
                                    // shot (k = 2) aims 60 px below the first column-relative
                                    // point.
                                    aimY = waitress[targetColumn][SLOT_Y] + segmentTop + laserStep * laserSlotIndex;
                                } else {
                                    // After the fourth shot, aimY is moved far off screen.
                                    aimY = -1000;
                                }
                                gfxManager.setAnimation(25, 0, false);
                                if (laserSlotIndex < MAX_SHOTS) {
                                    laserAnimFrame = 0;
                                } else {
                                    // A completed sequence marks the column for giveItem when its
                                    // fade ends. laserCooldown still holds the 60 set when this
                                    // target was chosen, so the next search waits 61 ticks.
                                    laserSlotIndex = 0;
                                    laserPhase = 0;
                                    drawLabel(aimX, shotY, 2);
                                    waitress[targetColumn][SLOT_SUCCESS] = 1;
                                }
                            }
                            break;
                    }
                    break;
            }
        }
        return 101;
    }

    @Override
    public final void dispose() {
        // Releases planes 0–5 of the sprite definition, which covers every plane this scene sets.
        Engine.releaseSprite(DEF_WAITRESS, 0);
        Engine.releaseSprite(DEF_WAITRESS, 1);
        Engine.releaseSprite(DEF_WAITRESS, 2);
        Engine.releaseSprite(DEF_WAITRESS, 3);
        Engine.releaseSprite(DEF_WAITRESS, 4);
        Engine.releaseSprite(DEF_WAITRESS, 5);
        for (int i = 0; i < laserBeam.length; i++) {
            laserBeam[i] = null;
        }
        release();
        // The column records are nulled and not reallocated, so this instance cannot run setUp
        // again after dispose.
        for (int rowIndex = 0; rowIndex < waitress.length; rowIndex++) {
            waitress[rowIndex] = null;
        }
        for (int rowIndex = 0; rowIndex < order.length; rowIndex++) {
            order[rowIndex] = null;
        }
        for (int rowIndex = 0; rowIndex < tomato.length; rowIndex++) {
            for (int rowType = 0; rowType < tomato[rowIndex].length; rowType++) {
                tomato[rowIndex][rowType] = null;
            }
        }
        for (int rowIndex = 0; rowIndex < muzzle.length; rowIndex++) {
            muzzle[rowIndex] = null;
        }
        cfgState.clear();
    }

    @Override
    public final void keyPressed(int keys) {
        // Passes the raw key bitmask to Engine. update reads keys only through
        // Engine.isKeyPressed.
        Engine.handleKey(keys);
    }

    @Override
    public final void draw(Graphics g) {
        // Clears the screen to black before the background is painted.
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        background.paint(g);
        for (int rowIndex = 0; rowIndex < tomato.length; rowIndex++) {
            int currentY = 0;
            // The last segment is drawn at the column's (x, y). Each other segment k is placed at
            // y + 15 + segmentTop + 20·k, so segment 4 sits 80 px below segment 0.
            for (int rowType = tomato[rowIndex].length - 1; rowType >= 0; rowType--) {
                if (rowType == tomato[rowIndex].length - 1) {
                    tomato[rowIndex][rowType].setOffset(waitress[rowIndex][0], waitress[rowIndex][SLOT_Y]);
                    currentY = waitress[rowIndex][SLOT_Y] + 15 + segmentTop;
                } else {
                    tomato[rowIndex][rowType].setOffset(waitress[rowIndex][0], currentY + rowType * 20);
                }
                tomato[rowIndex][rowType].paint(g);
            }
            // The muzzle is drawn only during the fire window, twice its height below the column's
            // y.
            if (waitress[rowIndex][SLOT_STATE] == ST_FIRE) {
                muzzle[rowIndex].setOffset(waitress[rowIndex][0], waitress[rowIndex][SLOT_Y] + (muzzleHeight << 1));
                muzzle[rowIndex].paint(g);
            }
        }
        for (int rowIndex = 0; rowIndex < waitress.length; rowIndex++) {
            // Blinking marker while a column is in its eating stage
            if (waitress[rowIndex][SLOT_FADE_TIMER]-- > 0 && waitress[rowIndex][SLOT_FADE_TIMER] % 6 <= 3 && waitress[rowIndex][SLOT_STATE] == ST_EAT) {
                select.setOffset(waitress[rowIndex][0], segmentTop + 173 + segmentHeight / 2 - 20);
                select.paint(g);
                select.setOffset(waitress[rowIndex][0], segmentTop + 173 + segmentHeight / 2 - 60);
                select.paint(g);
            }
        }
        Engine.drawEffects(g);
        // Bullets and the aim cursor are hidden once time is up.
        if (!isTimeUp()) {
            for (int bulletIndex = 0; bulletIndex < laserBeam.length; bulletIndex++) {
                if (laserActive[bulletIndex]) {
                    laserBeam[bulletIndex].paint(g);
                }
            }
            switch (laserPhase) {
                case 1:
                    // The cursor appears only after a shot has been set up, and the after-burn
                    // only while the first shot is awaited.
                    if (laserAnimFrame > 0) {
                        gfxManager.setOffset(aimX, aimY);
                        gfxManager.paint(g);
                        if (laserSlotIndex <= 0) {
                            afterBurn.setOffset(aimX, aimY);
                            afterBurn.paint(g);
                        }
                    }
                    break;
            }
        }
        // The pool, layer and stage are painted last, on top of everything else.
        cfgState.paint(g);
        paintLayer(g);
        paintStage(g);
    }

    @Override
    public final boolean setUp() {
        int i;
        headStart = 0;
        giveItem = 0;
        shotsFired = 0;
        sceneTimer = 0;
        startLevel(4);
        vibrate();
        giveItem = 0;
        headStart = 0;
        _clear = 0;
        BAG_FIRE_TIME = 90;
        // Delays 3 and 4 shorten the fire window to 90 / 3 << 1 = 60 ticks, since division binds
        // tighter than the shift. Delay 5 shortens it to 30. Other delays keep 90.
        switch (getDelay()) {
            case 1:
                // level is how many cleared columns are needed before computeScore stops
                // charging a shortfall.
                level = 4;
                break;
            case 2:
                level = 4;
                break;
            case 3:
                level = 5;
                BAG_FIRE_TIME = BAG_FIRE_TIME / 3 << 1;
                break;
            case 4:
                level = 5;
                BAG_FIRE_TIME = BAG_FIRE_TIME / 3 << 1;
                break;
            case 5:
                level = 5;
                BAG_FIRE_TIME /= 3;
                break;
            default:
                break;
        }
        background = new SpriteLayer();
        background.setPlane(DEF_WAITRESS, 0);
        background.setAnimation(0, 0, true);
        background.setOffset(0, 0);
        select = new SpriteLayer();
        select.setPlane(DEF_WAITRESS, 0);
        select.setAnimation(30, 0, false);
        cfgState = new SpritePool(DEF_WAITRESS, 0, 31, 4, 3);
        respawnCount = 0;
        // resetColumn creates the segment sprites, so it must run before the bounds are measured
        // below.
        for (int rowIndex = 0; rowIndex < waitress.length; rowIndex++) {
            resetColumn(rowIndex);
        }
        for (i = 0; i < muzzle.length; i++) {
            muzzle[i] = new SpriteLayer();
            muzzle[i].setPlane(DEF_WAITRESS, 4);
            muzzle[i].setAnimation(i + 27, 0, true);
            // computeBounds fills SpriteLayer.bounds, read as left, top, right and bottom, which
            // gives height as bottom − top + 1.
            muzzle[i].computeBounds();
            // Sprite.bounds is shared, so it is read right after each computeBounds. muzzleHeight
            // ends up as the last muzzle's height.
            muzzleHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        }
        // The metrics come from column 0's last segment, which faces right and has animation 11.
        // Every column uses them for debris, markers, the fade rect and shot y.
        tomato[0][tomato[0].length - 1].computeBounds();
        segmentWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        segmentHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        segmentTop = SpriteLayer.bounds[1];
        laserPhase = 0;
        // The first target search happens 61 ticks into play.
        laserCooldown = IDLE_PHASE_TIME;
        afterBurn = new SpriteLayer();
        afterBurn.setPlane(DEF_WAITRESS, 0);
        afterBurn.setAnimation(26, 0, true);
        gfxManager = new SpriteLayer();
        gfxManager.setPlane(DEF_WAITRESS, 0);
        // Bullet sprites get no animation here, because fireBullet sets one each time a bullet is
        // fired.
        for (i = 0; i < laserBeam.length; i++) {
            laserBeam[i] = new SpriteLayer();
            laserBeam[i].setPlane(DEF_WAITRESS, 0);
            laserActive[i] = false;
        }
        Engine.resetKey(16);
        new SpriteLayer();
        Engine.setGroundLevel(DEF_WAITRESS, 0, 130);
        return true;
    }
}
