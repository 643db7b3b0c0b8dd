/*
 * Runs a swing-and-throw minigame scene. setUp reads the level tier, measures sprite bounds to
 * derive the bar area and the projectile box, and seeds the swing state. update then runs each
 * frame: it moves projectiles pixel by pixel against the bar, counts hits and misses, launches a
 * new projectile each time the player animation cycles, and integrates the swing value from key
 * input. draw paints everything from these shared fields, using swingPos as an angle into
 * Engine.cos and sin with a 10-bit fixed-point shift. setUp must run before update or draw,
 * because both use the sprites it creates, and dispose drops them again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Minigame scene: a swing value is steered with the keys, and projectiles are
 * launched from a point that turns around a base. Hits and misses give the
 * round's rating.
 */
public final class SwingingHookScene extends GameScene5 {
    /** Swing state, gate limits and sprite metrics. */
    private int spriteWidth, swingPos, gateLeft, gateRight, gateMargin, targetOffset, offsetLow, offsetHigh;
    /**
     * swingVelocity and swingAccel are fixed-point with 10 fractional bits: only swingVelocity >>
     * 10 is added to swingPos each frame.
     */
    private int swingVelocity, maxSwingVelocity, swingAccel, swingStep, accelStep, directionTimer, directionTimerReset;
    private int frameIndex, spriteHeight, frameBase, spawnCountdown, spawnIntervalFrames, jumpFrames;
    /** Hit / miss tally used for scoring. */
    private int hitCount, missCount, escapeMargin;
    /** Layout of the target area and projectile bounds. */
    private int floorY, barRight, barHeight, hookOffset, leftOffset, rightBound, topOffset, bottomOffset;
    private int frameCounter, centerX, centerY, swingRadius, baseCenterX, baseCenterY;
    /**
     * swingPos is meant to stay between minPos and maxPos. With the constructor values, midPos is
     * 243 + 57 / 2 = 271. nearMargin widens the gate only in hard mode.
     */
    private int minPos, maxPos, midPos, nearMargin, groundY;
    /**
     * Millisecond timestamp of the last launch; a new throw starts only after spawnIntervalMs has
     * passed since it.
     */
    private long lastSpawnTime;
    private SpriteLayer backgroundSprite;
    private SpritePool effectLayer;
    private boolean spawnPending, hardMode;
    private SpriteLayer skySprite, playerSprite, leftHandSprite, rightHandSprite;

    /**
     * The launch point sits on a circle of radius / 2 around baseX, baseY at angle centerLimit.
     * pendingTarget and lastTarget hold the throw strength taken from the swing.
     */
    private int baseX, baseY, radius, topLimit, centerLimit, pendingTarget, lastTarget;
    /**
     * Projectile slots: [active, x, y, width, height, speed, angle, vx, vy, ax, ay,
     * animation, collidable, alive, effect id].
     */
    private final int[][] enemyTable = new int[10][15];
    /**
     * One sprite per enemyTable slot, at the same index.
     */
    private SpriteLayer[] enemySprites3 = new SpriteLayer[10];
    private int enemySpeed;
    private long spawnIntervalMs;
    private boolean resetting;

    public SwingingHookScene() {
        baseX = 175;
        baseY = 130;
        radius = 80;
        topLimit = 230;
        centerLimit = topLimit;
        pendingTarget = 0;
        lastTarget = 0;
        enemySpeed = 10;
        spawnIntervalMs = 700L;
        centerX = baseX;
        centerY = baseY - 40;
        swingRadius = 80;
        baseCenterX = baseX;
        // With the values above, the swing circle's centre is 90 + 65 = 155 on y.
        baseCenterY = centerY + (swingRadius - 15);
        minPos = 243;
        maxPos = 300;
        midPos = minPos + ((maxPos - minPos) / 2);
        nearMargin = 5;
        groundY = 224;
        spawnIntervalFrames = 10;
        resetting = false;
    }

