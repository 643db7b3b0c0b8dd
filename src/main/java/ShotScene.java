/*
 * Runs a round with two shooters: a left one anchored at (40, 110) and a right one at (screenWidth
 * - 40, 110). Each swings an aim angle, fires on a key, extends along that angle and retracts.
 * update drives the stage and steps the stepA and stepB state machines while
 * GameScene5.isFinished() holds and isTimeUp() does not, tallying misses and hits for
 * computeScore. draw paints a dotted aim guide and stores its length in rangeLimit or armRange,
 * which update's firing tests then read. setUp must run first, since it builds the sprite layers
 * and bounds both methods use.
 */
import javax.microedition.lcdui.Graphics;

public final class ShotScene extends GameScene5
{

    /**
     * Score inputs: missCount rises once per missed shot, hits by 1 per connecting shot and by 2
     * per combined shot, and hitCount once per combined shot.
     */
    private int missCount;
    private int hits;
    private int hitCount;
    private int targetHits;
    /**
     * Frames left until tickJitter re-rolls speedX and speedY, the divisors in swingAngleA and
     * swingAngleB.
     */
    private int jitterTimerX;
    private int speedX;
    private int jitterTimerY;
    private int speedY;
    private SpriteLayer marker;
    private SpriteLayer bow4;
    private SpriteLayer bow5;
    private SpriteLayer bow6;
    /**
     * Position of the left shooter's layer; posX2 and posY2 play the same role for the right one.
     */
    private int x2;
    private int y2;
    private int width;
    private int height;
    private int speedA;
    /**
     * Set to 40 by restartShooterA; it is both the number of sub-steps per frame while the shot
     * extends and the distance retracted per frame.
     */
    private int countdownA;
    private int stepA;
    /**
     * Guide length written by draw in step 2 and used as the bound of the left shooter's firing
     * test; armRange does the same for the right shooter.
     */
    private int rangeLimit;
    /**
     * Distance the left shooter has extended along angle; posXB is the right shooter's.
     */
    private int posX;
    private int posX2;
    private int posY2;
    private boolean hitFlag;
    private boolean hitFlagB;
    private int angle;
    private int angularSpeed;
    private int radius;
    /**
     * True while combined mode is up; set together with a fresh cooldown by setActive.
     */
    private boolean active;
    private int speedBase;
    private int radiusB;
    private int angleB;
    private int angularSpeedB;
    private int armRange;
    private int countdownB;
    private int stepB;
    private int height2;
    private int missTimer;
    private int holdTimer;
    /**
     * Edges of bow6 animation 1, read in setUp; clampToBounds snaps guide points to them.
     */
    private int boundsBottom;
    private int boundsTop;
    private int boundsRight;
    private int initialX;
    private int boundsLeft;
    private int anchorX;
    private int missTimerB;
    private int holdTimerB;
    private int posXB;
    /**
     * Reset to cooldownReset by setActive and lowered by update's mode check; in step 7 the swing
     * resumes only once it is below zero.
     */
    private int cooldown;
    private int cooldownReset;
    /**
     * Two-element scratch array that receives the point clampToBounds snaps to.
     */
    private int clampedPoint[];

    public ShotScene()
    {
        initialX = 0;
        clampedPoint = new int[2];
    }

    /**
     * Every toggle restarts cooldown, so leaving combined mode waits at least cooldownReset + 1
     * frames: 10 becomes -1 on the eleventh decrement.
     */
    private void setActive(boolean flag)
    {
        active = flag;
        cooldown = cooldownReset;
    }

    // Clamps a point of the aim guide to the edge of the target box or to the floor line.
    private boolean clampToBounds(int x, int y, int pos[], int angleRef)
    {
        // Inside the box, Engine.rectEdge picks an edge and the switch maps 1 to left, 2 to right,
        // 3 to top and 4 to bottom. The snapped point goes to pos and the method returns true.
        // Outside the box, any y at or past 224 snaps to 224 and also returns true. Otherwise pos
        // is untouched and the result is false.
        boolean flag = false;
        if(x >= boundsLeft && x <= boundsRight && y >= boundsTop && y <= boundsBottom)
        {
            int edge = Engine.rectEdge(x, y, 1, boundsLeft, boundsTop, boundsRight - boundsLeft, boundsBottom - boundsTop);
            switch(edge)
            {
            case 1: // '\001'
                x = boundsLeft;
                break;

            case 2: // '\002'
                x = boundsRight;
                break;

            case 3: // '\003'
                y = boundsTop;
                break;

            case 4: // '\004'
                y = boundsBottom;
                break;
            }
            pos[0] = x;
            pos[1] = y;
            flag = true;
        } else
        if(y >= 224)
        {
            pos[0] = x;
            pos[1] = 224;
            flag = true;
        }
        return flag;
    }

