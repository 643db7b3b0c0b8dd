/*
 * Runs a timed aim-and-catch round drawn with MIDP Graphics, in two phases. After setUp picks a
 * difficulty and a five-entry order, update first plays a drop of one sprite per order slot using
 * 10-bit fixed-point motion. Once the last sprite leaves, update switches to spawning targets
 * along three circular arcs, swinging a gun angle and extending or retracting its reach to hook
 * the first target in range. Caught targets are stacked above the gun and tick off matching order
 * slots. When five are caught or time runs out, score picks the rank and the next state. draw
 * follows the same phases through screenState and reorders the target rows every frame, which is
 * why catches are tracked by serial rather than by row index.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene3 extends GameScene5 {
    /**
     * Aim point in screen pixels, recomputed by draw from the gun position, aimAngle and
     * currentRange; update's hit test reads the value left by the previous draw, so the two calls
     * must keep alternating.
     */
    private int aimX;
    private int aimY;
    /**
     * Result of the current shot: 0 for nothing caught (a kind 9 touch included), 1 for a plain
     * target, 2 for an emitter carrier; fireState 2 uses it to choose the retract speed.
     */
    private int hitKind;
    /**
     * Nonzero after a carrier is stacked; it switches extension to rangeStepFast and lets the
     * persistent effect update and draw. A kind 9 touch or an overshoot past maxRange sets it back
     * to 0.
     */
    private int boostTimer;
    private int minKind;
    private int shootTick;
    /**
     * Drop sprites still to launch, set to the length of kindTable (five) in setUp.
     */
    private int shotsLeft;
    /**
     * draw's phase: 0 paints only the background for one frame, 1 the drop, 2 the shooting round
     * once dropDone is set.
     */
    private int screenState;
    private int hitCount;
    /**
     * Source of the serials stored in targets[i][17]; it is only ever incremented, by each spawn
     * and each draw, so live rows get distinct serials.
     */
    private int targetSerial;
    private int openSlots;
    private int slotWidth;
    private int fireCount;
    private int carrierHits;
    private int overflowCount;
    private int bonusCount;
    private int bonusChance;
    private int groundPause;
    private int startX;
    private int startY;
    private int spacingX;
    private int groundY;
    private int kindUpper;
    /**
     * Highest kind that can fly as itself; randomKind turns any larger draw into 9.
     */
    private int specialKind;
    /**
     * Index of the single persistent effect created by the first carrier catch, or -1 until then;
     * later carrier catches move it instead of creating another, and it only updates and draws
     * while lockActive holds.
     */
    private int activeEffectIndex;
    private boolean lockActive;
    private SpriteLayer hudSprite2;
    private long lastSpawnA;
    /**
     * Five animation ids, one per order slot, also used as bulletFrames; position i pairs with
     * slotLimits[i], 21 with kind 2, 19 with 3 and 20 with 4 in every table setUp builds.
     */
    private int[] kindTable;
    private boolean bonusEarned;
    private long lastSpawnB;
    /**
     * The order: kinds still wanted, one per slot. stackCaught overwrites a matched entry with -1,
     * so each slot is filled at most once.
     */
    private int[] slotLimits;
    private long lastSpawnC;
    /**
     * One row per drop sprite, in 1/1024 pixel: [0] x, [1] y, [2] active flag, [3] x acceleration,
     * [4] y acceleration, [5] x velocity, [6] y velocity, [9] rest countdown, [10] motion state 0
     * to 4.
     */
    private int[][] bulletTable;
    private int[] bulletFrames;
    private long nextSpawnA;
    private long nextSpawnB;
    private SpriteLayer aimSprite;
    private boolean dropDone;
    private long nextSpawnC;
    private SpriteLayer gunSprite;
    private SpriteLayer bulletSprite;
    /**
     * Fixed pool of ten emitters. acquireEffect hands out inactive ones by setting active, and
     * targets[i][15] keeps an emitter's layer and later uses it as an index into this array, which
     * relies on each emitter's layer equalling its position here.
     */
    private SpriteEmitter[] effects = new SpriteEmitter[10];

    // Three arc lanes: centre, diameter, step and start/end angle of each
    private int lane1X = Engine.screenWidth / 2;
    private int lane1Y = -80;
    private int lane1Size = Engine.screenWidth;
    private int lane1Step = 1;
    private int sideLaneDrop = 40;
    private int lane1StartAngle = 139;
    private int lane1EndAngle = 41;
    /**
     * Side lanes sit a quarter screen left and right of lane 1 and sideLaneDrop (40) pixels lower.
     */
    private int lane2X = lane1X - Engine.screenWidth / 4;
    private int lane2Y = lane1Y + sideLaneDrop;
    private int lane2Size = lane1Size;
    private int lane2Step = 1;
    private int lane2StartAngle = 120;
    private int lane2EndAngle = 16;
    private int lane3X = lane1X + Engine.screenWidth / 4;
    private int lane3Y = lane1Y + sideLaneDrop;
    private int lane3Size = lane1Size;
    private int lane3Step = 1;
    private int lane3StartAngle = 60;
    private int lane3EndAngle = 164;

    private int gunBaseX = 120;
    private int gunBaseY = 160;
    private int gunHeight = 120;
    private int angleOffset = -40;
    private int gunX = gunBaseX;
    /**
     * The gun pivot is fixed at (gunBaseX, gunBaseY + gunHeight / 2) = (120, 220), not taken from
     * the screen size.
     */
    private int gunY = gunBaseY + gunHeight / 2;
    /**
     * Resting reach. currentRange grows from it while firing, falls to the stack height after a
     * catch or back to it after a miss, and returns to it before the next shot.
     */
    private int aimRange = 150;
    private int currentRange = aimRange;
    /**
     * Passing this reach ends the shot as an overflow, which costs 5 points in score.
     */
    private int maxRange = Engine.screenHeight + 60;
    private int rangeStepSlow = 30;
    private int rangeStepFast = 40;
    /**
     * Retract speeds per frame in fireState 2, chosen by hitKind: carrier 30, plain catch 20,
     * nothing caught 10.
     */
    private int retractStepBonus = 30;
    private int retractStepHit = 20;
    private int retractStepMiss = 10;
    private int angleStep = 3;
    /**
     * Starts at 270, halfway between the swing limits 240 and 300.
     */
    private int aimAngle = 270;
    /**
     * Shot cycle: 0 swinging and waiting for key 16, 1 extending, 2 retracting, 3 re-extending to
     * aimRange.
     */
    private int fireState = 0;
    /**
     * With angleOffset -40 the swing is limited to 40 + 180 + 20 = 240 at the low end and 360 - 40
     * - 20 = 300 at the high end.
     */
    private int minAngleLimit = Math.abs(angleOffset) + 180 + 20;
    private int maxAngleLimit = 360 - Math.abs(angleOffset) - 20;
    /**
     * Serials of targets hooked during the current shot, -1 when empty. Only one slot fills per
     * shot, because the hit test stops at the first target in reach.
     */
    private int[] activeSlots = new int[4];
    /**
     * Pixel distance between the aim point and a target's position below which the target is
     * hooked.
     */
    private int hitRadius = 30;
    private int resetColumn = 5;
    private int slotUsageColumns = 6;
    private int[][] slotUsage;
    /**
     * Ten target rows: [0] in use, [1] kind, [2] signed angle step, [3] and [4] arc centre, [5]
     * arc diameter, [6] random value, [7] current angle, [8] phase (1 flying, 0 hooked to the aim
     * point, 2 stacked), [11] start and [12] end angle, [13] lane, [14] carries an emitter, [15]
     * that emitter's index, [16] draw-order key, [17] serial.
     */
    private int[][] targets;
    /**
     * Occupancy count per lane. A lane spawns only while its count is below 1, and freeLane lowers
     * the count when the lane's target leaves its arc or is hooked.
     */
    private int spawnA;
    private int spawnB;
    private int spawnC;
    /**
     * Bounds in milliseconds for the random wait between spawn checks on each lane.
     */
    private int minSpawnDelay;
    private int maxSpawnDelay;
    /**
     * Y of the lowest stacked target, 8 pixels above gunY (212 with the defaults); each later
     * catch sits another 8 pixels higher.
     */
    private final int stackBaseY;
    /**
     * x, y and shifted kind of each stacked target, painted by draw after the flying rows; the
     * five rows match the five catches that end the round.
     */
    private int[][] lockedTargets;
    private int lockCount;
    /**
     * Drop acceleration in 1/1024 pixel per frame squared, just under 2 pixels; the bounce speeds
     * are multiples of it.
     */
    private int bulletSpeed;
    /**
     * Frames between drop launches. shootTick counts down from this value and a launch happens
     * when it goes below zero, so with 4 one sprite launches every 5 updates.
     */
    private int dropDelay;

    /**
     * Only array shapes and tunables are set here. setUp does the per-round resets and must run
     * before update or draw, because both use sprites and tables that setUp creates.
     */
    public GameScene3() {
        this.slotUsage = new int[1][this.slotUsageColumns];
        this.targets = new int[10][18];
        this.spawnA = 0;
        this.spawnB = 0;
        this.spawnC = 0;
        this.minSpawnDelay = 300;
        this.maxSpawnDelay = 800;
        // Read in the constructor body after the field initialisers have run, so it sees gunY =
        // 220.
        this.stackBaseY = this.gunY - 8;
        this.lockedTargets = new int[5][3];
        this.lockCount = 0;
        this.bulletSpeed = 2046;
        this.dropDelay = 4;
    }

    /**
     * Returns the first emitter that is present and inactive, already marked active, or null when
     * all ten are in use.
     */
    private SpriteEmitter acquireEffect() {
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null
                    && !this.effects[i].active) {
                this.effects[i].active = true;
                return this.effects[i];
            }
        }
        return null;
    }

    /**
     * Selects the animation numbered like the kind for kinds 1 to 9 and paints it at (cx, cy); any
     * other kind keeps hudSprite2's last animation. Flying kinds are 2 up to specialKind, or 9,
     * and stacked kinds are those plus 4, at most 8, so every drawn kind hits a case.
     */
    private void drawTarget(final Graphics g, final int cx, final int cy, final int type) {
        switch (type) {
            case 1:
                this.hudSprite2.setAnimation(1, 0, false);
                break;
            case 2:
                this.hudSprite2.setAnimation(2, 0, false);
                break;
            case 3:
                this.hudSprite2.setAnimation(3, 0, false);
                break;
            case 4:
                this.hudSprite2.setAnimation(4, 0, false);
                break;
            case 5:
                this.hudSprite2.setAnimation(5, 0, false);
                break;
            case 6:
                this.hudSprite2.setAnimation(6, 0, false);
                break;
            case 7:
                this.hudSprite2.setAnimation(7, 0, false);
                break;
            case 8:
                this.hudSprite2.setAnimation(8, 0, false);
                break;
            case 9:
                this.hudSprite2.setAnimation(9, 0, false);
                break;
        }
        this.hudSprite2.setOffset(cx, cy);
        this.hudSprite2.paint(g);
    }

    /**
     * Draws a kind between minKind and kindUpper, turns anything above specialKind into 9, then
     * keeps a 9 only when a second roll is at most bonusChance and otherwise draws again. With
     * bonusChance 20, a 9 drawn with roll 57 is redrawn and one drawn with roll 20 is kept.
     */
    private int randomKind() {
        int k, roll;
        do {
            k = Engine.randomRange(this.minKind, this.kindUpper);
            if (k > this.specialKind) {
                k = 9;
            }
            roll = Engine.randomRange(0, 101);
        } while (k == 9 && roll > this.bonusChance);
        return k;
    }

    /**
     * Fills the first free row with a target of the given kind on lane side. Nothing happens once
     * five catches are made or when all ten rows are busy. A kind 4 starts with draw key 100, so
     * the sort pass in draw carries it toward the end of the table, where it paints over the
     * others.
     */
    private void spawnTarget(final int type, final int side, final int moveMode) {
        if (this.hitCount >= 5) {
            return;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i][0] == 0) {
                this.targets[i][0] = 1;
                this.targets[i][8] = 1;
                this.targets[i][1] = type;
                this.targets[i][6] = Engine.randomRange(0, 33554432);
                this.targets[i][17] = this.targetSerial++;
                if (type == 4) {
                    this.targets[i][16] = 100;
                } else {
                    this.targets[i][16] = 0;
                }
                // Kind 9 never carries an emitter, so touching a kind 9 can never also count as a
                // carrier hit.
                boolean hasEffect = Engine.randomRange(0, 10) <= 3;
                if (type == 9) {
                    hasEffect = false;
                }
                // Each lane copies its arc centre, diameter and angle range. The step sign points
                // from the start angle to the end angle, so lane 1 (139 to 41) steps -1 and lane 3
                // (60 to 164) steps +1 at the slowest setting.
                switch (side) {
                    case 1:
                        this.targets[i][3] = this.lane1X;
                        this.targets[i][4] = this.lane1Y;
                        this.targets[i][5] = this.lane1Size;
                        this.targets[i][7] = this.lane1StartAngle;
                        this.targets[i][11] = this.lane1StartAngle;
                        this.targets[i][12] = this.lane1EndAngle;
                        this.targets[i][13] = 1;
                        if (this.lane1StartAngle > this.lane1EndAngle) {
                            this.targets[i][2] = -this.lane1Step;
                        } else {
                            this.targets[i][2] = this.lane1Step;
                        }
                        break;
                    case 2:
                        this.targets[i][3] = this.lane2X;
                        this.targets[i][4] = this.lane2Y;
                        this.targets[i][5] = this.lane2Size;
                        this.targets[i][7] = this.lane2StartAngle;
                        this.targets[i][11] = this.lane2StartAngle;
                        this.targets[i][12] = this.lane2EndAngle;
                        this.targets[i][13] = 2;
                        if (this.lane2StartAngle > this.lane2EndAngle) {
                            this.targets[i][2] = -this.lane2Step;
                        } else {
                            this.targets[i][2] = this.lane2Step;
                        }
                        break;
                    case 3:
                        this.targets[i][3] = this.lane3X;
                        this.targets[i][4] = this.lane3Y;
                        this.targets[i][5] = this.lane3Size;
                        this.targets[i][7] = this.lane3StartAngle;
                        this.targets[i][11] = this.lane3StartAngle;
                        this.targets[i][12] = this.lane3EndAngle;
                        this.targets[i][13] = 3;
                        if (this.lane3StartAngle > this.lane3EndAngle) {
                            this.targets[i][2] = -this.lane3Step;
                        } else {
                            this.targets[i][2] = this.lane3Step;
                        }
                        break;
                }
                // Carriers get an emitter ring at the arc centre, which draw moves onto the target
                // each frame, and twice the lane's angle step: a lane 1 carrier at step 1 moves 2
                // per frame.
                if (hasEffect) {
                    this.targets[i][14] = 1;
                    final SpriteEmitter e = acquireEffect();
                    e.spawnInRing(this.targets[i][3], this.targets[i][4],
                            6, 10, 20, 0, 360, 10, 10, false);
                    this.targets[i][15] = e.layer;
                    this.targets[i][2] <<= 1;
                } else {
                    this.targets[i][14] = 0;
                }
                return;
            }
        }
    }

    /**
     * Start at 100, -20 unless five catches, +10 with every order slot filled or else -15 per open
     * slot, -5 per overflow, -20 per kind 9 hit, plus carrierHits. Four catches, one open slot, two
     * overflows, one kind 9 and carrierHits 3 give 100 - 20 - 15 - 10 - 20 + 3 = 38 before clamping.
     */
    private int score() {
        int score = 100;
        if (5 != this.hitCount) {
            score -= 20;
        }
        if (this.openSlots <= 0) {
            score += 10;
        } else {
            score -= this.openSlots * 15;
        }
        score -= this.overflowCount * 5;
        score -= this.bonusCount * 20;
        score += this.carrierHits;
        return GameScene5.clamp100(score);
    }

    /**
     * Paints animation 10 at the origin, after the drop sprites in phase 1 and after the stacked
     * targets in phase 2.
     */
    private void paintPointer(final Graphics g) {
        this.hudSprite2.setAnimation(10, 0, false);
        this.hudSprite2.setOffset(0, 0);
        this.hudSprite2.paint(g);
    }

    /**
     * Empties every hook slot. It runs after each stackCaught, so a later shot never stacks the
     * same serial again.
     */
    private void clearCaughtSlots() {
        for (int i = 0; i < this.activeSlots.length; i++) {
            this.activeSlots[i] = -1;
        }
    }

    /**
     * Moves each hooked target onto the stack above the gun. It finds the row by serial, ticks off
     * the first open order slot of its kind, freezes the row as stacked with kind + 4, and records
     * it in lockedTargets for drawing. A carrier also switches off its own emitter, starts or
     * moves the persistent effect and sets boostTimer. The fifth catch spawns a ring effect and
     * returns at once.
     */
    private void stackCaught() {
        int pickIdx = 0;
        for (int s = 0; s < this.activeSlots.length; s++) {
            if (this.activeSlots[s] == -1) {
                continue;
            }
            for (int i = 0; i < this.targets.length; i++) {
                if (this.targets[i][17] == this.activeSlots[s]) {
                    pickIdx = i;
                    break;
                }
            }
            final int aimType = this.targets[pickIdx][1];
            // Consume the first still open order slot of this type
            for (int li = 0; li < this.slotLimits.length; li++) {
                if (this.slotLimits[li] == aimType) {
                    this.openSlots--;
                    this.slotLimits[li] = -1;
                    break;
                }
            }
            this.targets[pickIdx][3] = this.gunX;
            // The target rises 8 pixels per earlier catch: with hitCount 2 it sits at 212 - 16 =
            // 196.
            this.targets[pickIdx][4] = this.stackBaseY - (this.hitCount << 3);
            // Diameter and step 0 freeze the row, and phase 2 removes it from the hit test and
            // from draw's arc pass; it is painted from lockedTargets instead.
            this.targets[pickIdx][5] = 0;
            this.targets[pickIdx][2] = 0;
            // Kind + 4 selects the stacked animation; the order-slot match above has already used
            // the unshifted kind.
            this.targets[pickIdx][1] += 4;
            this.targets[pickIdx][7] = 0;
            this.targets[pickIdx][8] = 2;
            this.lockedTargets[this.lockCount][0] = this.gunX;
            this.lockedTargets[this.lockCount][1] = this.stackBaseY - (this.hitCount << 3);
            this.lockedTargets[this.lockCount][2] = this.targets[pickIdx][1];
            this.lockCount++;
            this.hitCount++;
            this.targets[pickIdx][16] += this.hitCount;
            if (this.targets[pickIdx][14] == 1) {
                this.effects[this.targets[pickIdx][15]].active = false;
                this.targets[pickIdx][14] = 0;

                // The first carrier catch creates the persistent effect in an 80 by 30 area around
                // the aim point; later carrier catches only move it there.
                if (this.activeEffectIndex == -1) {
                    this.activeEffectIndex = acquireEffect().layer;
                    this.effects[this.activeEffectIndex].spawnInRect(
                            this.aimX - 40, this.aimY - 20, 80, 30,
                            10, 10, 40, false);
                } else {
                    this.effects[this.activeEffectIndex].setOrigin(this.aimX - 40, this.aimY - 20);
                }
                // From here on, shots extend at rangeStepFast until a kind 9 touch or an overshoot
                // clears this.
                this.boostTimer = 1;
            }

            // Five catches finish the round: spawnTarget stops adding targets, and update stops
            // taking input.
            if (this.hitCount >= 5) {
                final SpriteEmitter en = acquireEffect();
                en.spawnInRing(this.aimX, this.aimY + 80,
                        10, 100, 110, 240, 300, 0, 0, false);
                return;
            }
        }
    }

    /**
     * Lowers the occupancy count of the lane a target came from, so update can spawn there again
     * at that lane's next timer check.
     */
    private void freeLane(final int side) {
        switch (side) {
            case 1:
                this.spawnA--;
                break;
            case 2:
                this.spawnB--;
                break;
            case 3:
                this.spawnC--;
                break;
        }
    }

    /**
     * The bullet drop runs until dropDone is set, then the shooting round.
     */
    @Override
    public final int update(final int frame) {

        // Everything below runs only once isFinished() reports true; until then, only the stage is
        // advanced and 101 is returned.
        updateStage(frame);
        if (isFinished()) {
            if (!this.dropDone) {
                // Launches the next drop sprite into the first inactive row at startX + spacingX *
                // i, so row i falls above order-slot column i, 40 + i * slotWidth pixels from the
                // left.
                if (this.shotsLeft > 0) {
                    this.shootTick--;
                    if (this.shootTick < 0) {
                        this.shootTick = this.dropDelay;
                        this.shotsLeft--;
                        for (int i = 0; i < this.bulletTable.length; i++) {
                            if (this.bulletTable[i][2] == 0) {
                                this.bulletTable[i][2] = 1;
                                this.bulletTable[i][10] = 0;
                                this.bulletTable[i][0] = this.startX
                                        + this.spacingX * i;
                                this.bulletTable[i][1] = this.startY;
                                this.bulletTable[i][3] = 0;
                                this.bulletTable[i][4] = this.bulletSpeed;
                                break;
                            }
                        }
                    }
                }
                // Position moves by the current velocity first, and then velocity takes the
                // acceleration, all in 1/1024 pixel.
                for (int i = 0; i < this.bulletTable.length; i++) {
                    if (this.bulletTable[i][2] != 0) {
                        this.bulletTable[i][0] += this.bulletTable[i][5];
                        this.bulletTable[i][1] += this.bulletTable[i][6];
                        this.bulletTable[i][5] += this.bulletTable[i][3];
                        this.bulletTable[i][6] += this.bulletTable[i][4];
                        // Motion states: 0 falling, 1 after the first bounce, 2 resting on the
                        // ground, 3 a small hop, 4 rising off the top.
                        switch (this.bulletTable[i][10]) {
                            case 0:
                                if (this.bulletTable[i][1] > this.groundY) {
                                    this.bulletTable[i][1] = this.groundY;
                                    // Bounces upward at twice bulletSpeed while gravity keeps
                                    // pulling down.
                                    this.bulletTable[i][6] = (-this.bulletSpeed) << 1;
                                    this.bulletTable[i][10] = 1;
                                }
                                break;
                            case 1:
                                if (this.bulletTable[i][1] > this.groundY) {
                                    this.bulletTable[i][1] = this.groundY;
                                    // Velocity and acceleration both end at 0 here, so the sprite
                                    // rests on the ground until the countdown runs out.
                                    this.bulletTable[i][6] = -this.bulletSpeed;
                                    this.bulletTable[i][9] = this.groundPause;
                                    this.bulletTable[i][10] = 2;
                                    this.bulletTable[i][6] = 0;
                                    this.bulletTable[i][4] = 0;

                                }
                                break;
                            case 2:
                                this.bulletTable[i][9]--;
                                if (this.bulletTable[i][9] < 0) {
                                    // The countdown goes below zero after 31 updates with
                                    // groundPause 30; the sprite then hops up at bulletSpeed with
                                    // gravity back on.
                                    this.bulletTable[i][6] = -this.bulletSpeed;
                                    this.bulletTable[i][4] = this.bulletSpeed;
                                    this.bulletTable[i][10] = 3;
                                }
                                break;
                            case 3:
                                // On coming back below groundY, the acceleration turns upward at
                                // twice bulletSpeed and the velocity is zeroed, so the sprite
                                // flies off the top.
                                if (this.bulletTable[i][1] > this.groundY) {
                                    this.bulletTable[i][6] = 0;
                                    this.bulletTable[i][4] = (-this.bulletSpeed) << 1;
                                    this.bulletTable[i][10] = 4;
                                }
                                break;
                            case 4:
                                // A sprite is retired once it rises above startY. Only retiring
                                // the last row ends the drop, which relies on that row launching
                                // last and leaving last.
                                if (this.bulletTable[i][1] < this.startY) {
                                    this.bulletTable[i][2] = 0;
                                    if (i == this.bulletTable.length - 1) {
                                        this.dropDone = true;
                                    }
                                }
                                break;
                        }
                    }
                }
                // Undoes the pause() from setUp once the drop is over.
                if (this.dropDone) {
                    resume();
                }
            } else {
                // Each lane runs its own timer. Once more than nextSpawn ms have passed since the
                // last check, the lane spawns if it is empty and draws a fresh wait, and the timer
                // restarts whether or not anything spawned.
                if (System.currentTimeMillis()
                        - this.lastSpawnA > this.nextSpawnA) {
                    if (this.spawnA < 1) {
                        final int k = randomKind();
                        this.nextSpawnA = Engine.randomRange(
                                this.minSpawnDelay,
                                this.maxSpawnDelay);
                        spawnTarget(k, 1, 255);
                        this.spawnA++;
                    }
                    this.lastSpawnA = System.currentTimeMillis();
                }
                if (System.currentTimeMillis()
                        - this.lastSpawnB > this.nextSpawnB) {
                    if (this.spawnB < 1) {
                        final int k = randomKind();
                        this.nextSpawnB = Engine.randomRange(
                                this.minSpawnDelay,
                                this.maxSpawnDelay);
                        spawnTarget(k, 2, 255);
                        this.spawnB++;
                    }
                    this.lastSpawnB = System.currentTimeMillis();
                }
                if (System.currentTimeMillis()
                        - this.lastSpawnC > this.nextSpawnC) {
                    if (this.spawnC < 1) {
                        final int k = randomKind();
                        this.nextSpawnC = Engine.randomRange(
                                this.minSpawnDelay,
                                this.maxSpawnDelay);
                        spawnTarget(k, 3, 255);
                        this.spawnC++;
                    }
                    this.lastSpawnC = System.currentTimeMillis();
                }
                // The persistent effect only animates and draws while boostTimer is nonzero; every
                // other active emitter always updates.
                if (this.boostTimer != 0 && this.activeEffectIndex != -1) {
                    this.lockActive = true;
                } else {
                    this.lockActive = false;
                }
                for (int i = 0; i < this.effects.length; i++) {
                    if (this.effects[i] == null) {
                        continue;
                    }
                    if (this.effects[i].active) {
                        if (this.activeEffectIndex != i
                                || this.lockActive) {
                            this.effects[i].update(frame);
                        }
                    }
                }

                // Flying targets advance one step along their arc and are freed once they pass the
                // end angle in the step's direction. A lane 1 target at step -1 spawns at 139 and
                // leaves when its angle reaches 40, 99 steps later.
                for (int i = 0; i < this.targets.length; i++) {
                    if (this.targets[i][8] == 1) {
                        if (this.targets[i][0] != 0) {
                            this.targets[i][7] += this.targets[i][2];
                            if (this.targets[i][2] > 0) {
                                if (this.targets[i][7] > this.targets[i][12]) {
                                    this.targets[i][0] = 0;
                                    freeLane(this.targets[i][13]);
                                    if (this.targets[i][14] == 1) {
                                        this.effects[this.targets[i][15]].active = false;
                                        this.targets[i][14] = 0;

                                    }
                                }
                            } else {
                                if (this.targets[i][7] < this.targets[i][12]) {
                                    this.targets[i][0] = 0;
                                    freeLane(this.targets[i][13]);
                                    if (this.targets[i][14] == 1) {
                                        this.effects[this.targets[i][15]].active = false;
                                        this.targets[i][14] = 0;
                                    }
                                }
                            }
                        }
                    }
                }

                this.aimSprite.updateFrame(frame);
                // The gun animates and takes input only before the fifth catch and before time
                // runs out.
                if (this.hitCount < 5 && !isTimeUp()) {
                    this.gunSprite.updateFrame(frame);
                    switch (this.fireState) {
                        case 0:
                            // resetKey clears the press once it starts a shot; the swing below
                            // still runs in the same frame.
                            if (Engine.isKeyDown(16)) {
                                this.fireCount++;
                                this.fireState = 1;
                                Engine.resetKey(16);
                                this.gunSprite.setAnimation(12, 0, true);
                                this.bonusEarned = false;
                            }
                            // The limit is checked before the step is added, so the angle
                            // overshoots by one step before turning: 300 + 3 gives 303, and the
                            // next frame clamps to 300, flips the step and moves on to 297.
                            if (this.angleStep > 0) {
                                if (this.aimAngle > this.maxAngleLimit) {
                                    this.aimAngle = this.maxAngleLimit;
                                    this.angleStep = -this.angleStep;
                                }
                            } else {
                                if (this.angleStep < 0) {
                                    if (this.aimAngle < this.minAngleLimit) {
                                        this.aimAngle = this.minAngleLimit;
                                        this.angleStep = -this.angleStep;
                                    }
                                }
                            }
                            this.aimAngle += this.angleStep;
                            break;
                        case 1:
                            // The hit test measures from the aim point computed in the last draw
                            // to each unstacked target, using the same arc formula draw uses.
                            this.hitKind = 0;
                            boolean hitSpecial = false;
                            for (int i = 0; i < this.targets.length; i++) {
                                if (this.targets[i][8] == 2) {
                                    continue;
                                }
                                if (this.targets[i][0] == 0) {
                                    continue;
                                }
                                // Cosine and sine times the diameter, halved and shifted right by
                                // 10 bits, give the offset from the arc centre, the same scaling
                                // used for the aim point.
                                final int cx = this.targets[i][3]
                                        + ((Engine.cos(this.targets[i][7])
                                        * this.targets[i][5]) / 2 >> 10);
                                final int cy = this.targets[i][4]
                                        + ((Engine.sin(this.targets[i][7])
                                        * this.targets[i][5]) / 2 >> 10);
                                final int mdx = this.aimX - cx;
                                final int mdy = this.aimY - cy;
                                final int dist = Engine.integerSqrt(
                                        mdx * mdx + mdy * mdy);
                                // An emitter carrier counts as hitKind 2 and adds to carrierHits.
                                // Kind 9 ends the shot without a catch: it stays in flight and
                                // boostTimer is cleared.
                                if (dist < this.hitRadius) {
                                    if (this.targets[i][14] == 1) {
                                        this.hitKind = 2;
                                        this.carrierHits++;
                                    } else {
                                        if (this.targets[i][1] == 9) {
                                            this.hitKind = 0;
                                            this.bonusCount++;
                                            this.bonusEarned = true;
                                            this.boostTimer = 0;
                                            hitSpecial = true;
                                            break;
                                        }
                                        this.hitKind = 1;
                                    }
                                    this.targets[i][8] = 0;
                                    freeLane(this.targets[i][13]);
                                    // Slots store the serial from [17], not the row index, because
                                    // draw reorders the rows with its sort pass. stackCaught
                                    // finds each row again by that serial.
                                    int hitId = this.targets[i][17];
                                    for (int a = 0; a < this.activeSlots.length; a++) {
                                        if (this.activeSlots[a] == -1) {
                                            this.activeSlots[a] = hitId;
                                            break;
                                        }
                                    }
                                    // Only the first target in reach is caught
                                    break;
                                }
                            }
                            // A catch or a kind 9 touch stops the extension in this frame;
                            // otherwise the reach grows by 40 with boost or by 30 without.
                            if (this.hitKind > 0 || hitSpecial) {
                                this.fireState = 2;// Stopping
                            } else {
                                if (this.boostTimer > 0) {
                                    this.currentRange += this.rangeStepFast;
                                } else {
                                    this.currentRange += this.rangeStepSlow;
                                }
                                // An overshoot counts against score and also ends the boost.
                                if (this.currentRange > this.maxRange) {
                                    this.overflowCount++;
                                    this.boostTimer = 0;
                                    this.currentRange = this.maxRange;
                                    this.fireState = 2;
                                }
                            }
                            break;
                        case 2:
                            // The retract speed depends on what was hooked, so a carrier comes
                            // back three times as fast as an empty shot.
                            switch (this.hitKind) {
                                case 0:
                                    this.currentRange -= this.retractStepMiss;
                                    break;
                                case 1:
                                    this.currentRange -= this.retractStepHit;
                                    break;
                                case 2:
                                    this.currentRange -= this.retractStepBonus;
                                    break;
                                default:
                                    break;
                            }
                            // After a catch, the reach retracts until it is at most the stack
                            // height hitCount * 8, which is 0 for the first catch and 24 for the
                            // fourth; the target is then stacked and the gun re-extends.
                            if (this.currentRange <= this.hitCount << 3) {
                                this.fireState = 3;
                                this.gunSprite.setAnimation(11, 0, true);
                                stackCaught();
                                clearCaughtSlots();
                            }
                            // An empty shot stops at aimRange 150 instead. stackCaught then
                            // finds every slot at -1 and stacks nothing.
                            if (this.hitKind == 0 && this.currentRange <= this.aimRange) {
                                this.currentRange = this.aimRange;
                                this.fireState = 3;
                                this.gunSprite.setAnimation(11, 0, true);
                                stackCaught();
                                clearCaughtSlots();
                            }
                            break;
                        case 3:
                            // Re-extends to aimRange and goes back to swinging. After a miss the
                            // reach is already 150, so one step overshoots and the clamp ends this
                            // state in the same frame.
                            if (this.boostTimer > 0) {
                                this.currentRange += this.rangeStepFast;
                            } else {
                                this.currentRange += this.rangeStepSlow;
                            }
                            if (this.currentRange > this.aimRange) {
                                this.currentRange = this.aimRange;
                                this.fireState = 0;
                            }
                            break;
                    }
                }
                // Once the round is over, the rank is selected from score while isLaunched() is
                // false. The next state is taken when isTimedOut() and the fire key both hold, or
                // when isBonusReady() holds, since && binds tighter than ||.
                if (this.hitCount >= 5 || isTimeUp()) {
                    if (!isLaunched()) {
                        selectOption(rankFor(score()));
                    }
                    return isTimedOut() && Engine.isKeyDown(16) || isBonusReady()
                            ? nextState(advanceLevel(score(), true))
                            : 101;
                }
            }
        }
        return 101;
    }

    /**
     * Releases plane 43, clears and drops every emitter and drops the sprite references, so setUp
     * must run again before the next update or draw.
     */
    @Override
    public final void dispose() {
        Engine.releaseSprite(43, 0);
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] != null) {
                this.effects[i].clear();
                this.effects[i] = null;
            }
        }
        if (this.bulletSprite != null) {
            this.bulletSprite = null;
        }
        if (this.bulletFrames != null) {
            this.bulletFrames = null;
        }
        this.hudSprite2 = null;
        this.aimSprite = null;
        this.gunSprite = null;
    }

    /**
     * Key state is kept by Engine; update polls it with isKeyDown rather than reacting here.
     */
    @Override
    public final void keyPressed(final int keys) {
        Engine.handleKey(keys);
    }

    /**
     * Clears the screen, paints the background animation and one of three phases, then the stage
     * overlay; it also bumps targetSerial every frame.
     */
    @Override
    public final void draw(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        this.targetSerial++;
        this.hudSprite2.setOffset(0, 0);
        this.hudSprite2.setAnimation(0, 0, false);
        this.hudSprite2.paint(g);
        switch (this.screenState) {
            case 0:
                // The first frame after setUp shows only the background.
                this.screenState = 1;

                break;
            case 1:
                for (int i = 0; i < this.bulletTable.length; i++) {
                    if (this.bulletTable[i][2] != 0) {
                        // Row i uses bulletFrames[i], the kindTable entry for order slot i, and
                        // its fixed-point position shifted down by 10 bits to pixels.
                        this.bulletSprite.setAnimation(this.bulletFrames[i], 0, false);
                        this.bulletSprite.setOffset(
                                this.bulletTable[i][0] >> 10,
                                this.bulletTable[i][1] >> 10);
                        this.bulletSprite.paint(g);
                    }
                }
                paintPointer(g);
                if (this.dropDone) {
                    this.screenState = 2;
                }
                break;
            case 2:
                // One bubble pass per frame moves a row with a larger draw key one place later;
                // over several frames the table settles into ascending key order, so high-key rows
                // paint on top.
                for (int i = 0; i < this.targets.length - 1; i++) {
                    if (this.targets[i][16] > this.targets[i + 1][16]) {
                        final int[] swap = this.targets[i];
                        this.targets[i] = this.targets[i + 1];
                        this.targets[i + 1] = swap;
                    }
                }
                // dx and dy persist across iterations, but the emitter origin below is only set
                // for rows in phase 0 or 1, and both of those branches assign dx and dy first.
                int dx = 0, dy = 0;
                for (int i = 0; i < this.targets.length; i++) {
                    // Phase 1 rows in use are painted on their arc, and phase 0 rows in use hang
                    // 10 pixels above the aim point; phase 2 rows are skipped here and painted
                    // from lockedTargets below.
                    if (this.targets[i][8] != 0) {
                        if (this.targets[i][8] == 1 && this.targets[i][0] != 0) {
                            dx = this.targets[i][3]
                                    + ((Engine.cos(this.targets[i][7])
                                            * this.targets[i][5]) / 2 >> 10);
                            dy = this.targets[i][4]
                                    + ((Engine.sin(this.targets[i][7])
                                            * this.targets[i][5]) / 2 >> 10);
                            drawTarget(g, dx, dy, this.targets[i][1]);
                        }
                    } else {
                        if (this.targets[i][0] != 0) {
                            dx = this.aimX;
                            dy = this.aimY - 10;
                            drawTarget(g, dx, dy, this.targets[i][1]);
                        }
                    }
                    if (this.targets[i][0] != 0
                            && this.targets[i][8] != 2) {
                        // A carrier's emitter follows its target, including while the target hangs
                        // on the aim point.
                        if (this.targets[i][14] == 1) {
                            this.effects[this.targets[i][15]].setOrigin(dx, dy);
                        }
                    }
                }

                for (int i = 0; i < this.lockCount; i++) {
                    drawTarget(g,
                            this.lockedTargets[i][0],
                            this.lockedTargets[i][1],
                            this.lockedTargets[i][2]);
                }

                paintPointer(g);
                // The aim point is recomputed here and read by the next update's hit test.
                if (this.hitCount < 5) {
                    this.aimX = this.gunX
                            + ((Engine.cos(this.aimAngle) * this.currentRange) / 2 >> 10);
                    this.aimY = this.gunY
                            + ((Engine.sin(this.aimAngle) * this.currentRange) / 2 >> 10);
                    // The guide is sampled every currentRange / 12 units, and each dot is painted
                    // at the previous sample. With reach 150 (step 12), dots fall at d = 0, 12,
                    // 36, 60, 84, 108 and 132, and the loop stops when d reaches 156. A line is
                    // drawn only when an even sample lands exactly on the reach, as with 144.
                    final int step = this.currentRange / 12;
                    int px = this.gunX;
                    int py = this.gunY;
                    int d = 0;
                    for (int i = 0; i < 60; i++) {
                        if (d > this.currentRange) {
                            g.setColor(16711680);
                            break;
                        }
                        g.setColor(65280);

                        final int nx = this.gunX
                                + ((Engine.cos(this.aimAngle) * d) / 2 >> 10);
                        final int ny = this.gunY
                                + ((Engine.sin(this.aimAngle) * d) / 2 >> 10);
                        if (i % 2 == 0) {
                            if (d < this.currentRange) {
                                this.hudSprite2.setAnimation(15, 0, false);
                                this.hudSprite2.setOffset(px, py);
                                this.hudSprite2.paint(g);
                            } else {
                                g.drawLine(nx, ny, px, py);
                            }
                        }
                        px = nx;
                        py = ny;
                        d += step;
                    }
                    // Draw aim sprite
                    if (this.fireState == 2) {
                        if (this.bonusEarned) {
                            if (this.aimSprite.animId != 17) {
                                this.aimSprite.setAnimation(17, 0, true);
                            }
                        } else {
                            this.aimSprite.setAnimation(14, 0, false);
                        }
                    } else {
                        this.aimSprite.setAnimation(13, 0, false);
                    }
                    this.aimSprite.setOffset(this.aimX, this.aimY);
                    this.aimSprite.paint(g);
                    this.gunSprite.setOffset(this.gunX, this.gunY);
                    this.gunSprite.paint(g);
                }

                // Uses the same filter as update, so the persistent effect is drawn only while
                // lockActive holds.
                for (int i = 0; i < this.effects.length; i++) {
                    if (this.effects[i] != null
                            && this.effects[i].active) {
                        if (this.activeEffectIndex != i || this.lockActive) {
                            this.effects[i].draw(g);
                        }
                    }
                }
                break;
        }
        // paintStage draws last, over the whole scene.
        paintStage(g);
    }

    /**
     * Starts level 2's stage and pauses it until the drop ends, resets every counter and table,
     * and picks lane speed, kinds and the five-slot order from getDelay().
     */
    @Override
    public final boolean setUp() {
        startLevel(2);
        pause();
        // openSlots counts unfilled order slots, and each matching catch takes one.
        this.openSlots = 5;
        this.fireCount = 0;
        this.carrierHits = 0;
        this.overflowCount = 0;
        this.bonusCount = 0;
        // Higher delay settings double the lane speed and add kinds. At 1 or 2 only kinds 2 and 9
        // can fly and all five slots want 2; at 5, kinds up to 4 fly and the order mixes 2, 3 and
        // 4.
        switch (getDelay()) {
            case 1:
            case 2:
                this.lane1Step = this.lane2Step = this.lane3Step = 1;
                this.minKind = 2;
                this.specialKind = 2;
                this.kindUpper = 4;
                this.kindTable = new int[]{21, 21, 21, 21, 21};
                this.slotLimits = new int[]{2, 2, 2, 2, 2};
                this.bonusChance = 20;
                break;
            case 3:
            case 4:
                this.lane1Step = this.lane2Step = this.lane3Step = 2;
                this.minKind = 2;
                this.specialKind = 3;
                this.kindUpper = 5;
                // One of two orders is picked at random; each order wants only kinds that can fly
                // at this setting.
                if (Engine.randomRange(0, 2) == 0) {
                    this.kindTable = new int[]{21, 21, 21, 19, 19};
                    this.slotLimits = new int[]{2, 2, 2, 3, 3};
                } else {
                    this.kindTable = new int[]{21, 21, 19, 19, 19};
                    this.slotLimits = new int[]{2, 2, 3, 3, 3};
                }
                this.bonusChance = 30;
                break;
            case 5:
                this.lane1Step = this.lane2Step = this.lane3Step = 2;
                this.minKind = 2;
                this.specialKind = 4;
                this.kindUpper = 6;
                switch (Engine.randomRange(0, 3)) {
                    case 0:
                        this.kindTable = new int[]{21, 21, 19, 19, 20};
                        this.slotLimits = new int[]{2, 2, 3, 3, 4};
                        break;
                    case 1:
                        this.kindTable = new int[]{21, 21, 19, 20, 20};
                        this.slotLimits = new int[]{2, 2, 3, 4, 4};
                        break;
                    default:
                        this.kindTable = new int[]{21, 19, 19, 20, 20};
                        this.slotLimits = new int[]{2, 3, 3, 4, 4};
                        break;
                }
                this.bonusChance = 30;
                break;
        }
        // All three sprites draw from plane 43, the same plane dispose releases.
        this.hudSprite2 = new SpriteLayer();
        this.aimSprite = new SpriteLayer();
        this.gunSprite = new SpriteLayer();
        this.aimSprite.setPlane(43, 0);
        this.hudSprite2.setPlane(43, 0);
        this.gunSprite.setPlane(43, 0);
        this.gunSprite.setAnimation(11, 0, true);
        clearCaughtSlots();
        for (int i = 0; i < this.slotUsage.length; i++) {
            this.slotUsage[i][this.resetColumn] = 0;
        }
        this.currentRange = this.aimRange;
        this.fireState = 0;
        this.hudSprite2.setAnimation(12, 0, true);
        this.hitCount = 0;
        this.lockCount = 0;
        this.screenState = 0;
        Engine.resetKey(16);
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i][0] = 0;
            this.targets[i][8] = 0;
        }
        this.spawnA = 0;
        this.spawnB = 0;
        this.spawnC = 0;
        this.lastSpawnA = System.currentTimeMillis();
        this.lastSpawnB = System.currentTimeMillis();
        this.lastSpawnC = System.currentTimeMillis();
        this.nextSpawnA = Engine.randomRange(this.minSpawnDelay, this.maxSpawnDelay);
        this.nextSpawnB = Engine.randomRange(this.minSpawnDelay, this.maxSpawnDelay);
        this.nextSpawnC = Engine.randomRange(this.minSpawnDelay, this.maxSpawnDelay);
        this.boostTimer = 0;
        // Each round builds fresh emitters, so no effect from an earlier round stays active.
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new SpriteEmitter();
            this.effects[i].configure(43, 0, 16, 4, i);
        }
        this.fireCount = 0;
        this.carrierHits = 0;
        this.overflowCount = 0;
        this.activeEffectIndex = -1;
        // Five equal columns across the screen minus 40 pixels; on a 240-pixel-wide screen each is
        // (240 - 40) / 5 = 40 pixels.
        this.slotWidth = (Engine.screenWidth - 40) / 5;
        // Bullet setup
        this.bulletTable = new int[this.kindTable.length][11];
        // The drop sprites reuse hudSprite2; every paint of that sprite sets its animation and
        // offset first.
        this.bulletSprite = this.hudSprite2;
        this.groundPause = 30;
        // Drop geometry in 1/1024 pixel: start at x 40 (40960) and y -10 (-10240), ground at y 120
        // (122880), and column spacing of slotWidth pixels.
        this.startX = 40960;
        this.startY = -10240;
        this.spacingX = this.slotWidth << 10;
        this.groundY = 122880;
        this.bulletFrames = this.kindTable;
        // The first launch comes after dropDelay + 1 updates, and shotsLeft allows one launch per
        // order slot.
        this.shootTick = this.dropDelay;
        this.shotsLeft = this.kindTable.length;
        this.dropDone = false;
        return true;
    }
}