    /** Rating for the round from hits, misses and the level's bonus margin. */
    private int computeScore() {
        // Each hit adds 1, each miss costs 8, and hits beyond escapeMargin count twice. For
        // example, 30 hits, 2 misses and escapeMargin 20 give 100 + 30 - 16 + 10 = 124 before
        // clamp100.
        int x = 100 + hitCount - (missCount * 8);
        if (hitCount - escapeMargin > 0) x += hitCount - escapeMargin;
        return clamp100(x);
    }

    /** Runs a frame of the swing game; may finish round/level and read input. */
    @Override
    public final int update(int elapsed) {
        updateStage(elapsed);
        Engine.updatePopups();
        Engine.updateParticles(elapsed);
        Engine.updateEffects(elapsed);
        effectLayer.tick(elapsed);
        skySprite.updateFrame(elapsed);
        // All game logic below runs only while GameScene5.isFinished() returns true. Otherwise
        // only the effects and sky animation advance and 101 is returned.
        if (GameScene5.isFinished()) {
            playerSprite.updateFrame(elapsed);
            leftHandSprite.updateFrame(elapsed);
            rightHandSprite.updateFrame(elapsed);
            for (int i = 0; i < enemyTable.length; i++) {
                // Velocity is read for every slot. Inactive slots reach the position update below
                // with these values.
                int moveX = enemyTable[i][7];
                int moveY = enemyTable[i][8];
                if (enemyTable[i][0] != 0) {
                    enemySprites3[i].updateFrame(elapsed);
                    int absX = Math.abs(moveX);
                    int absY = Math.abs(moveY);
                    // The move is walked one pixel at a time so that the bar test sees each
                    // position. For vx 5 and vy -3, steps is 5, the loop runs six times and ends
                    // with moveX 5 and moveY -3.
                    int steps = Math.abs(absX > absY ? absX : absY);
                    int stepX = moveX <= 0 ? -1 : 1;
                    int stepY = moveY <= 0 ? -1 : 1;
                    moveX = 0;
                    moveY = 0;
                    for (int s = 0; s <= steps; s++) {
                        if (s < absX) {
                            moveX += stepX;
                        }
                        if (s < absY) {
                            moveY += stepY;
                        }
                        // A slot marked not alive, for example after a hit, is switched off here
                        // and stops moving.
                        if (enemyTable[i][13] == 0) {
                            enemyTable[i][0] = 0;
                            break;
                        }
                        // Only collidable slots are tested against the bar; deflected ones just
                        // fall.
                        if (enemyTable[i][12] != 0) {
                            int futureX = enemyTable[i][1] + moveX;
                            int futureY = enemyTable[i][2] + moveY;
                            int sceneFloor = floorY;
                            int horiz, vert;
                            int height = barHeight;
                            horiz = futureX + leftOffset;
                            vert = futureX + rightBound;
                            int top = futureY + topOffset;
                            int bottom = futureY + bottomOffset;
                            // push is how far the box's right edge would be past barRight.
                            int push = vert - barRight;
                            int cell;
                            // The bar spans x from 0 to barRight and y from floorY to floorY +
                            // barHeight; barRight is 2 px inside the bar frame's right edge. The test
                            // checks the projectile's box at its next position against that area.
                            if ((horiz <= barRight) && (vert >= 0) && (top <= sceneFloor + height) && (bottom >= sceneFloor)) {
                                // When the box overhangs the bar's right edge by no more than half
                                // its width, it counts as landing on the bar (3); otherwise it
                                // grazes the side (2). With leftOffset -10 and rightBound 10, a
                                // push of 15 is more than 10, so it grazes.
                                if (push <= (rightBound - leftOffset) / 2) {
                                    cell = 3;
                                } else {
                                    cell = 2;
                                }
                            } else {
                                cell = 0;
                            }
                            if (cell == 3) {
                                enemyTable[i][12] = 0;
                                enemyTable[i][13] = 0;
                                enemyTable[i][2] = floorY - bottomOffset;
                                Engine.spawnEffect(enemyTable[i][1], enemyTable[i][2], 54, 1, 16);
                                Engine.spawnPopup(enemyTable[i][1], enemyTable[i][2], 0, -12, 1, 2);
                                hitCount++;
                                moveX = 0;
                                moveY = 0;
                                break;
                            }
                            // A graze stops the projectile at the bar's right edge with gravity 1
                            // and no horizontal pull, and clears its collidable flag. It then
                            // falls past groundY and is counted as a miss below.
                            if (cell == 2) {
                                enemyTable[i][7] = 0;
                                enemyTable[i][8] = 0;
                                enemyTable[i][10] = 1;
                                enemyTable[i][9] = 0;
                                enemyTable[i][1] = barRight + 0;
                                enemySprites3[i].setAnimation(8, 0, false);
                                enemyTable[i][12] = 0;
                                moveY = 0;
                                moveX = 0;
                                break;
                            }
                        }
                        // When the one-shot graze animation 8 ends, it is replaced by looping
                        // animation 9.
                        if ((enemySprites3[i].animId == 8) && enemySprites3[i].isFinished()) {
                            enemySprites3[i].setAnimation(9, 0, true);
                        }
                        // Non-collidable slots keep only their vertical movement.
                        if (enemyTable[i][12] == 0) {
                            moveX = 0;
                        }
                    }
                }
                // Applies this frame's walked offset, then adds acceleration to velocity.
                enemyTable[i][1] = moveX + enemyTable[i][1];
                enemyTable[i][2] = moveY + enemyTable[i][2];
                enemyTable[i][7] += enemyTable[i][9];
                enemyTable[i][8] += enemyTable[i][10];
                // Each velocity axis is capped at 20 only in the direction its acceleration pushes
                // it.
                if ((enemyTable[i][9] > 0) && (enemyTable[i][7] > 20)) {
                    enemyTable[i][7] = 20;
                }
                if ((enemyTable[i][9] < 0) && (enemyTable[i][7] < -20)) {
                    enemyTable[i][7] = -20;
                }
                if ((enemyTable[i][10] > 0) && (enemyTable[i][8] > 20)) {
                    enemyTable[i][8] = 20;
                }
                if ((enemyTable[i][10] < 0) && (enemyTable[i][8] < -20)) {
                    enemyTable[i][8] = -20;
                }
                // Leaving the screen edges or dropping below groundY ends the slot and counts a
                // miss. A popup marks each edge crossed, pointing back inward.
                if ((enemyTable[i][0] != 0) && ((enemyTable[i][1] + leftOffset < 0) || (enemyTable[i][2] + topOffset < 0) || (enemyTable[i][1] + rightBound > Engine.screenWidth) || (enemyTable[i][2] + bottomOffset > groundY))) {
                    enemyTable[i][0] = 0;
                    if (enemyTable[i][1] + leftOffset < 0) {
                        Engine.spawnPopup(0, enemyTable[i][2], 12, 0, 1, 1);
                    }
                    if (enemyTable[i][2] + topOffset < 0) {
                        Engine.spawnPopup(enemyTable[i][1], 0, 0, 12, 1, 1);
                    }
                    if (enemyTable[i][1] + rightBound > Engine.screenWidth) {
                        Engine.spawnPopup(Engine.screenWidth, enemyTable[i][2], -12, 0, 1, 1);
                    }
                    if (enemyTable[i][2] + bottomOffset > groundY) {
                        Engine.spawnPopup(enemyTable[i][1], groundY, 0, -12, 1, 1);
                    }
                    missCount++;
                }
                // The marker rectangle follows its projectile and is released once the slot ends.
                if ((enemyTable[i][0] != 0) && (enemyTable[i][14] != -1)) {
                    effectLayer.moveSprite(enemyTable[i][14], enemyTable[i][1] + leftOffset, enemyTable[i][2] + topOffset);
                }
                if ((enemyTable[i][0] == 0) && (enemyTable[i][14] != -1)) {
                    effectLayer.deactivate(enemyTable[i][14]);
                    enemyTable[i][14] = -1;
                }
            }
            // Launch point at angle centerLimit (230), radius 40 around the base, using Engine's
            // cos and sin shifted down by 10.
            int launchX = baseX + (Engine.cos(centerLimit) * radius / 2 >> 10);
            int launchY = baseY + (Engine.sin(centerLimit) * radius / 2 >> 10);
            // A throw cycle starts only when the player is idle in animation 1 and the spawn
            // interval has passed.
            if ((playerSprite.animId == 1) && ((System.currentTimeMillis() - lastSpawnTime) > spawnIntervalMs)) {
                if (!GameScene5.isLaunched()) {
                    resetting = true;
                    // The throw strength comes from the swing: a lower swingPos gives a larger
                    // target. For example, swingPos 271 gives 29.
                    int target = maxPos - swingPos;
                    if (swingPos < gateRight) {
                        targetOffset = offsetLow;
                    } else {
                        targetOffset = offsetHigh;
                    }
                    // Inside the gate, the throw is marked (spawnPending). Outside it, easy mode
                    // never marks. Hard mode marks only within nearMargin of the gate and pulls
                    // target to just inside the gate edge.
                    if ((swingPos <= gateLeft) || (swingPos >= gateRight)) {
                        if (hardMode) {
                            if ((swingPos <= gateLeft - nearMargin) || (swingPos >= gateRight + nearMargin)) {
                                spawnPending = false;
                            } else {
                                if (swingPos > midPos) {
                                    // Hard mode example: gateLeft 265 and swingPos 278 give target
                                    // 300 - 265 - 1 = 34. Since 278 is at or past gateRight,
                                    // offsetHigh 15 is added, making pendingTarget 49.
                                    target = (maxPos - gateLeft) - 1;
                                } else {
                                    target = (maxPos - gateRight) + 1;
                                }
                                spawnPending = true;
                            }
                        } else {
                            spawnPending = false;
                        }
                    } else {
                        spawnPending = true;
                    }
                    pendingTarget = target + targetOffset;
                    playerSprite.setAnimation(6, 0, false);
                    jumpFrames = 2;
                    resetting = false;
                    lastTarget = pendingTarget;
                }
            } else {
                if (resetting) {
                    resetting = false;
                    jumpFrames = 2;
                    playerSprite.setAnimation(6, 0, false);
                } else if (playerSprite.animId == 6) {
                    jumpFrames--;
                    if (jumpFrames == 0) {
                        // Both axes start at -2 per tenth of the target, aimed up and left, with
                        // gravity 2 added per frame. For example, a target of 49 gives 4 tenths
                        // and a velocity of -8, -8.
                        int fireVx = (lastTarget / 10) * -2;
                        int fireVy = (lastTarget / 10) * -2;
                        int ang = Engine.randomRange(0, 0x2000000);
                        int idx = 0;
                        // Fill the first free slot; nothing is launched when all are in use.
                        while (idx < enemyTable.length) {
                            if (enemyTable[idx][0] != 0) {
                                idx++;
                                continue;
                            }
                            enemyTable[idx][0] = 1;
                            enemyTable[idx][1] = launchX;
                            enemyTable[idx][2] = launchY;
                            enemyTable[idx][6] = ang;
                            enemyTable[idx][7] = fireVx;
                            enemyTable[idx][8] = fireVy;
                            enemyTable[idx][9] = 0;
                            enemyTable[idx][10] = 2;
                            enemyTable[idx][5] = enemySpeed;
                            // All slots share the box measured from animation 7 in setUp.
                            enemyTable[idx][3] = rightBound - leftOffset;
                            enemyTable[idx][4] = bottomOffset - topOffset;
                            enemyTable[idx][11] = 7;
                            enemyTable[idx][12] = 1;
                            enemyTable[idx][13] = 1;
                            enemySprites3[idx].setAnimation(enemyTable[idx][11], 0, true);
                            enemyTable[idx][14] = -1;
                            // The marker rectangle is added only for a throw flagged as marked,
                            // and the flag is used up here.
                            if (spawnPending) {
                                enemyTable[idx][14] = effectLayer.addRect(enemyTable[idx][1] + leftOffset, enemyTable[idx][2] + topOffset, enemyTable[idx][3], enemyTable[idx][4], 4, 0, 0, false);
                                spawnPending = false;
                            }
                            break;
                        }
                        // The timer restarts even when no free slot was found.
                        lastSpawnTime = System.currentTimeMillis();
                    }
                    if (playerSprite.isFinished()) {
                        playerSprite.setAnimation(1, 0, false);
                    }
                }
            }
            // Ambient particles are released each time the countdown drops below zero, then it
            // restarts from spawnIntervalFrames.
            spawnCountdown--;
            if (spawnCountdown < 0) {
                int count = Engine.randomRange(0, 3);
                for (int i = 0; i < count; i++) {
                    int spawnX = Engine.randomRange(0, barRight + 0) + 0;
                    int spawnY = floorY - Engine.randomRange(0, 20);
                    int spawnVx = -3;
                    int lifetime = 90;
                    int spawnVy = Engine.randomRange(0, 2) == 1 ? 2 : -2;
                    Engine.spawnParticle(spawnX, spawnY, lifetime, spawnVx, spawnVy, 21);
                }
                spawnCountdown = spawnIntervalFrames;
            }
            // Once time is up, the rating option is chosen while not launched. The scene advances
            // on key 16 after timeout or when the bonus is ready. Otherwise the swing stays frozen
            // and 101 is returned.
            if (GameScene5.isTimeUp()) {
                if (!GameScene5.isLaunched()) {
                    GameScene5.selectOption(GameScene5.rankFor(computeScore()));
                }
                if ((GameScene5.isTimedOut() && Engine.isKeyPressed(16)) || GameScene5.isBonusReady()) {
                    return GameScene5.nextState(advanceLevel(computeScore(), true));
                }
                return 101;
            }
            // >> rounds toward negative infinity, so any negative velocity moves at least one unit
            // per frame. For example, -100 >> 10 is -1.
            swingPos += (swingVelocity >> 10);
            // When the swing rests exactly on midPos, a short timer starts. When it runs out, a
            // random kick of plus or minus accelStep is applied.
            if ((swingPos == midPos) && (swingVelocity < 1024) && (swingAccel == 0) && (directionTimer <= 0)) {
                directionTimer = directionTimerReset;
            } else if (directionTimer > 0) {
                directionTimer--;
                if (directionTimer <= 0) {
                    if (Engine.randomRange(0, 2) == 0) {
                        swingAccel = accelStep;
                    } else {
                        swingAccel = -accelStep;
                    }
                }
            }
            // Acceleration is added before the keys change it, so a key press affects velocity on
            // the next frame.
            swingVelocity += swingAccel;
            // Holding key 64 or 32 steepens the acceleration by accelStep each frame. With no key
            // held, swingStep pushes the swing further away from midPos, and only then is it
            // stopped at minPos or maxPos.
            if (Engine.isKeyDown(64)) {
                swingAccel -= accelStep;
            } else if (Engine.isKeyDown(32)) {
                swingAccel += accelStep;
            } else {
                swingAccel = 0;
                if (swingPos < midPos) {
                    swingAccel -= swingStep;
                } else if (swingPos > midPos) {
                    swingAccel += swingStep;
                }
                if ((swingPos >= maxPos) && (swingVelocity > 0)) {
                    swingPos = maxPos;
                    swingVelocity = 0;
                } else if ((swingPos < minPos) && (swingVelocity < 0)) {
                    swingPos = minPos;
                    swingVelocity = 0;
                }
            }
            // Velocity is held within plus or minus 2048, which is two position units per frame.
            if ((swingVelocity < 0) && (swingVelocity < -maxSwingVelocity)) {
                swingVelocity = -maxSwingVelocity;
            }
            if ((swingVelocity > 0) && (swingVelocity > maxSwingVelocity)) {
                swingVelocity = maxSwingVelocity;
            }
            // The hand animations show three zones: inside the gate, within gateMargin of it, and
            // beyond it, on the side the swing has passed.
            if ((swingPos > gateLeft) && (swingPos < gateRight)) {
                if (leftHandSprite.animId != 10) {
                    leftHandSprite.setAnimation(10, 0, true);
                }
                if (rightHandSprite.animId != 18) {
                    rightHandSprite.setAnimation(18, 0, true);
                }
            } else if ((swingPos > gateLeft - gateMargin) && (swingPos < gateRight + gateMargin)) {
                if ((swingPos > midPos) && (leftHandSprite.animId != 11)) {
                    leftHandSprite.setAnimation(11, 0, true);
                }
                if ((swingPos < midPos) && (rightHandSprite.animId != 19)) {
                    rightHandSprite.setAnimation(19, 0, true);
                }
            } else {
                if ((swingPos > midPos) && (leftHandSprite.animId != 12)) {
                    leftHandSprite.setAnimation(12, 0, true);
                }
                if ((swingPos < midPos) && (rightHandSprite.animId != 20)) {
                    rightHandSprite.setAnimation(20, 0, true);
                }
            }
        }
        return 101;
    }