    private int computeScore()
    {
        // Example: missCount 2, hitCount 1, targetHits 10, hits 7 gives 100 - 26 + 5 = 79, then
        // minus 3 * 15 = 34, before clamp100.
        int score = 100 - 13 * missCount + 5 * hitCount;
        int shortfall = targetHits - hits;
        if(shortfall > 0)
            score -= shortfall * 15;
        // update passes the clamped score to rankFor and advanceLevel.
        return GameScene5.clamp100(score);
    }

    /**
     * Sends the left shooter back to step 0, where update replays its slide in from x 0. Called
     * from setUp and after the retract animation ends.
     */
    private void restartShooterA()
    {
        bow5.reset();
        countdownA = 40;
        stepA = 0;
    }

    /**
     * Same for the right shooter, whose step 0 places it at initialX.
     */
    private void restartShooterB()
    {
        bow4.reset();
        countdownB = 40;
        stepB = 0;
    }

    /**
     * Adds angularSpeed / speedX each frame with integer division and bounces between 35 and 110
     * by flipping the sign of speedA. Example: speedA 6 and speedX 3 move 2 per frame, and an
     * angle past 110 is set to 110 and then moves down.
     */
    private void swingAngleA(int delta)
    {
        angle += angularSpeed / speedX;
        if(angularSpeed > 0)
        {
            if(angle > 110)
            {
                angle = 110;
                angularSpeed = -speedA;
            }
        } else
        if(angularSpeed != 0 && angularSpeed < 0 && angle < 35)
        {
            angle = 35;
            angularSpeed = speedA;
        }
    }

    /**
     * Picks the start angle with Engine.randomRange(35, 110) and always begins swinging downward;
     * randomizeAngleB begins upward.
     */
    private void randomizeAngleA()
    {
        angle = Engine.randomRange(35, 110);
        angularSpeed = -speedA;
    }

    /**
     * Mirror of swingAngleA for the right shooter: it bounces between 70 and 145, moving speedBase
     * over speedY per frame.
     */
    private void swingAngleB(int delta)
    {
        angleB += angularSpeedB / speedY;
        if(angularSpeedB > 0)
        {
            if(angleB > 145)
            {
                angleB = 145;
                angularSpeedB = -speedBase;
            }
        } else
        if(angularSpeedB != 0 && angularSpeedB < 0 && angleB < 70)
        {
            angleB = 70;
            angularSpeedB = speedBase;
        }
    }

    private void randomizeAngleB()
    {
        angleB = Engine.randomRange(70, 145);
        angularSpeedB = speedBase;
    }

    private void tickJitter()
    {
        // Jitter runs only at delay 5. At other delays speedX and speedY stay at the 1 set in
        // setUp.
        if(GameScene5.getDelay() != 5)
            return;
        // Each timer drops by one per call. Once it is below zero, the speed is re-rolled with
        // randomRange(1, 3) and the timer with randomRange(10, 30). setUp zeroes both timers and
        // calls this once, so delay 5 starts with rolled speeds.
        jitterTimerX--;
        if(jitterTimerX < 0)
        {
            speedX = Engine.randomRange(1, 3);
            jitterTimerX = Engine.randomRange(10, 30);
        }
        jitterTimerY--;
        if(jitterTimerY < 0)
        {
            speedY = Engine.randomRange(1, 3);
            jitterTimerY = Engine.randomRange(10, 30);
        }
    }

