/*
 * Runs a timed archery round in which an aim point circles an orbit that passes through the
 * current target, and each press of key 16 scores the shot by its distance to that target. update
 * resolves shots, advances the aim angle and ends the round. draw paints the board, recomputes the
 * target position, counts fireFrames down and moves the aim, so update relies on draw for
 * fireFrames, targetX/targetY and aimX. The targets table holds both the lane sprites laid out in
 * setUp and the burst pieces added by spawnTargets. setUp must run before update or draw, because
 * it creates the sprites and the effect pool.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcheryScene extends GameScene5 {
    private int boardWidth;
    private int misses;
    private boolean gameOver;
    private int hits;
    private int score;
    private SpriteLayer boardSprite;
    private SpriteLayer aimSprite;
    /**
     * 1 marks a target slot still available and -1 one already used. After each shot the next
     * target is picked at random from the slots still at 1.
     */
    private int[] enemyAlive;
    private int spinAngle;
    private boolean fastMode;
    /**
     * Six shot slots of {x, y, heading}. A value of -1 in [0] marks a free slot, and each shot
     * takes the first free one.
     */
    private int[][] projectiles;
    private int centerX;
    private int centerY;
    private int ringRadius;
    private int orbitX;
    private int orbitY;
    private int aimX;
    private int aimY;
    private int aimRadius;
    private int aimRadiusStep;
    private int spinStep;
    private int spinBoost;
    private int heading;
    private int headingStep;
    private SpritePool effect;
    private int fireFrames;
    private int projectileSpeed;
    private int projectileDivisor;
    private long lastShotTime;
    private boolean shotPending;
    private int arrowsLeft;
    /**
     * Each row is {active, x, y, animation id, delay}. Rows 0..18 are the lane sprites from setUp,
     * and later rows are burst pieces. A row is painted only while active is nonzero and its delay
     * has counted down to 0.
     */
    private int[][] targets;
    /**
     * Six target directions, 60 degrees apart, around the board centre; targetIndex selects one.
     */
    private int[] targetAngles;
    private int targetIndex;
    /**
     * Column indexes into each projectiles row, used alongside the literal column 0 for x.
     */
    private static int yIndex = 1;
    private static int stateIndex = 2;
    private int targetX;
    private int targetY;
    private int spreadRadius;
    private long shotIntervalMs;
    private int hitRadius;
    private int hitScore;
    private int nearScore;
    private int missScore;
    private int minAimRadius;

    static {
        int[] points = { 48, 110, 74, 88, 105, 80, 135, 96, 150, 134, 124, 174, 80, 172, 54, 154, 75, 128, 107, 113, 110, 145 };
    }

    public ArcheryScene() {
        this.boardWidth = 160;
        this.centerX = 96;
        this.centerY = 128;
        // 160 / 5 * 3 = 96, so the aim circles its orbit centre at radius 48.
        this.ringRadius = this.boardWidth / 5 * 3;
        this.orbitX = this.centerX;
        this.orbitY = this.centerY;
        this.aimX = this.orbitX;
        this.aimY = this.orbitY + this.ringRadius / 2;
        this.spinAngle = 90;
        this.spinStep = 10;
        this.spinBoost = 10;
        this.heading = 0;
        // The heading turns the opposite way to the spin, and update flips both together after
        // each resolved shot.
        this.headingStep = -this.spinStep;
        int[] outlinePoints = { 10, 0, 10, 10, 7, 14, -7, 14, -10, 10, -10, 0, -7, -14, -10, -18, -10, -22, 10, -22, 10, -18, 7, -14 };
        int[] tipPoints = { 5, -10, 0, 10, -5, -10 };
        this.enemyAlive = new int[6];
        this.projectiles = new int[6][3];
        this.projectileSpeed = 3;
        this.projectileDivisor = 5;
        this.arrowsLeft = 6;
        this.targets = new int[77][6];
        this.targetIndex = 0;
        this.targetAngles = new int[]{ 60, 120, 180, 240, 300, 360 };
        // 96 - 25 = 71, so targets sit 71 / 2 = 35 pixels from the centre in integer math.
        this.spreadRadius = this.boardWidth / 5 * 3 - 25;
        this.shotIntervalMs = 300L;
        this.hitRadius = 10;
        this.hitScore = 20;
        this.nearScore = 5;
        this.missScore = -10;
        // aimRadius is still 0 here, so this gives 0. setUp sets aimRadius to 70 and then
        // recomputes this as 35.
        this.minAimRadius = this.aimRadius / 2;
    }

    /**
     * Adds the pieces for one shot to the targets table. A burst also starts an arc effect and
     * places eight pieces at random within aimRadius / 2 of the target, each delayed 3 updates
     * more than the last, so they appear one after another. Without a burst the row range is empty
     * and nothing is added.
     */
    private void spawnTargets(boolean burst) {
        if (burst) {
            this.effect.addArc(this.aimX, this.aimY, 5, 0, this.aimRadius / 2, 0, 360, 10, 20, true);
        }
        // Each arrow gets its own block of eight rows after the lane rows 0..18, so bursts never
        // overwrite each other or a lane. With 4 arrows left the block starts at 19 + (2 << 3) =
        // 35. With 1 left it spans rows 59..66, which stays under the 77 rows.
        int startIdx = 19 + (6 - this.arrowsLeft << 3);
        int endIdx = startIdx;
        if (burst) {
            endIdx += 8;
        }
        int spawnCX = this.targetX;
        int spawnCY = this.targetY;
        int[] spawnPos = new int[2];
        int spawnRadius = this.aimRadius / 2;
        // Eight draws are taken from this eight-entry pool, and each draw removes its entry. So
        // every burst has four kind-1 pieces (animation 6 or 7), one kind-2 piece (4 or 5) and
        // three kind-3 pieces (2 or 3).
        int[] artPool = { 1, 1, 1, 1, 2, 3, 3, 3 };
        for (int i = startIdx; i < endIdx; ++i) {
            this.targets[i][0] = 1;
            this.targets[i][4] = (i - startIdx) * 3;
            // Offsets are drawn around (0, 0) and then shifted onto the target, so the pieces land
            // where the target was at the moment of the shot.
            Engine.randomInRing(0, 0, 0, spawnRadius, 0, 360, spawnPos);
            this.targets[i][1] = spawnPos[0] + spawnCX;
            this.targets[i][2] = spawnPos[1] + spawnCY;
            int artIdx = Engine.randomRange(0, artPool.length);
            switch (artPool[artIdx]) {
                case 1: {
                    if (Engine.randomRange(1, 3) == 1) {
                        this.targets[i][3] = 6;
                        break;
                    }
                    this.targets[i][3] = 7;
                    break;
                }
                case 2: {
                    if (Engine.randomRange(1, 3) == 1) {
                        this.targets[i][3] = 4;
                        break;
                    }
                    this.targets[i][3] = 5;
                    break;
                }
                case 3: {
                    if (Engine.randomRange(1, 3) == 1) {
                        this.targets[i][3] = 2;
                        break;
                    }
                    this.targets[i][3] = 3;
                    break;
                }
            }
            // remove the drawn entry so the pool is used up without repeats
            int[] newPool = new int[artPool.length - 1];
            for (int i2 = 0; i2 < newPool.length; ++i2) {
                if (artIdx > i2) {
                    newPool[i2] = artPool[i2];
                    continue;
                }
                if (artIdx > i2) continue;
                newPool[i2] = artPool[i2 + 1];
            }
            artPool = newPool;
        }
    }

    /**
     * Gives the final result on a 100 scale: 20 off per miss and per arrow not shot, plus one per
     * hit, plus one more per hit while remainingTime is at least 5000. Example: 1 miss, 0 arrows
     * left, 4 hits and 8000 remaining gives 100 - 20 + 4 + 4 = 88. A delay outside 1..5 adds no
     * hit points.
     */
    private int computeScore() {
        int score = 100 - this.misses * 20 - this.arrowsLeft * 20;
        int bonus = (int)GameScene5.remainingTime() / 5000;
        switch (GameScene5.getDelay()) {
            case 1: {
                score += this.hits;
                if (bonus > 0) {
                    score += this.hits;
                    break;
                }
                break;
            }
            case 2: {
                score += this.hits;
                if (bonus > 0) {
                    score += this.hits;
                    break;
                }
                break;
            }
            case 3: {
                score += this.hits;
                if (bonus > 0) {
                    score += this.hits;
                    break;
                }
                break;
            }
            case 4: {
                score += this.hits;
                if (bonus > 0) {
                    score += this.hits;
                    break;
                }
                break;
            }
            case 5: {
                score += this.hits;
                if (bonus > 0) {
                    score += this.hits;
                    break;
                }
                break;
            }
        }
        return GameScene5.clamp100(score);
    }

    // picks a new orbit around the current target whose left edge stays on screen
    private void pickOrbit() {
        // lockX is at least centerX - 35 = 61, so any angle with a non-negative cosine puts orbitX
        // at 61 or more and ends the loop. The retries only reject leftward picks that would push
        // the circle past x = 0.
        do {
            int angle = Engine.randomRange(0, 360);
            // lockX/lockY are the same target point that draw computes. The orbit centre lies
            // ringRadius / 2 = 48 from it, and the aim circles that centre at the same radius, so
            // the aim's path runs through the target, up to rounding.
            int lockX = this.centerX + (Engine.cos(this.targetAngles[this.targetIndex]) * this.spreadRadius / 2 >> 10);
            int lockY = this.centerY + (Engine.sin(this.targetAngles[this.targetIndex]) * this.spreadRadius / 2 >> 10);
            this.orbitX = lockX + (Engine.cos(angle) * this.ringRadius / 2 >> 10);
            this.orbitY = lockY + (Engine.sin(angle) * this.ringRadius / 2 >> 10);
        } while (this.orbitX - this.ringRadius / 2 < 0);
    }

    /**
     * One game step, in which nothing moves until GameScene5.isFinished() is true. It returns 101
     * on every path except the hand-off after the round ends.
     */
    @Override
    public final int update(int deltaTime) {
        GameScene5.updateStage(deltaTime);
        GameScene5.updateInput(deltaTime);
        if (GameScene5.isFinished()) {
            if (this.fastMode) {
                // In fast mode the ring pulses between minAimRadius (35) and 70. Example with step
                // 2: 69 goes to 71, is clamped to 70, and the step turns to -2.
                this.aimRadius += this.aimRadiusStep;
                if (this.aimRadiusStep > 0 && this.aimRadius > 70) {
                    this.aimRadiusStep = -this.aimRadiusStep;
                    this.aimRadius = 70;
                } else if (this.aimRadiusStep < 0 && this.aimRadius < this.minAimRadius) {
                    this.aimRadiusStep = -this.aimRadiusStep;
                    this.aimRadius = this.minAimRadius;
                }
            }
            this.aimSprite.updateFrame(deltaTime);
            this.effect.tick(deltaTime);
            int i = 0;
            // Counts burst delays down so that each piece appears in turn.
            while (i < this.targets.length) {
                if (this.targets[i][0] != 0 && this.targets[i][4] > 0) {
                    --this.targets[i][4];
                }
                ++i;
            }
            // A shot needs more than shotIntervalMs (300 ms) since the last one, no shot still
            // resolving, key 16 held, and GameScene5.isLaunched() false.
            boolean intervalPassed = System.currentTimeMillis() - this.lastShotTime > this.shotIntervalMs;
            if (intervalPassed && !this.shotPending && Engine.isKeyDown(16) && !GameScene5.isLaunched()) {
                // This is the distance from the aim to the target. Inside aimRadius / 2 the shot
                // lands in the ring, and inside hitRadius (10) it is a hit.
                i = Engine.integerSqrt((this.aimX - this.targetX) * (this.aimX - this.targetX) + (this.aimY - this.targetY) * (this.aimY - this.targetY));
                // draw counts this down once per paint, and the shot resolves only after it
                // reaches 0.
                this.fireFrames = 5;
                int closeRing = this.aimRadius / 2;
                if (i < closeRing) {
                    if (i < this.hitRadius) {
                        GameScene5.drawLabel(this.targetX, this.targetY, 2);
                        this.score += this.hitScore;
                        ++this.hits;
                        // Speeds the spin up by spinBoost while keeping its direction: with
                        // spinStep -5 and a boost of 1 it becomes -6.
                        this.spinStep += this.spinStep < 0 ? -this.spinBoost : this.spinBoost;
                    } else {
                        Engine.playSound(570360176);
                        this.score += this.nearScore;
                    }
                    this.spawnTargets(true);
                } else {
                    GameScene5.drawLabel(this.aimX, this.aimY, 0);
                    // With burst false, spawnTargets adds no rows.
                    this.spawnTargets(false);
                    Engine.playSound(570360185);
                    this.score += this.missScore;
                    ++this.misses;
                }
                // i is reused here as the spawn x.
                i = this.centerX;
                int cY = this.centerY;
                int dirIndex = this.heading;
                int slot = 0;
                // The arrow is counted only when a free slot is found. With no free slot the loop
                // ends without changing arrowsLeft.
                while (slot < this.projectiles.length) {
                    if (this.projectiles[slot][0] != -1) {
                        ++slot;
                        continue;
                    }
                    this.projectiles[slot][0] = i + (Engine.cos(this.spinAngle) * this.spreadRadius / 2 / this.projectileDivisor * this.projectileSpeed >> 10);
                    this.projectiles[slot][yIndex] = cY + (Engine.sin(this.spinAngle) * this.spreadRadius / 2 / this.projectileDivisor * this.projectileSpeed >> 10);
                    this.projectiles[slot][stateIndex] = dirIndex;
                    // Hides rows arrowsLeft*3 down to (arrowsLeft-1)*3 of the sprites laid out in
                    // setUp. With 6 arrows left that is rows 18..15. The guard stops negative
                    // rows once no arrows remain.
                    int hideEnd = this.arrowsLeft * 3;
                    int hideStart = (this.arrowsLeft - 1) * 3;
                    if (hideStart >= 0) {
                        for (int hi = hideEnd; hi >= hideStart; --hi) {
                            this.targets[hi][0] = 0;
                        }
                    }
                    --this.arrowsLeft;
                    break;
                }
                this.lastShotTime = System.currentTimeMillis();
                // Clears key 16 so that one press fires one shot.
                Engine.resetKey(16);
                this.shotPending = true;
            }
            // Runs once per shot, after draw has counted fireFrames down to 0.
            if (this.fireFrames <= 0 && this.shotPending) {
                this.shotPending = false;
                if (this.arrowsLeft <= 0) {
                    this.gameOver = true;
                    // On the last arrow the round ends with an arc effect that takes hits << 1 as
                    // its third argument.
                    this.effect.addArc(this.centerX, this.centerY, this.hits << 1, 0, this.boardWidth / 2, 0, 360, 10, 20, false);
                } else {
                    // The target just shot at is retired. One of the remaining slots is then
                    // chosen by counting live slots up to the movePick-th: with {-1, 1, -1, 1, 1,
                    // 1} and movePick 2 the new target is slot 3.
                    this.enemyAlive[this.targetIndex] = -1;
                    int aliveCount = 0;
                    for (int a = 0; a < this.enemyAlive.length; ++a) {
                        if (this.enemyAlive[a] == -1) continue;
                        ++aliveCount;
                    }
                    if (aliveCount >= 1) {
                        int movePick = Engine.randomRange(1, aliveCount);
                        int nthMove = 0;
                        for (int z = 0; z < this.enemyAlive.length; ++z) {
                            if (this.enemyAlive[z] == -1 || ++nthMove != movePick) continue;
                            this.targetIndex = z;
                            break;
                        }
                    }
                    // Picks a new orbit around the new target and reverses spin and heading, so
                    // the aim turns the other way.
                    this.pickOrbit();
                    this.spinStep = -this.spinStep;
                    this.headingStep = -this.headingStep;
                }
            }
            // Advances on every update, so spinStep is the aim's angular speed in degrees per
            // update.
            this.spinAngle += this.spinStep;
            this.heading += this.headingStep;
            // The round ends on the last arrow or when the stage timer runs out. The rank is
            // picked while not launched, and the scene moves on once isTimedOut holds with key 16
            // down, or isBonusReady holds.
            if (this.gameOver || GameScene5.isTimeUp()) {
                this.gameOver = true;
                if (!GameScene5.isLaunched()) {
                    GameScene5.selectOption(GameScene5.rankFor(this.computeScore()));
                }
                if (GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady()) {
                    return GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), true));
                }
                return 101;
            }
        }
        return 101;
    }

    /**
     * Releases the effect pool, the stage resources and sprite plane 44. After this the sprites
     * and the shot and target-state arrays are null.
     */
    @Override
    public final void dispose() {
        this.effect.clear();
        GameScene5.release();
        Engine.releaseSprite(44, 0);
        this.boardSprite = null;
        this.aimSprite = null;
        this.projectiles = null;
        this.enemyAlive = null;
    }

    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    /**
     * Paints the board and, while the round is live, the target ring and the aim. It also changes
     * state: it updates targetX/targetY, counts fireFrames down and sets the next aim position,
     * all of which update reads.
     */
    @Override
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        // Animations 0 and 1 at the origin form the board backdrop.
        this.boardSprite.setOffset(0, 0);
        this.boardSprite.setAnimation(0, 0, true);
        this.boardSprite.paint(graphics);
        this.boardSprite.setOffset(0, 0);
        this.boardSprite.setAnimation(1, 0, true);
        this.boardSprite.paint(graphics);
        int i = 0;
        while (i < this.targets.length) {
            if (!(this.targets[i][0] == 0 || this.targets[i][4] > 0)) {
                this.boardSprite.setAnimation(this.targets[i][3], 0, false);
                this.boardSprite.setOffset(this.targets[i][1], this.targets[i][2]);
                this.boardSprite.paint(graphics);
            }
            ++i;
        }
        if (!this.gameOver) {
            int rx;
            // The target position is recomputed on every paint from targetIndex, so a target
            // change made in update shows on the next paint.
            this.targetX = this.centerX + (Engine.cos(this.targetAngles[this.targetIndex]) * this.spreadRadius / 2 >> 10);
            this.targetY = this.centerY + (Engine.sin(this.targetAngles[this.targetIndex]) * this.spreadRadius / 2 >> 10);
            // Ten ring markers, one every 36 degrees, sit at aimRadius / 2 from the target, so the
            // drawn ring follows the pulsing radius.
            for (i = 0; i < 360; i += 36) {
                rx = this.targetX + (Engine.cos(i) * this.aimRadius / 2 >> 10);
                int ry = this.targetY + (Engine.sin(i) * this.aimRadius / 2 >> 10);
                this.boardSprite.setOffset(rx, ry);
                this.boardSprite.setAnimation(15, 0, true);
                this.boardSprite.paint(graphics);
            }
            this.boardSprite.setOffset(this.aimX, this.aimY);
            // This is a post-decrement: after a shot sets 5, five paints show animation 11 before
            // update sees 0.
            if (this.fireFrames-- > 0) {
                this.boardSprite.setAnimation(11, 0, true);
            } else {
                this.boardSprite.setAnimation(10, 0, true);
            }
            this.boardSprite.paint(graphics);
            i = Engine.integerSqrt((this.aimX - this.targetX) * (this.aimX - this.targetX) + (this.aimY - this.targetY) * (this.aimY - this.targetY));
            this.aimSprite.setOffset(this.targetX, this.targetY);
            if (i < this.aimRadius / 2) {
                // The animation is set only when the inside/outside state changes, so it is not
                // set again on every frame.
                if (this.aimSprite.animId != 14) {
                    this.aimSprite.setAnimation(14, 0, true);
                }
            } else if (this.aimSprite.animId != 13) {
                this.aimSprite.setAnimation(13, 0, true);
            }
            this.aimSprite.paint(graphics);
            // The aim moves after it is painted, so the next paint and the next update both use
            // the new position.
            this.aimX = this.orbitX + (Engine.cos(this.spinAngle) * this.ringRadius / 2 >> 10);
            this.aimY = this.orbitY + (Engine.sin(this.spinAngle) * this.ringRadius / 2 >> 10);
        }
        this.effect.paint(graphics);
        GameScene5.paintLayer(graphics);
        GameScene5.paintStage(graphics);
    }

    /**
     * Resets the round for the current delay, lays out 19 lane sprites and returns false.
     */
    @Override
    public final boolean setUp() {
        GameScene5.startLevel(0);
        // The ring starts at 70, so in fast mode it pulses between 35 and 70.
        this.aimRadius = 70;
        this.fastMode = false;
        this.hits = 0;
        this.misses = 0;
        this.minAimRadius = this.aimRadius / 2;
        // Delays 1..5 give spin speeds of 5, 5, 8, 8 and 10. The pulsing ring is on from delay 3,
        // with a pulse step of 2 at delay 5.
        switch (GameScene5.getDelay()) {
            case 1: {
                this.spinStep = 5;
                this.aimRadiusStep = 1;
                break;
            }
            case 2: {
                this.spinStep = 5;
                this.aimRadiusStep = 1;
                break;
            }
            case 3: {
                this.spinStep = 8;
                this.aimRadiusStep = 1;
                this.fastMode = true;
                break;
            }
            case 4: {
                this.spinStep = 8;
                this.aimRadiusStep = 1;
                this.fastMode = true;
                break;
            }
            case 5: {
                this.spinStep = 10;
                this.aimRadiusStep = 2;
                this.fastMode = true;
                break;
            }
        }
        // 5 / 5 = 1, 8 / 5 = 1 and 10 / 5 = 2 degrees are added to the spin per hit.
        this.spinBoost = this.spinStep / 5;
        GameScene5.vibrate();
        this.boardSprite = new SpriteLayer();
        this.aimSprite = new SpriteLayer();
        this.boardSprite.setPlane(44, 0);
        this.aimSprite.setPlane(44, 0);
        this.effect = new SpritePool(44, 0, 12, 4, 3);
        Engine.autoAim = false;
        this.gameOver = false;
        this.score = 0;
        this.targetIndex = 0;
        this.fireFrames = 0;
        this.shotPending = false;
        this.lastShotTime = System.currentTimeMillis();
        // Needs targetIndex to be reset to 0 first.
        this.pickOrbit();
        int i = 0;
        while (i < this.projectiles.length) {
            int j = 0;
            while (j < this.projectiles[i].length) {
                this.projectiles[i][j] = -1;
                ++j;
            }
            ++i;
        }
        i = 0;
        while (i < this.enemyAlive.length) {
            this.enemyAlive[i] = 1;
            ++i;
        }
        this.arrowsLeft = 6;
        // Holds the aim at x 1000 until draw places it on the orbit at the end of its first paint.
        this.aimX = 1000;
        i = 0;
        while (i < this.targets.length) {
            this.targets[i][0] = 0;
            ++i;
        }
        // Rows 18 down to 0 cycle through lanes 3, 2 and 1 at base y 75, 125 and 175, plus a
        // random offset from randomInRect. update hides these rows from the top down as arrows are
        // used.
        int[] spawnPos = new int[2];
        int ax = 3;
        int bx = 18;
        while (bx >= 0) {
            Engine.randomInRect(0, 0, 20, 10, spawnPos);
            this.targets[bx][0] = 1;
            this.targets[bx][4] = 0;
            int variant = Engine.randomRange(1, 3);
            switch (ax) {
                case 1: {
                    this.targets[bx][1] = spawnPos[0] + 198;
                    this.targets[bx][2] = spawnPos[1] + 175;
                    if (variant == 1) {
                        this.targets[bx][3] = 6;
                        break;
                    }
                    this.targets[bx][3] = 7;
                    break;
                }
                case 2: {
                    this.targets[bx][1] = spawnPos[0] + 198;
                    this.targets[bx][2] = spawnPos[1] + 125;
                    if (variant == 1) {
                        this.targets[bx][3] = 4;
                        break;
                    }
                    this.targets[bx][3] = 5;
                    break;
                }
                case 3: {
                    this.targets[bx][1] = spawnPos[0] + 198;
                    this.targets[bx][2] = spawnPos[1] + 75;
                    if (variant == 1) {
                        this.targets[bx][3] = 2;
                        break;
                    }
                    this.targets[bx][3] = 3;
                    break;
                }
            }
            --ax;
            if (ax <= 0) {
                ax = 3;
            }
            --bx;
        }
        return false;
    }
}
