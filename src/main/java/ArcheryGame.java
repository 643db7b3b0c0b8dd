/*
 * Runs a timed aim-and-launch minigame. An aim angle swings between limits set by the table's
 * upper corners; holding key 16 charges power, and releasing it launches one ball. The ball's path
 * is stepped pixel by pixel against the table and against a platform at the left edge. setUp must
 * run first: it measures the sprites that size the table, platform, targets, ball and gauge, and
 * it builds the effect pool that resetTargets needs. Each update moves the ball, counts hits and
 * misses, and advances an aim/charge/wait state machine that re-rolls the targets once the ball is
 * idle; draw paints that same shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcheryGame extends GameScene5
{

    private int frameCount;
    /**
     * Gauge anchor: rows of the power bar are painted upward from powerBarY, one row per unit of
     * power.
     */
    private int powerBarX;
    private int powerBarY;
    private int powerBarHeight;
    private int targetCount;
    private int targetWidth;
    private int targetHeight;
    private int platformAnim;
    private int tableAnim;
    /**
     * missCount grows when a ball leaves the screen; hitCount grows when a ball ends on the
     * platform after knocking over a target; computeScore weighs both against requiredHits.
     */
    private int missCount;
    private int hitCount;
    private int requiredHits;
    /**
     * Counts updates down to the next particle burst and is reloaded from bubbleInterval.
     */
    private int bubbleTimer;
    /**
     * Angles are in the units taken by Engine.cos, Engine.sin and Engine.acos; aimAngle moves by
     * angleStep and reverses at minAngle or maxAngle.
     */
    private int maxAngle;
    private int minAngle;
    private int angleStep;
    private int aimAngle;
    /**
     * The platform box starts at x 0, is platformWidth wide, and sits with its bottom on the floor
     * line y 224.
     */
    private int platformTop;
    private int platformWidth;
    private int platformHeight;
    /**
     * The table box also rests on y 224; only its top side makes the ball bounce.
     */
    private int tableX;
    private int tableTop;
    private int tableWidth;
    private int tableHeight;
    /**
     * Passed to collide as the size, so contact happens within half of this value.
     */
    private int ballRadius;
    private SpriteLayer trailSprite;
    private SpritePool effects;
    /**
     * Trail as x,y pairs: index 2k holds x and index 2k+1 holds y, so 100 ints hold 50 points.
     */
    private int trailPoints[];
    private boolean trailAdded;
    // per target: x, y, visible flag, effect id
    private int targets[][];
    private SpriteLayer sceneSprite;
    private SpriteLayer backgroundSprite;
    private SpriteLayer launcherSprite;
    private SpriteLayer launcherTopSprite;
    private SpriteLayer gaugeSprite;
    private int launcherX;
    private int launcherY;
    private int aimLength;
    /**
     * 0 while the aim swings, 1 while the key is held to charge, 2 while a launched ball is still
     * active.
     */
    private int state;
    /**
     * Power limits; setUp replaces both with values taken from the gauge sprite's height.
     */
    private int maxPower;
    private int minPower;
    private int power;
    private int powerStep;
    // per ball: state (0 idle, 1 flying, 2 bounced), x, y, sizes [3..5], seed, velocity x/y,
    // acceleration x/y, burst effect id, first contact flag, spin flag, [14], target hit flag
    private final int balls[][] = new int[1][16];
    /**
     * Number of trail points stored; it never passes 49, so once full the last pair is
     * overwritten.
     */
    private int trailCount;
    private int powerBarWidth;
    /**
     * Gauge colours: rows move from the start colour toward the end colour as the bar grows.
     */
    private int startRed;
    private int startGreen;
    private int startBlue;
    private int endRed;
    private int endGreen;
    private int endBlue;
    private SpriteLayer ballSprites[];
    /**
     * Updates between particle bursts; because the timer must drop below zero, bursts come every
     * 11 updates.
     */
    private int bubbleInterval;

    /**
     * Sets defaults only; setUp must run before update or draw, because the sprites, targets and
     * trail buffer are created there.
     */
    public ArcheryGame()
    {
        int offsets[] = {0, 2, 16, 20, 20, 16, 24, 24, 20, 30, 0, 10};
        launcherX = 187;
        launcherY = 100;
        aimLength = 60;
        state = 0;
        maxPower = 30;
        minPower = 10;
        power = 30;
        powerStep = 2;
        trailCount = 0;
        powerBarWidth = 8;
        startRed = 33;
        startGreen = 255;
        startBlue = 33;
        endRed = 33;
        endGreen = 33;
        endBlue = 255;
        ballSprites = new SpriteLayer[1];
        bubbleInterval = 10;
    }

    // Tests a ball of the given size against a box: 0 none, 1 left, 2 right, 3 top, 4 bottom, 5 inside
    private int collide(int px, int py, int size, int left, int top, int width,
            int height)
    {
        // Only half the size counts as the reach from the box edge or corner.
        int half = size / 2;
        int right = left + width;
        int bottom = top + height;
        int result;
        // A point on the border is counted as inside, because the test is inclusive.
        if(left <= px && px <= right && top <= py && py <= bottom)
        {
            result = 5;
        } else
        {
            // Sorts the point into a 3x3 grid around the box: the column (1 left, 2 between, 3
            // right) plus three times the row offset (top, middle, bottom). Example: box left 0,
            // top 100, width 50, point (20, 97) gives column 2 and row 1, so zone 2; with size 10,
            // |97-100| = 3 <= 5 returns 3 (top).
            int zone = (px <= left ? 1 : px >= right ? 3 : 2) + ((py <= top ? 1 : py >= bottom ? 3 : 2) - 1) * 3;
            switch(zone)
            {
            case 1:
                // Corner zones use the true distance to the corner, so a ball just past a corner
                // diagonally still touches it; corners report the left or right side, not top or
                // bottom.
                if(Engine.integerSqrt((px - left) * (px - left) + (py - top) * (py - top)) <= half)
                {
                    return 1;
                }
                break;

            case 2:
                if(Math.abs(py - top) <= half)
                {
                    return 3;
                }
                break;

            case 3:
                if(Engine.integerSqrt((px - right) * (px - right) + (py - top) * (py - top)) <= half)
                {
                    return 2;
                }
                break;

            case 4:
                if(Math.abs(px - left) <= half)
                {
                    return 1;
                }
                break;

            case 5:
                return 5;

            case 6:
                if(Math.abs(px - right) <= half)
                {
                    return 2;
                }
                break;

            case 7:
                if(Engine.integerSqrt((px - left) * (px - left) + (py - bottom) * (py - bottom)) <= half)
                {
                    return 1;
                }
                break;

            case 8:
                if(Math.abs(py - bottom) <= half)
                {
                    return 4;
                }
                break;

            case 9:
                if(Engine.integerSqrt((px - right) * (px - right) + (py - bottom) * (py - bottom)) <= half)
                {
                    return 2;
                }
                break;

            default:
                break;
            }
            result = 0;
        }
        return result;
    }

    private int computeScore()
    {
        // Base 100, minus 10 per miss, plus 4 per hit. Example: 2 misses and 3 hits with 2
        // required gives 100 - 20 + 12 = 92, then +1 for the extra hit = 93.
        int score = (100 - missCount * 10) + (hitCount << 2);
        if(hitCount - requiredHits > 0)
        {
            score += hitCount - requiredHits;
        }
        int shortfall = 0;
        if(hitCount - requiredHits < 0)
        {
            shortfall = requiredHits - hitCount;
        }
        // For delays 1 to 5, each hit short of requiredHits costs 40. Example: 0 misses, 1 hit, 3
        // required gives 104 - 80 = 24.
        switch(getDelay())
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            score -= shortfall * 40;
            break;

        default:
            break;
        }
        return clamp100(score);
    }

    private void resetTargets()
    {
        // Clears the old target rectangles from the pool before new ids are stored in
        // targets[k][3].
        effects.deactivateAll();
        if(targetCount == 1)
        {
            // A single target is centred at a random x within the middle half of the table,
            // standing on the floor line.
            targets[0][0] = tableX + Engine.randomRange(tableWidth / 4, (tableWidth / 4) * 3);
            targets[0][1] = 224 - targetHeight;
            targets[0][2] = 1;
            // The rectangle is drawn centred on the target x; its id is kept so a hit can
            // deactivate it.
            targets[0][3] = effects.addRect(targets[0][0] - targetWidth / 2, targets[0][1], targetWidth, targetHeight, 2, 0, 0, false);
        } else
        {
            // With two targets, one lies left of the table centre and one right of it, each up to
            // a quarter table width away, so the pair cannot overlap.
            targets[0][0] = (tableX + tableWidth / 2) - targetWidth / 2 - Engine.randomRange(0, tableWidth / 4);
            targets[0][1] = 224 - targetHeight;
            targets[0][2] = 1;
            targets[0][3] = effects.addRect(targets[0][0] - targetWidth / 2, targets[0][1], targetWidth, targetHeight, 2, 0, 0, false);
            targets[1][0] = tableX + tableWidth / 2 + targetWidth / 2 + Engine.randomRange(0, tableWidth / 4);
            targets[1][1] = 224 - targetHeight;
            targets[1][2] = 1;
            targets[1][3] = effects.addRect(targets[1][0] - targetWidth / 2, targets[1][1], targetWidth, targetHeight, 2, 0, 0, false);
        }
    }

    @Override
    public final int update(int delta)
    {
        updateStage(delta);
        backgroundSprite.updateFrame(delta);
        // Play logic runs only while isFinished() is true; otherwise only the stage and background
        // advance and 101 is returned.
        if(isFinished())
        {
            Engine.updateEffects(delta);
            effects.tick(delta);
            launcherSprite.updateFrame(delta);
            for(int k = 0; k < ballSprites.length; k++)
            {
                ballSprites[k].updateFrame(delta);
            }

            for(int j = 0; j < balls.length; j++)
            {
                // Velocity is read before the animation checks below, so the stepping uses this
                // update's values even if they change during collisions.
                int velX = balls[j][7];
                int velY = balls[j][8];
                if(balls[j][0] != 0)
                {
                    // While animation 10 plays, the ball is frozen: continue skips movement,
                    // velocity update and the off-screen check until it ends and flight resumes as
                    // state 1.
                    if(ballSprites[j].animId == 10)
                    {
                        if(ballSprites[j].isFinished())
                        {
                            balls[j][0] = 1;
                            ballSprites[j].setAnimation(9, 0, false);
                        } else
                        {
                            continue;
                        }
                    } else
                    if(ballSprites[j].animId == 11 && ballSprites[j].isFinished())
                    {
                        ballSprites[j].setAnimation(9, 0, false);
                    }
                    int absX = Math.abs(velX);
                    int absY = Math.abs(velY);
                    boolean xFaster = absX > absY;
                    // The walk has as many steps as the larger velocity component; the smaller
                    // axis stops adding once its own magnitude is reached.
                    int steps = xFaster ? absX : absY;
                    int dirX = velX > 0 ? 1 : -1;
                    int dirY = velY > 0 ? 1 : -1;
                    boolean moveX = true;
                    boolean moveY;
                    int stepX = 0;
                    int stepY = 0;
                    int step = 0;
                    // advance one pixel at a time so collisions are not skipped
                    while(true)
                    {
                        if(step > steps)
                        {
                            moveY = true;
                            break;
                        }
                        if(step <= absX)
                        {
                            if(moveX)
                            {
                                stepX += dirX;
                            } else
                            {
                                stepX = 0;
                            }
                        }
                        if(step <= absY)
                        {
                            stepY += dirY;
                        }
                        // Table contact counts only on its top side (3); a side or corner touch
                        // falls through to the platform test.
                        if(collide(balls[j][1] + stepX, balls[j][2] + stepY, balls[j][5], tableX, tableTop, tableWidth, tableHeight) == 3)
                        {
                            // landed on the table: bounce and knock over a target under the ball
                            balls[j][0] = 2;
                            // Reverses vertical speed and sets downward acceleration 2, so the
                            // bounce rises and falls back.
                            balls[j][8] = -balls[j][8];
                            balls[j][10] = 2;
                            int hitX = balls[j][1] + stepX;
                            int radius = balls[j][5];
                            boolean hit = false;
                            for(int k = 0; k < targets.length; k++)
                            {
                                // Only the first standing target within one ball size of the
                                // contact x is knocked over per bounce.
                                if(targets[k][2] != 0 && Math.abs(targets[k][0] - hitX) <= radius)
                                {
                                    targets[k][2] = 0;
                                    effects.deactivate(targets[k][3]);
                                    hit = true;
                                    break;
                                }
                            }

                            if(hit)
                            {
                                balls[j][15] = 1;
                                // A ring effect is attached to the ball to mark the hit; it
                                // follows the ball and is removed when the ball goes idle.
                                balls[j][11] = effects.addArc(balls[j][1], balls[j][2], 2, 0, balls[j][5] * 3, 0, 360, 10, 20, false);
                            }
                            // The rebound is halved while its upward speed is under 8 (for example
                            // -6 becomes -3); a faster rebound plays animation 10 at full speed.
                            if(balls[j][8] > -8)
                            {
                                balls[j][8] /= 2;
                            } else
                            {
                                ballSprites[j].setAnimation(10, 0, false);
                            }
                            // Breaking here keeps stepX and stepY at the contact point, so the
                            // ball ends this update on the table top.
                            moveY = true;
                            break;
                        }
                        int side = collide(balls[j][1] + stepX, balls[j][2] + stepY, balls[j][5], 0, platformTop, platformWidth, platformHeight);
                        // Anything other than a top contact with the platform, including no
                        // contact, lets the walk continue.
                        if(side != 3)
                        {
                            if(side != 0)
                            {
                                // Hitting the platform's right wall from below its top pushes the
                                // ball just clear of the wall and stops all horizontal movement
                                // for the rest of this walk.
                                if(side == 2 && balls[j][2] > platformTop)
                                {
                                    balls[j][1] = platformWidth + 0 + balls[j][5] + 1;
                                    // The spin animation 11 plays only once per launch, because
                                    // flag [13] is cleared here.
                                    if(balls[j][13] != 0)
                                    {
                                        ballSprites[j].setAnimation(11, 0, false);
                                        balls[j][13] = 0;
                                    }
                                    moveX = false;
                                }
                                // Any side or corner contact with the platform kills horizontal
                                // speed.
                                balls[j][7] = 0;
                            }
                            step++;
                            continue;
                        }
                        // Flag [12] is set at launch, so the first top contact only seats the ball
                        // on the platform; a later one ends the flight.
                        if(balls[j][12] == 0)
                        {
                            if(balls[j][15] == 0)
                            {
                                // A ball that ends without knocking over a target plays effect 21;
                                // after a hit it shows a popup, counts the hit and plays effect
                                // 22.
                                Engine.spawnEffect(balls[j][1], balls[j][2], 53, 0, 21);
                            } else
                            {
                                Engine.spawnPopup(balls[j][1], balls[j][2], 0, -12, 1, 2);
                                hitCount++;
                                Engine.spawnEffect(balls[j][1], balls[j][2], 53, 0, 22);
                            }
                            balls[j][0] = 0;
                            moveY = true;
                        } else
                        {
                            // Rests the ball two pixels above the platform top, with horizontal
                            // speed and acceleration zeroed, so only vertical motion remains.
                            balls[j][2] = platformTop - 2 - balls[j][5];
                            balls[j][7] = 0;
                            balls[j][9] = 0;
                            balls[j][12] = 0;
                            moveY = false;
                        }
                        break;
                    }

                    // The ring is moved to the position from before this step, so it trails the
                    // ball by one update.
                    if(balls[j][15] == 1)
                    {
                        effects.moveSprite(balls[j][11], balls[j][1], balls[j][2]);
                    }
                    if(balls[j][0] == 0)
                    {
                        effects.deactivate(balls[j][11]);
                    }
                    trailAdded = false;
                    // Trail points are recorded only for a ball in state 1, using the position
                    // before the move; a bouncing ball adds none.
                    if(moveX)
                    {
                        if(balls[j][0] == 1)
                        {
                            trailPoints[trailCount << 1] = balls[j][1];
                            trailAdded = true;
                        }
                        balls[j][1] += stepX;
                    }
                    if(moveY)
                    {
                        if(balls[j][0] == 1)
                        {
                            trailPoints[(trailCount << 1) + 1] = balls[j][2];
                            trailAdded = true;
                        }
                        balls[j][2] += stepY;
                    }
                    if(trailAdded)
                    {
                        // Advances the count only while another pair fits. Example: at 49, 50 < 50
                        // is false, so slot 49 is reused.
                        trailCount = trailCount + 1 < trailPoints.length >> 1 ? trailCount + 1 : trailCount;
                    }
                }
                // Acceleration is applied after the move, so a new speed takes effect next update.
                balls[j][7] += balls[j][9];
                balls[j][8] += balls[j][10];
                // Speed is capped at 20 only in the direction the acceleration pushes.
                if(balls[j][9] > 0 && balls[j][7] > 20)
                {
                    balls[j][7] = 20;
                }
                if(balls[j][9] < 0 && balls[j][7] < -20)
                {
                    balls[j][7] = -20;
                }
                if(balls[j][10] > 0 && balls[j][8] > 20)
                {
                    balls[j][8] = 20;
                }
                if(balls[j][10] < 0 && balls[j][8] < -20)
                {
                    balls[j][8] = -20;
                }
                if(balls[j][0] != 0 && (balls[j][1] < 0 || balls[j][2] < 0 || balls[j][1] > Engine.screenWidth || balls[j][2] > 224))
                {
                    balls[j][0] = 0;
                    missCount++;
                    if(balls[j][1] < 0)
                    {
                        Engine.spawnPopup(balls[j][1], balls[j][2], 12, 0, 1, 0);
                    }
                    if(balls[j][2] < 0)
                    {
                        Engine.spawnPopup(balls[j][1], balls[j][2], 0, 12, 1, 0);
                    }
                    if(balls[j][1] > Engine.screenWidth)
                    {
                        Engine.spawnPopup(balls[j][1], balls[j][2], -12, 0, 1, 0);
                    }
                    if(balls[j][2] > 224)
                    {
                        Engine.spawnPopup(balls[j][1], balls[j][2], 0, -12, 1, 0);
                    }
                }
            }

            Engine.updatePopups();
            Engine.updateParticles(delta);
            bubbleTimer--;
            if(bubbleTimer < 0)
            {
                // Spawns a small random number of particles over the platform, up to 20 pixels
                // above its top.
                int count = Engine.randomRange(0, 3);
                for(int n = 0; n < count; n++)
                {
                    Engine.spawnParticle(Engine.randomRange(0, platformWidth + 0) + 0, platformTop - Engine.randomRange(0, 20), 90, -3, Engine.randomRange(0, 2) == 1 ? 2 : -2, 17);
                }

                bubbleTimer = bubbleInterval;
            }
            // Once time is up the state machine stops running; the scene leaves only on the key
            // after a timeout or when isBonusReady is true, and otherwise keeps returning 101.
            if(isTimeUp())
            {
                if(!isLaunched())
                {
                    selectOption(rankFor(computeScore()));
                }
                return isTimedOut() && Engine.isKeyDown(16) || isBonusReady() ? nextState(advanceLevel(computeScore(), true)) : 101;
            }
            // After the one-shot launch animation 15 ends, the launcher returns to its looping
            // idle animation 12.
            if(launcherSprite.animId == 15 && launcherSprite.isFinished())
            {
                launcherSprite.setAnimation(12, 0, true);
            }
            switch(state)
            {
            case 0:
                // swing the aim between its limits until the key is pressed
                if(angleStep < 0 && aimAngle < minAngle)
                {
                    aimAngle = minAngle;
                    angleStep = -angleStep;
                } else
                if(angleStep > 0 && aimAngle > maxAngle)
                {
                    aimAngle = maxAngle;
                    angleStep = -angleStep;
                }
                aimAngle += angleStep;
                if(Engine.isKeyDown(16))
                {
                    state = 1;
                    // Charging always starts from zero power, whatever the last shot used.
                    power = 0;
                }
                break;

            case 1:
                if(!Engine.isKeyDown(16))
                {
                    // key released: launch a ball with the charged power
                    int startX = launcherX + (Engine.cos(aimAngle) * aimLength / 2 >> 10);
                    int startY = launcherY + (Engine.sin(aimAngle) * aimLength / 2 >> 10);
                    if(power < minPower)
                    {
                        power = minPower;
                    }
                    if(power > maxPower)
                    {
                        power = maxPower;
                    }
                    // Vertical speed is half the clamped power, and horizontal speed keeps the
                    // aim's slope. Example: with cos -512 and sin 887, the offsets are -15 and 25;
                    // power 24 gives speedY 12 and speedX -15*12/25 = -7.
                    int speedY = power / 2;
                    int speedX = (Engine.cos(aimAngle) * aimLength / 2 >> 10) * speedY / (Engine.sin(aimAngle) * aimLength / 2 >> 10);
                    int seed = Engine.randomRange(0, 0x2000000);
                    int n = 0;
                    // Uses the first idle slot; with one slot, a launch while a ball is still
                    // active places nothing.
                    while(n < balls.length)
                    {
                        if(balls[n][0] != 0)
                        {
                            n++;
                            continue;
                        }
                        balls[n][0] = 1;
                        balls[n][1] = startX;
                        balls[n][2] = startY;
                        balls[n][6] = seed;
                        balls[n][7] = speedX;
                        balls[n][8] = speedY;
                        balls[n][9] = 0;
                        balls[n][10] = 0;
                        balls[n][5] = ballRadius;
                        balls[n][3] = ballRadius;
                        balls[n][4] = ballRadius;
                        balls[n][13] = 1;
                        balls[n][14] = 1;
                        balls[n][15] = 0;
                        balls[n][12] = 1;
                        ballSprites[n].setAnimation(9, 0, true);
                        break;
                    }
                    // Entering state 2 stops input until every ball is idle.
                    launcherSprite.setAnimation(15, 0, false);
                    state = 2;
                    if(trailCount != 0)
                    {
                        // Zeroes the whole trail buffer, so draw's x > 10 test skips stale
                        // entries.
                        for(int k = 0; k < 100; k++)
                        {
                            trailPoints[k] = 0;
                        }

                        trailCount = 0;
                    }
                } else
                {
                    // Holding the key adds powerStep each update, up to maxPower.
                    power += powerStep;
                    if(power > maxPower)
                    {
                        power = maxPower;
                    }
                }
                break;

            case 2:
                boolean allIdle = true;
                for(int k = 0; k < balls.length; k++)
                {
                    if(balls[k][0] != 0)
                    {
                        allIdle = false;
                        break;
                    }
                }

                // Targets are re-rolled after every shot, so a knocked target reappears for the
                // next one.
                if(allIdle)
                {
                    resetTargets();
                    state = 0;
                }
                break;

            default:
                break;
            }
        }
        return 101;
    }

    @Override
    public final void dispose()
    {
        // Releases the sprite plane loaded for this scene and empties the shared engine effect and
        // particle lists, which would otherwise keep this scene's items.
        Engine.releaseSprite(53, 0);
        Engine.clearEffects();
        Engine.clearParticles();
        effects.clear();
        sceneSprite = null;
        backgroundSprite = null;
        launcherSprite = null;
        launcherTopSprite = null;
        gaugeSprite = null;
        for(int i = 0; i < ballSprites.length; i++)
        {
            ballSprites[i] = null;
        }

    }

    @Override
    public final void keyPressed(int keys)
    {
        Engine.handleKey(keys);
    }

    @Override
    public final void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        frameCount++;
        // One scene sprite is reused: the animation is switched per layer (scene, platform, table,
        // then targets) and painted at each offset.
        sceneSprite.setAnimation(0, 0, false);
        sceneSprite.setOffset(0, 0);
        sceneSprite.paint(g);
        sceneSprite.setAnimation(platformAnim, 0, false);
        sceneSprite.setOffset(0, 0);
        sceneSprite.paint(g);
        sceneSprite.setAnimation(tableAnim, 0, false);
        sceneSprite.setOffset(0, 0);
        sceneSprite.paint(g);
        sceneSprite.setAnimation(8, 0, false);
        for(int i = 0; i < targets.length; i++)
        {
            if(targets[i][2] != 0)
            {
                sceneSprite.setOffset(targets[i][0], targets[i][1]);
                sceneSprite.paint(g);
            }
        }

        // The looping background sprite is painted after the targets, so it overlays them.
        backgroundSprite.paint(g);
        if(!isLaunched())
        {
            launcherSprite.setOffset(launcherX, launcherY);
            launcherTopSprite.setOffset(launcherX, launcherY);
            // During the launch animation only the launcher body is drawn, without its top part.
            if(launcherSprite.animId == 15)
            {
                launcherSprite.paint(g);
            } else
            {
                launcherSprite.paint(g);
                launcherTopSprite.paint(g);
            }
            if(state != 2)
            {
                // dashed aiming line, cut off at the table top
                int segment = (Engine.screenHeight << 1) / 60;
                int x0 = launcherX;
                int y0 = launcherY;
                int n = 0;
                for(int length = segment; n < 60; length += segment)
                {
                    g.setColor(0xff0000);
                    int x1 = launcherX + (Engine.cos(aimAngle) * length / 2 >> 10);
                    int y1 = launcherY + (Engine.sin(aimAngle) * length / 2 >> 10);
                    if(n % 2 == 0)
                    {
                        if(y0 > tableTop)
                        {
                            break;
                        }
                        if(y1 > tableTop)
                        {
                            y1 = tableTop;
                        }
                        g.drawLine(x0 - 1, y0, x1 - 1, y1);
                        g.drawLine(x0, y0, x1, y1);
                        g.drawLine(x0 + 1, y0, x1 + 1, y1);
                        if(y1 == tableTop)
                        {
                            break;
                        }
                    }
                    x0 = x1;
                    y0 = y1;
                    n++;
                }

                if(state == 1)
                {
                    // power gauge shaded from the start to the end colour
                    int level = power;
                    // Total colour distance between the end colours is spread over the current
                    // power rows. With the defaults, range is 222 + 222 = 444; power 20 gives a
                    // step of 22.
                    int range = Math.abs(startRed - endRed) + Math.abs(startGreen - endGreen) + Math.abs(startBlue - endBlue);
                    int colorStep = level != 0 ? range / level : 0;
                    for(int row = 0; row < level; row++)
                    {
                        int baseBlue = startBlue;
                        int green = startGreen;
                        int red = startRed;
                        int blue = baseBlue + colorStep * row;
                        int overflow;
                        // Blue saturates at 255 and the excess is taken from green. Example: row
                        // 12 at step 22 gives blue 297, so blue is 255 and green is 255 - 42 =
                        // 213.
                        if(blue > 255)
                        {
                            overflow = blue - 255;
                            blue = 255;
                        } else
                        {
                            overflow = 0;
                        }
                        g.setColor(red, overflow > 0 ? green - overflow : green, blue);
                        g.fillRect(powerBarX - powerBarWidth / 2, powerBarY - row, powerBarWidth, 1);
                    }

                    gaugeSprite.setOffset(powerBarX, powerBarY);
                    gaugeSprite.paint(g);
                }
            }
        }
        for(int k = 0; k < balls.length; k++)
        {
            if(balls[k][0] == 1)
            {
                // The ball sprite is shifted down by [5] from the ball position when painted.
                ballSprites[k].setOffset(balls[k][1], balls[k][2] + balls[k][5]);
                ballSprites[k].paint(g);
            } else
            if(balls[k][0] == 2)
            {
                ballSprites[k].setOffset(balls[k][1], balls[k][2] + balls[k][5]);
                ballSprites[k].paint(g);
            }
        }

        if(trailCount > 0)
        {
            for(int k = 0; k < trailCount; k++)
            {
                g.setColor(0);
                // Entries with x at or below 10 are skipped, which includes cleared zero slots.
                if(trailPoints[k << 1] > 10)
                {
                    trailSprite.setOffset(trailPoints[k << 1], trailPoints[(k << 1) + 1]);
                    trailSprite.paint(g);
                }
            }

        }
        effects.paint(g);
        Engine.paintEffects(g);
        Engine.paintParticles(g);
        Engine.paintPopups(g);
        paintStage(g);
    }

    @Override
    public final boolean setUp()
    {
        // Per-difficulty setup comes first; aimAngle is set again once the angle limits are
        // measured.
        startLevel(12);
        missCount = 0;
        hitCount = 0;
        switch(getDelay())
        {
        case 1:
            targetCount = 2;
            platformAnim = 1;
            tableAnim = 5;
            angleStep = -1;
            requiredHits = 1;
            break;

        case 2:
            targetCount = 2;
            platformAnim = 1;
            tableAnim = 5;
            angleStep = -1;
            aimAngle = maxAngle;
            requiredHits = 2;
            break;

        case 3:
            targetCount = 1;
            platformAnim = 2;
            tableAnim = 6;
            angleStep = -2;
            aimAngle = maxAngle;
            requiredHits = 2;
            break;

        case 4:
            targetCount = 1;
            platformAnim = 2;
            tableAnim = 6;
            angleStep = -2;
            aimAngle = maxAngle;
            requiredHits = 3;
            break;

        case 5:
            targetCount = 1;
            platformAnim = 3;
            tableAnim = 7;
            angleStep = -2;
            aimAngle = maxAngle;
            requiredHits = 3;
            break;

        default:
            break;
        }
        targets = new int[targetCount][4];
        sceneSprite = new SpriteLayer();
        sceneSprite.setPlane(53, 0);
        sceneSprite.setAnimation(platformAnim, 0, false);
        sceneSprite.computeBounds();
        // The platform is measured from its animation bounds; its width is the right bound,
        // because collide places it at x 0.
        platformHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) + 1;
        platformWidth = SpriteLayer.bounds[2];
        platformTop = 224 - platformHeight;
        sceneSprite.setAnimation(tableAnim, 0, false);
        sceneSprite.computeBounds();
        int left = SpriteLayer.bounds[0];
        int top = SpriteLayer.bounds[1];
        int right = SpriteLayer.bounds[2];
        int rightTop = SpriteLayer.bounds[1];
        // Distances from the launcher to the table's left and right upper corners, both using the
        // table's top bound, feed the acos calls that turn the corner directions into angle
        // limits.
        int leftDx2 = (launcherX - left) * (launcherX - left);
        int leftDy = launcherY - top;
        int leftDistance = Engine.integerSqrt((launcherY - top) * leftDy + leftDx2);
        int rightDx2 = (launcherX - right) * (launcherX - right);
        int rightDy = launcherY - rightTop;
        int rightDistance = Engine.integerSqrt((launcherY - rightTop) * rightDy + rightDx2);
        // aim limits point at the table's upper corners
        maxAngle = Engine.acos((left - launcherX << 10) / leftDistance) - 5;
        minAngle = Engine.acos((right - launcherX << 10) / rightDistance) + 5;
        aimAngle = maxAngle;
        tableWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0];
        tableHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) + 1;
        tableX = SpriteLayer.bounds[0];
        tableTop = 224 - tableHeight;
        sceneSprite.setAnimation(8, 0, false);
        sceneSprite.computeBounds();
        targetHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) - 2;
        targetWidth = (SpriteLayer.bounds[2] - SpriteLayer.bounds[0]) + 1;
        backgroundSprite = new SpriteLayer();
        backgroundSprite.setOffset(0, 0);
        backgroundSprite.setPlane(53, 0);
        backgroundSprite.setAnimation(4, 0, true);
        launcherSprite = new SpriteLayer();
        launcherSprite.setPlane(53, 0);
        launcherSprite.setAnimation(12, 0, false);
        launcherTopSprite = new SpriteLayer();
        launcherTopSprite.setPlane(53, 0);
        launcherTopSprite.setAnimation(14, 0, false);
        for(int n = 0; n < ballSprites.length; n++)
        {
            ballSprites[n] = new SpriteLayer();
            ballSprites[n].setPlane(53, 0);
        }

        ballSprites[0].setAnimation(9, 0, true);
        ballSprites[0].computeBounds();
        // The ball size comes from how far the ball sprite reaches above its anchor. Example: a
        // top bound of -20 gives 10 - 3 = 7.
        ballRadius = (-SpriteLayer.bounds[1]) / 2 - 3;
        gaugeSprite = new SpriteLayer();
        gaugeSprite.setPlane(53, 0);
        gaugeSprite.setAnimation(13, 0, false);
        gaugeSprite.computeBounds();
        // The gauge's inner height, less an 8 pixel frame, sets the power range: maxPower is that
        // height and minPower a third of it.
        powerBarHeight = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) - 8;
        maxPower = powerBarHeight;
        minPower = powerBarHeight / 3;
        powerBarX = launcherX - 50;
        powerBarY = launcherY + powerBarHeight / 3;
        // From here on powerBarHeight is kept in 1024 fixed point.
        powerBarHeight <<= 10;
        trailSprite = new SpriteLayer();
        trailSprite.setPlane(53, 0);
        trailSprite.setAnimation(26, 0, false);
        Engine.resetKey(16);
        Engine.setMaxEffects(5);
        Engine.setMaxPopups(5);
        // The engine's ground is set at the platform top, the same line used for platformTop.
        Engine.setGroundLevel(53, 0, 224 - platformHeight);
        bubbleTimer = bubbleInterval;
        // The pool must exist before resetTargets, which clears and fills it.
        effects = new SpritePool(53, 0, 23, 4, 3);
        resetTargets();
        trailPoints = new int[100];
        return false;
    }

}