    @Override
    public final int update(int delta)
    {
        // Stage, effects and popups advance every frame, before any shooter logic.
        GameScene5.updateStage(delta);
        Engine.updateEffects(delta);
        Engine.updatePopups();
        {
            // Shooter logic runs only while isFinished() holds and isTimeUp() does not; every path
            // except the level advance returns 101.
            if(GameScene5.isFinished())
            {
                if(GameScene5.isTimeUp())
                {
                    // rankFor receives the score only while isLaunched() is false.
                    if(!GameScene5.isLaunched())
                        GameScene5.selectOption(GameScene5.rankFor(computeScore()));
                    // The level advances when isTimedOut() holds and key 16 is held, or
                    // whenever isBonusReady() is true.
                    if(GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady())
                        return GameScene5.nextState(GameScene5.advanceLevel(computeScore(), true));
                    return 101 ;
                }
                // Left shooter: 0 starts animation 2 at (0, 110); 1 slides right 10 per frame to x
                // 40 and picks an angle; 2 swings and waits for key 64; 3 extends; 6 holds after a
                // hit; 4 retracts; 5 waits for the retract animation and restarts; 7 to 10 form
                // the combined mode.
                switch(stepA)
                {
                case 0: // '\0'
                    bow5.setAnimation(2, 0, false);
                    x2 = 0;
                    y2 = 110;
                    stepA = 1;
                    break;

                case 1: // '\001'
                    x2 += 10;
                    if(x2 > 40)
                    {
                        x2 = 40;
                        randomizeAngleA();
                        stepA = 2;
                    }
                    break;

                case 2: // '\002'
                    swingAngleA(delta);
                    if(Engine.isKeyDown(64))
                    {
                        posX = 0;
                        int dist = 0;
                        boolean flag = false;
                        // Predicts the shot by walking the aim line in steps of 10 up to
                        // rangeLimit, passing the fixed point (66, 179) and a width by height box
                        // centred on each sample to Engine.pointInRect. Example: rangeLimit 210
                        // gives 21 samples at distances 0 to 200. With rangeLimit still 0 no
                        // sample is taken, so the shot takes the miss path.
                        for(int n = 0; n < rangeLimit; n += 10)
                        {
                            int px = 40 + (Engine.cos(angle) * dist / 2 >> 10);
                            int py = 110 + (Engine.sin(angle) * dist / 2 >> 10);
                            dist += 10;
                            if(!Engine.pointInRect(66, 179, ((px - width / 2) + 1) - 1, px + width / 2, py - height / 2, py + height / 2))
                                continue;
                            flag = true;
                            break;
                        }

                        // A predicted hit forces angle to 67, so the extension runs along that
                        // angle; a miss sets missTimer to 4 for counting the miss.
                        if(flag)
                        {
                            hitFlag = true;
                            angle = 67;
                        } else
                        {
                            hitFlag = false;
                            missTimer = 4;
                        }
                        stepA = 3;
                    }
                    break;

                case 3: // '\003'
                    // Runs countdownA (40) sub-steps per frame. A miss extends 1 per sub-step and
                    // counts the miss only when missTimer reaches -1, the fifth sub-step, so each
                    // shot counts once. A hit extends by n per sub-step, up to 0 + 1 + ... + 39 =
                    // 780 in one frame.
                    for(int n = 0; n < countdownA; n++)
                    {
                        if(!hitFlag)
                        {
                            posX++;
                            missTimer--;
                            if(missTimer == -1)
                            {
                                Engine.spawnPopup(x2, y2, 0, -12, 1, 0);
                                missCount++;
                            }
                        } else
                        {
                            posX += n;
                        }
                        // The test uses x2, y2 from the previous sub-step. A hit switches to
                        // animation 3, which also stops the position updates below.
                        if(Engine.pointInRect(66, 179, ((x2 - width / 2) + 1) - 1, x2 + width / 2, y2 - height / 2, y2 + height / 2))
                        {
                            bow5.setAnimation(3, bow5.flags, false);
                            holdTimer = 3;
                            Engine.spawnEffect(x2, y2, 57, 0, 9, 0);
                            if(hitFlag)
                                Engine.spawnPopup(x2, y2, 0, -12, 1, 2);
                            hits++;
                            stepA = 6;
                            break;
                        }
                        // Passing 224 caps posX at rangeLimit - height and switches to step 4; the
                        // rest of this frame's sub-steps still run.
                        if(posX + height > 224)
                        {
                            posX = rangeLimit - height;
                            stepA = 4;
                        }
                        if(bow5.animId != 3)
                        {
                            x2 = 40 + (Engine.cos(angle) * posX / 2 >> 10);
                            y2 = 110 + (Engine.sin(angle) * posX / 2 >> 10);
                        }
                    }

                    break;

                // Holds the hit pose for 4 frames, as holdTimer goes from 3 down to -1, then
                // retracts.
                case 6: // '\006'
                    holdTimer--;
                    if(holdTimer < 0)
                        stepA = 4;
                    break;

                // Retracts countdownA per frame. Below zero, a layer still on animation 2 (a miss)
                // re-aims at a new random angle. After a hit (animation 3) it plays animation 4
                // and waits in step 5.
                case 4: // '\004'
                    posX -= countdownA;
                    if(posX < 0)
                        if(bow5.animId == 2)
                        {
                            posX = 0;
                            randomizeAngleA();
                            stepA = 2;
                        } else
                        {
                            bow5.setAnimation(4, bow5.flags, false);
                            stepA = 5;
                        }
                    x2 = 40 + (Engine.cos(angle) * posX / 2 >> 10);
                    y2 = 110 + (Engine.sin(angle) * posX / 2 >> 10);
                    break;

                case 5: // '\005'
                    bow5.updateFrame(delta);
                    if(bow5.isFinished())
                        restartShooterA();
                    break;

                // In combined mode the angle holds still until cooldown drops below zero.
                case 7: // '\007'
                    if(cooldown < 0)
                        swingAngleA(delta);
                    break;

                // Combined shot: slides right 20 per frame until its box reaches the screen
                // centre, then adds one hitCount and two hits and holds in step 9.
                case 8: // '\b'
                    x2 += 20;
                    if(x2 > Engine.screenWidth / 2 - width / 2)
                    {
                        x2 = Engine.screenWidth / 2 - width / 2;
                        bow5.setAnimation(3, bow5.flags, false);
                        Engine.spawnPopup(Engine.screenWidth / 2, y2, 0, -12, 1, 2);
                        hitCount++;
                        hits += 2;
                        Engine.spawnEffect(Engine.screenWidth / 2, y2, 57, 0, 9, 0);
                        holdTimer = 3;
                        stepA = 9;
                    }
                    break;

                case 9: // '\t'
                    holdTimer--;
                    if(holdTimer < 0)
                        stepA = 10;
                    break;

                // Slides back 10 per frame to x 40 and then ends as after a hit.
                case 10: // '\n'
                    x2 -= 10;
                    if(x2 < 40)
                    {
                        x2 = 40;
                        bow5.setAnimation(4, bow5.flags, false);
                        stepA = 5;
                    }
                    break;
                }
                // The right shooter mirrors the left. It enters from initialX down to anchorX,
                // fires on key 32, tests the fixed point (170, 179), forces angleB to 111 on a
                // predicted hit and uses armRange and countdownB.
                switch(stepB)
                {
                case 0: // '\0'
                    bow4.setAnimation(2, 2, false);
                    posX2 = initialX;
                    posY2 = 110;
                    stepB = 1;
                    break;

                case 1: // '\001'
                    posX2 -= 10;
                    if(posX2 < anchorX)
                    {
                        posX2 = anchorX;
                        randomizeAngleB();
                        stepB = 2;
                    }
                    break;

                case 2: // '\002'
                    swingAngleB(delta);
                    // The right shooter fires on key 32, where the left uses key 64.
                    if(Engine.isKeyDown(32))
                    {
                        posXB = 0;
                        int dist = 0;
                        boolean flag1 = false;
                        for(int n = 0; n < armRange; n += 10)
                        {
                            int px = anchorX + (Engine.cos(angleB) * dist / 2 >> 10);
                            int py = 110 + (Engine.sin(angleB) * dist / 2 >> 10);
                            dist += 10;
                            if(!Engine.pointInRect(170, 179, ((px - width / 2) + 1) - 1, px + width / 2, py - height / 2, py + height / 2))
                                continue;
                            flag1 = true;
                            break;
                        }

                        if(flag1)
                        {
                            hitFlagB = true;
                            angleB = 111;
                        } else
                        {
                            hitFlagB = false;
                            missTimerB = 4;
                        }
                        stepB = 3;
                    }
                    break;

                case 3: // '\003'
                    for(int n = 0; n < countdownB; n++)
                    {
                        if(!hitFlagB)
                        {
                            posXB++;
                            missTimerB--;
                            if(missTimerB == -1)
                            {
                                Engine.spawnPopup(posX2, posY2, 0, -12, 1, 0);
                                missCount++;
                            }
                        } else
                        {
                            posXB += n;
                        }
                        if(Engine.pointInRect(170, 179, ((posX2 - width / 2) + 1) - 1, posX2 + width / 2, posY2 - height / 2, posY2 + height / 2))
                        {
                            bow4.setAnimation(3, bow4.flags, false);
                            Engine.spawnEffect(posX2, posY2, 57, 0, 9, 1);
                            if(hitFlagB)
                                Engine.spawnPopup(posX2, posY2, 0, -12, 1, 2);
                            hits++;
                            holdTimerB = 3;
                            stepB = 6;
                            break;
                        }
                        if(posXB + height > 224)
                        {
                            posXB = armRange - height;
                            stepB = 4;
                        }
                        if(bow4.animId != 3)
                        {
                            posX2 = anchorX + (Engine.cos(angleB) * posXB / 2 >> 10);
                            posY2 = 110 + (Engine.sin(angleB) * posXB / 2 >> 10);
                        }
                    }
                    break;

                case 6: // '\006'
                    holdTimerB--;
                    if(holdTimerB < 0)
                        stepB = 4;
                    break;

                case 4: // '\004'
                    posXB -= countdownB;
                    if(posXB < 0)
                        if(bow4.animId == 2)
                        {
                            posXB = 0;
                            randomizeAngleB();
                            stepB = 2;
                        } else
                        {
                            bow4.setAnimation(4, bow4.flags, false);
                            stepB = 5;
                        }
                    posX2 = anchorX + (Engine.cos(angleB) * posXB / 2 >> 10);
                    posY2 = 110 + (Engine.sin(angleB) * posXB / 2 >> 10);
                    break;

                case 5: // '\005'
                    bow4.updateFrame(delta);
                    if(bow4.isFinished())
                        restartShooterB();
                    break;

                case 7: // '\007'
                    if(cooldown < 0)
                        swingAngleB(delta);
                    break;

                // The right shooter's combined slide stops at the centre plus width / 2 and adds
                // no score; the left shooter's step 8 does the scoring.
                case 8: // '\b'
                    posX2 -= 20;
                    if(posX2 < Engine.screenWidth / 2 + width / 2)
                    {
                        posX2 = Engine.screenWidth / 2 + width / 2;
                        bow4.setAnimation(3, bow4.flags, false);
                        Engine.spawnEffect(Engine.screenWidth / 2, posY2, 57, 0, 9, 1);
                        holdTimerB = 3;
                        stepB = 9;
                    }
                    break;

                case 9: // '\t'
                    holdTimerB--;
                    if(holdTimerB < 0)
                        stepB = 10;
                    break;

                case 10: // '\n'
                    // Subtracting -10 moves the shooter right by 10 per frame, back toward
                    // anchorX.
                    posX2 -= -10;
                    if(posX2 > anchorX)
                    {
                        posX2 = anchorX;
                        bow4.setAnimation(4, bow4.flags, false);
                        stepB = 5;
                    }
                    break;
                }
                // Combined mode starts only when both shooters are in step 2 and each angle lies
                // within 3 of a swing limit: angle below 38 (limit 35) and angleB above 142 (limit
                // 145).
                if(angle < 38 && angleB > 142 && stepB == 2 && stepA == 2)
                {
                    stepB = 7;
                    stepA = 7;
                    setActive(true);
                } else
                if(--cooldown < 0 && (angle > 38 || angleB < 142) && stepB == 7 && stepA == 7)
                {
                    // This exit needs --cooldown below zero. That decrement runs first in the
                    // test, so cooldown falls on every frame the entry test fails, in combined
                    // mode or not. Both shooters go back to aiming once it is below zero and
                    // either angle has left its window.
                    stepB = 2;
                    stepA = 2;
                    setActive(false);
                }
                // While active, the marker animates and key 16 fires the combined shot, sending
                // both shooters to step 8 and clearing active.
                if(active)
                {
                    marker.updateFrame(delta);
                    if(Engine.isKeyDown(16))
                    {
                        stepA = 8;
                        stepB = 8;
                        setActive(false);
                    }
                }
                // Runs after both swings have used this frame's speedX and speedY.
                tickJitter();
            }
        }
        return 101 ;
    }