    /** Releases scene resources (cleanup). */
    @Override
    public final void dispose() {
        // Frees the shared sprite plane and engine pools. After this, update and draw need setUp
        // again.
        Engine.releaseSprite(54, 1);
        effectLayer.clear();
        Engine.clearParticles();
        Engine.clearEffects();
        backgroundSprite = null;
        skySprite = null;
        playerSprite = null;
        leftHandSprite = null;
        rightHandSprite = null;
    }

    /** Passes the value on to the engine. */
    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    /** Draws the scene, the projectiles and the effect layers. */
    @Override
    public final void draw(Graphics graphics) {
        // Clears to black, then draws the background frames 0 and frameBase at the origin.
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        frameCounter++;
        backgroundSprite.setOffset(0, 0);
        backgroundSprite.setAnimation(0, 0, false);
        backgroundSprite.paint(graphics);
        backgroundSprite.setOffset(0, 0);
        backgroundSprite.setAnimation(frameBase, 0, false);
        backgroundSprite.paint(graphics);
        // The sky is shifted by the left-edge gap between frames 2 and frameBase, measured in
        // setUp.
        skySprite.setOffset(hookOffset, 0);
        skySprite.paint(graphics);
        playerSprite.setOffset(baseX, baseY);
        playerSprite.paint(graphics);
        // The swing marker sits on a circle of swingRadius around baseCenterX, baseCenterY, at
        // angle swingPos.
        int px = baseCenterX + (((swingRadius * Engine.cos(swingPos)) >> 10));
        int py = baseCenterY + (((swingRadius * Engine.sin(swingPos)) >> 10));
        backgroundSprite.setOffset(centerX, centerY);
        backgroundSprite.setAnimation(frameIndex, 0, false);
        backgroundSprite.paint(graphics);
        backgroundSprite.setOffset(px, py);
        backgroundSprite.setAnimation(15, 0, false);
        backgroundSprite.paint(graphics);
        // The hands are drawn either side of centerX, raised by the hand sprite's height.
        leftHandSprite.setOffset(centerX - (spriteWidth / 2), centerY - spriteHeight);
        leftHandSprite.paint(graphics);
        rightHandSprite.setOffset(centerX + (spriteWidth / 2), centerY - spriteHeight);
        rightHandSprite.paint(graphics);
        // Each active slot's sprite is drawn at the slot's x and y.
        for (int idx = 0; idx < enemyTable.length; idx++) {
            if (enemyTable[idx][0] != 0) {
                enemySprites3[idx].setOffset(enemyTable[idx][1], enemyTable[idx][2]);
                enemySprites3[idx].paint(graphics);
            }
        }
        Engine.paintParticles(graphics);
        Engine.paintEffects(graphics);
        effectLayer.paint(graphics);
        Engine.paintPopups(graphics);
        GameScene5.paintStage(graphics);
    }