    /**
     * Drops the four layers. update and draw dereference them, so neither may run again until
     * setUp is called.
     */
    @Override
    public final void dispose()
    {
        Engine.releaseSprite(57, 0);
        Engine.clearPopups();
        Engine.clearEffects();
        bow6 = null;
        bow5 = null;
        bow4 = null;
        marker = null;
    }

    @Override
    public final void keyPressed(int keys)
    {
        Engine.handleKey(keys);
    }

    @Override
    public final void draw(Graphics g)
    {
        // Clears to black, then paints bow6 animations 0 and 1 at the origin before the shooters.
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        bow6.setOffset(0, 0);
        bow6.setAnimation(0, 0, false);
        bow6.paint(g);
        bow6.setOffset(0, 0);
        bow6.setAnimation(1, 0, false);
        bow6.paint(g);
        // The aim guide and the bow6 animation 6 indicator appear only in step 2 while
        // isLaunched() is false; every step then falls through to paint bow5 at (x2, y2).
        switch(stepA)
        {
        case 2: // '\002'
            if(!GameScene5.isLaunched())
            {
                // dotted aim guide
                int lastX = x2;
                int lastY = y2;
                // The step is twice the screen height over 60, for example 10 for a height of 300.
                // Only even samples are tested and drawn, which gives dashes. Each dash is three
                // lines offset by -1, 0 and +1 in x, drawn only within radius of the anchor (40,
                // 110).
                int step = (Engine.screenHeight << 1) / 60;
                int dist = step;
                int n = 0;
                while(n < 60) 
                {
                    g.setColor(0xff0000);
                    int px = x2 + (Engine.cos(angle) * dist / 2 >> 10);
                    int py = y2 + (Engine.sin(angle) * dist / 2 >> 10);
                    if(n % 2 == 0)
                    {
                        // A true result ends the guide where it meets the target box or the 224
                        // line.
                        if(clampToBounds(px, py, clampedPoint, angle))
                            break;
                        if(Engine.integerSqrt((px - 40) * (px - 40) + (py - 110) * (py - 110)) < radius)
                        {
                            g.drawLine(lastX - 1, lastY, px - 1, py);
                            g.drawLine(lastX, lastY, px, py);
                            lastX++;
                            g.drawLine(lastX, lastY, px + 1, py);
                        }
                    }
                    lastY = py;
                    lastX = px;
                    dist += step;
                    n++;
                }
                // dist is the distance of the sample that stopped the loop, or step times 61 after
                // all 60 samples. With step 10, a stop at sample 20 stores 210, which update then
                // reads as rangeLimit.
                rangeLimit = dist;
                // The indicator sits above the shooter, raised by half the shot height plus half
                // the height of animation 6.
                bow6.setOffset(x2, y2 - height / 2 - height2 / 2);
                bow6.setAnimation(6, 0, false);
                bow6.paint(g);
            }
            // fall through

        default:
            bow5.setOffset(x2, y2);
            bow5.paint(g);
            break;
        }
        // While bow5 plays animation 4, bow6 animation 1 is painted over it again.
        if(bow5.animId == 4)
        {
            bow6.setOffset(0, 0);
            bow6.setAnimation(1, 0, false);
            bow6.paint(g);
        }
        // Same guide for the right shooter, measured from anchorX and radiusB and stored in
        // armRange.
        switch(stepB)
        {
        case 2: // '\002'
            if(!GameScene5.isLaunched())
            {
                boolean flag1 = false;
                int lastX = posX2;
                int lastY = posY2;
                int step = (Engine.screenHeight << 1) / 60;
                int dist = step;
                int n = 0;
                while(n < 60)
                {
                    g.setColor(0xff0000);
                    int px = posX2 + (Engine.cos(angleB) * dist / 2 >> 10);
                    int py = posY2 + (Engine.sin(angleB) * dist / 2 >> 10);
                    if(n % 2 == 0)
                    {
                        flag1 = clampToBounds(px, py, clampedPoint, angleB);
                        if(flag1)
                            break;
                        if(Engine.integerSqrt((px - anchorX) * (px - anchorX) + (py - 110) * (py - 110)) < radiusB)
                        {
                            g.drawLine(lastX - 1, lastY, px - 1, py);
                            g.drawLine(lastX, lastY, px, py);
                            lastX++;
                            g.drawLine(lastX, lastY, px + 1, py);
                        }
                        if(flag1)
                            break;
                    }
                    lastY = py;
                    lastX = px;
                    dist += step;
                    n++;
                }
                armRange = dist;
                bow6.setOffset(posX2, posY2 - height / 2 - height2 / 2);
                bow6.setAnimation(5, 0, false);
                bow6.paint(g);
            }
            // fall through

        default:
            bow4.setOffset(posX2, posY2);
            bow4.paint(g);
            break;
        }
        if(bow4.animId == 4)
        {
            bow6.setOffset(0, 0);
            bow6.setAnimation(1, 0, false);
            bow6.paint(g);
        }
        // The marker shows at screen centre, y 110, only in combined mode before launch.
        if(active && !GameScene5.isLaunched())
        {
            marker.setOffset(Engine.screenWidth / 2, 110);
            marker.paint(g);
        }
        // Effects, popups and the stage overlay paint last, on top of everything else.
        Engine.paintEffects(g);
        Engine.paintPopups(g);
        GameScene5.paintStage(g);
    }