    /** Sets up sprites, bounds and swing state for the current level. */
    @Override
    public final boolean setUp() {
        int poolSize;
        startLevel(13);
        hitCount = 0;
        missCount = 0;
        // Tiers 1 to 3 give a wider gate without hard mode. Tiers 4 and 5 give a narrower gate
        // with hard mode. Any other tier leaves these fields as they were.
        int tier = GameScene5.getDelay();
        switch (tier) {
            case 1:
            case 2:
            case 3:
                frameBase = 2;
                frameIndex = 14;
                gateLeft = 260;
                gateRight = 280;
                offsetLow = 10;
                offsetHigh = 10;
                gateMargin = 10;
                escapeMargin = 20;
                hardMode = false;
                break;
            case 4:
            case 5:
                frameBase = 5;
                frameIndex = 13;
                gateLeft = 265;
                gateRight = 275;
                offsetLow = 14;
                offsetHigh = 15;
                gateMargin = 20;
                escapeMargin = 25;
                hardMode = true;
                break;
            default:
                break;
        }
        backgroundSprite = new SpriteLayer();
        // SpriteLayer.bounds is shared and is overwritten by each computeBounds call, so every
        // read follows its own call.
        backgroundSprite.setPlane(54, 1);
        backgroundSprite.setAnimation(frameBase, 0, false);
        backgroundSprite.computeBounds();
        barRight = SpriteLayer.bounds[2] - 2;
        barHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) + 1;
        // floorY is the bar's top edge, placed so the bar's bottom rests on groundY.
        floorY = groundY - barHeight;
        backgroundSprite.setAnimation(2, 0, false);
        backgroundSprite.computeBounds();
        int baseLeft = SpriteLayer.bounds[0];
        backgroundSprite.setAnimation(frameBase, 0, false);
        backgroundSprite.computeBounds();
        // hookOffset is the left-edge gap between frame 2 and the tier frame; draw uses it to line
        // up the sky.
        hookOffset = SpriteLayer.bounds[0] - baseLeft;
        backgroundSprite.setAnimation(frameIndex, 0, false);
        backgroundSprite.computeBounds();
        spriteWidth = (SpriteLayer.bounds[2] - SpriteLayer.bounds[0]) + 1;
        skySprite = new SpriteLayer();
        skySprite.setPlane(54, 1);
        skySprite.setAnimation(3, 0, true);
        playerSprite = new SpriteLayer();
        playerSprite.setPlane(54, 1);
        playerSprite.setAnimation(1, 0, true);
        leftHandSprite = new SpriteLayer();
        leftHandSprite.setPlane(54, 1);
        leftHandSprite.setAnimation(10, 0, true);
        rightHandSprite = new SpriteLayer();
        rightHandSprite.setPlane(54, 1);
        rightHandSprite.setAnimation(18, 0, true);
        leftHandSprite.computeBounds();
        // spriteHeight comes from the left hand's animation 10 bounds.
        spriteHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) + 1;
        for (int idx = 0; idx < enemySprites3.length; idx++) {
            enemySprites3[idx] = new SpriteLayer();
            enemySprites3[idx].setPlane(54, 1);
        }
        enemySprites3[0].setAnimation(7, 0, false);
        enemySprites3[0].computeBounds();
        // The projectile box offsets are relative to a slot's x and y; slot 0 is measured as the
        // template for all slots.
        leftOffset = SpriteLayer.bounds[0];
        rightBound = SpriteLayer.bounds[2];
        topOffset = SpriteLayer.bounds[1];
        bottomOffset = SpriteLayer.bounds[3];
        poolSize = 5;
        Engine.setMaxEffects(poolSize);
        Engine.setMaxPopups(poolSize);
        spawnCountdown = spawnIntervalFrames;
        Engine.setGroundLevel(54, 1, groundY - barHeight);
        Engine.resetKey(16);
        lastSpawnTime = System.currentTimeMillis();
        // The swing starts at midPos. Its small negative velocity still moves it down one unit on
        // the first frame.
        swingPos = minPos + ((maxPos - minPos) / 2);
        swingVelocity = -100;
        swingAccel = 0;
        accelStep = 1024;
        maxSwingVelocity = 2048;
        directionTimerReset = 1;
        directionTimer = 0;
        swingStep = 50;
        for (int idx = 0; idx < enemyTable.length; idx++) {
            // -1 marks a slot as having no marker rectangle.
            enemyTable[idx][14] = -1;
        }
        effectLayer = new SpritePool(54, 1, 25, 4, 5);
        resetting = false;
        return false;
    }
}