    @Override
    public final boolean setUp()
    {
        GameScene5.startLevel(16);
        bow6 = new SpriteLayer();
        bow6.setPlane(57, 0);
        bow6.setAnimation(1, 0, false);
        // computeBounds writes into the shared static SpriteLayer.bounds, so each read must
        // directly follow its own call. The reads give first the target box from animation 1, then
        // height2 from animation 6, then the shot box from bow4's animation 2.
        bow6.computeBounds();
        boundsLeft = SpriteLayer.bounds[0];
        boundsRight = SpriteLayer.bounds[2];
        boundsTop = SpriteLayer.bounds[1];
        boundsBottom = SpriteLayer.bounds[3];
        bow6.setAnimation(6, 0, false);
        bow6.computeBounds();
        height2 = SpriteLayer.bounds[3] - SpriteLayer.bounds[1];
        bow5 = new SpriteLayer();
        bow5.setPlane(57, 0);
        bow4 = new SpriteLayer();
        bow4.setPlane(57, 0);
        bow4.setAnimation(2, 0, false);
        bow4.computeBounds();
        // These width and height values, from the right shooter's animation 2, serve both
        // shooters' hit boxes and the 224 limit test.
        width = SpriteLayer.bounds[2] - SpriteLayer.bounds[0];
        height = SpriteLayer.bounds[3] - SpriteLayer.bounds[1];
        marker = new SpriteLayer();
        marker.setPlane(57, 0);
        marker.setAnimation(7, 0, true);
        // The right shooter enters from the right screen edge and stops 40 short of it, mirroring
        // the left shooter's x 40.
        initialX = Engine.screenWidth;
        anchorX = Engine.screenWidth - 40;
        missCount = 0;
        hits = 0;
        hitCount = 0;
        switch(GameScene5.getDelay())
        {
        case 1: // '\001'
        case 2: // '\002'
        {
            targetHits = 8;
            speedA = 2;
            speedBase = 2;
            radius = 60;
            radiusB = 60;
            speedX = 1;
            speedY = 1;
            cooldownReset = 15;
            break;
        }

        case 3: // '\003'
        case 4: // '\004'
        {
            targetHits = 10;
            speedA = 3;
            speedBase = 3;
            radius = 50;
            radiusB = 50;
            speedX = 1;
            speedY = 1;
            cooldownReset = 10;
            break;
        }

        case 5: // '\005'
        {
            targetHits = 10;
            speedA = 6;
            speedBase = 6;
            radius = 45;
            radiusB = 45;
            speedX = 1;
            speedY = 1;
            jitterTimerX = 0;
            jitterTimerY = 0;
            cooldownReset = 10;
            tickJitter();
            break;
        }
        }
        Engine.setMaxEffects(5);
        Engine.setMaxPopups(5);
        // Both shooters start at step 0, and combined mode starts off with a full cooldown.
        restartShooterA();
        restartShooterB();
        setActive(false);
        return false;
    }
}
