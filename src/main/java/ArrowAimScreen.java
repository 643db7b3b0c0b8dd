/*
 * Runs a timed aiming mini-game. A launcher slides in, and up to three aim lines sweep between
 * angle 80 and maxAngle. Pressing key 16 while angle1 is in 100..124 raises a target with a
 * swinging bar, and a second press shoots the arrow along a path to the bar. Any other angle sends
 * the arrow off along the aim line, counts a miss and bounces it off the floor. update drives a
 * board state machine (targetState), an arrow stage machine (stage3) and a launcher phase
 * (phase12). draw paints purely from those same fields. setUp must run first: it builds the
 * sprites, measures their bounds and picks the difficulty.
 */
import javax.microedition.lcdui.Graphics;

public final class ArrowAimScreen extends GameScene5 {

    // ── Geometry / layout constants ────────────────────────────────────────────
    private int speed          = 20;
    /**
     * Upper limit of every aim sweep; the lower limit is the literal 80 in update.
     */
    private int maxAngle       = 140;
    /**
     * Screen origin of the drawn aim lines, while updateAimLines measures their ends from
     * (180,60).
     */
    private int centerX10      = 190;
    private int centerY        = 57;
    private int colorPrimary   = 16721417;
    private int colorSecondary = 13545618;
    private int colorTertiary  = 13027241;
    /**
     * Pixels per update the board moves vertically in targetState 2 and 4.
     */
    private int dropSpeed      = 5;
    /**
     * Start of the drop path, relative to the board position, set in stage 8.
     */
    private int dropOffsetX    = 15;
    private int dropOffsetY    = -15;
    private int segmentStep    = 5;

    // ── Scratch buffers for Engine.startPath / stepPath ─────────────────────
    private int[] targetPoint = new int[2];
    /**
     * Countdown loaded into animTimer once the drop path ends; with 5 the board waits 6 updates
     * before rising.
     */
    private int   delayFrames = 5;
    /**
     * Receives each point of the arrow's path to the swing bar.
     */
    private int[] hitPoint = new int[2];

    // ── Sprites ────────────────────────────────────────────────────────────────
    private SpriteLayer hudSprite3;
    private SpriteLayer launcherSprite;
    private SpriteLayer armSprite;

    // ── Sprite geometry offsets ────────────────────────────────────────────────
    private int spriteLeft;
    private int spriteRight;
    private int spriteBottom;
    private int targetXOffset;
    private int launchOffset;
    private int arrowBottom;
    private int arrowTop;
    private int spriteTop;
    private int aimWidth;

    // ── Target / barrier state ─────────────────────────────────────────────────
    private int  targetX;
    private int  targetY;
    private int  targetState;   // 0=slide-in, 1=waiting, 2=raising, 3=slide-out, 4=lowering

    // ── Swing bar ──────────────────────────────────────────────────────────────
    private int  barPosition;
    private int  swingX;
    private int  swingY;

    // ── Ball / drop ────────────────────────────────────────────────────────────
    private int  dropX;
    private int  dropY;
    /**
     * Sub-step of the drop sequence: 0 starts the path, 1 steps it, 2 waits on animTimer, 3 means
     * done.
     */
    private int  phaseTimer;
    private int  animTimer;

    // ── Launch / throw ─────────────────────────────────────────────────────────
    private int  launchX;       // launcher x position
    private int  launchY;       // launcher y position
    private int  arrowX;        // current arrow / ball position x
    private int  arrowY;        // current arrow / ball position y
    private int  phase12;       // launcher phase: 0=slide-in, 1=aiming, 2=slide-out
    /**
     * Arrow stage: 0 ready, 1 judge angle, 2 wait for second press, 3 fly to bar, 4 miss flight, 5
     * bounce, 6 restart, 7 and 8 short waits, 9 waits for the board cycle to finish.
     */
    private int  stage3;        // arrow flight stage

    // ── Ball-in-flight physics ─────────────────────────────────────────────────
    private int  velocityX;
    private int  velocityY;
    private int  gravity;

    // ── Misc counters ──────────────────────────────────────────────────────────
    private int  swingOffset;   // arrow distance from the launch point along the aim angle
    private int  overlayTimer;  // countdown before the second aim line starts
    private int  blinkTimer;    // frames until the miss label is shown
    private int  animPhase;     // countdown before the third aim line starts

    // ── Cached scores ──────────────────────────────────────────────────────────
    private int  missCount;
    private int  hitCount;
    private int  successGoal;
    private int  successCount;

    // ── Difficulty tuning ──────────────────────────────────────────────────────
    private int  angleSpeed;
    private int  barSpeed;
    private int  animSpeed;
    private int  radiusScale;  // length of the aim lines

    // ── Angle-sweep state ──────────────────────────────────────────────────────
    private int  angle1;
    private int  angle2;
    private int  angle3;
    private int  lineX1;
    private int  lineY1;
    private int  lineX2;
    private int  lineY2;
    private int  lineX3;
    private int  lineY3;
    private int  frameCount6;  // raw frame counter incremented every update() call

    // ── Boolean flags ──────────────────────────────────────────────────────────
    private boolean dropping;
    /**
     * While set, paintArrow draws nothing and draw paints animation 8 over the board.
     */
    private boolean hidden;
    private boolean arrowBehindForeground; // arrow is painted before the foreground layer
    /**
     * In stage 4, true until the floor bounce has been taken.
     */
    private boolean fTimePressure;
    /**
     * In stage 4, true until the miss label has been shown.
     */
    private boolean fComboActive;
    /**
     * True means the matching angle is increasing.
     */
    private boolean direction1;
    private boolean direction2;
    private boolean direction3;
    /**
     * Enables the angle sweep in launcher phase 1; cleared on the first key press.
     */
    private boolean swingActive;
    private boolean aimLinesVisible;
    private boolean barRising;
    private boolean targetVisible;
    private boolean ballActive;

    // ── Private helper method ──────────────────────────────────────────────────

    private int computeScore() {
        int i = 100 - missCount * 20 + hitCount;
        i += (successCount - successGoal > 0 ? successCount - successGoal : 0) << 1;
        i -= (successGoal - successCount > 0 ? successGoal - successCount : 0) * 20;
        return GameScene5.clamp100(i);
    }

    // ── Inner helpers ──────────────────────────────────────────────────────────

    private void paintArrow(Graphics g) {
        // During the board's resting phases resetTarget sets hidden, so the arrow disappears until
        // stage 2 clears it.
        if (hidden) return;

        // While the launcher slides in, the arrow rides on the launcher position.
        if (phase12 == 0) {
            if (!isLaunched()) {
                hudSprite3.setOffset(launchX, launchY);
                hudSprite3.setAnimation(6, 0, false);
                hudSprite3.paint(g);
            }
        } else {
            switch (stage3) {
                // After a shot, the arrow sprite stays only while ballActive. It is set entering
                // stage 8 and cleared when the drop path ends.
                case 8:
                case 9:
                    if (ballActive) {
                        hudSprite3.setOffset(arrowX, arrowY);
                        hudSprite3.setAnimation(6, 0, false);
                        hudSprite3.paint(g);
                    }
                    break;
                default:
                    hudSprite3.setOffset(arrowX, arrowY);
                    hudSprite3.setAnimation(6, 0, false);
                    hudSprite3.paint(g);
                    break;
            }
        }
    }

    private void resetArrow() {
        // Puts the arrow back at the launch point (180,60) in stage 0, drawn beneath the
        // foreground.
        arrowX = 180;
        arrowY = 60;
        stage3 = 0;
        arrowBehindForeground = true;
    }

    private void resetLauncher() {
        angle1        = 80;
        overlayTimer  = 8;
        animPhase     = 16;
        direction1    = true;
        aimLinesVisible = false;
        // Starts the launcher past the right edge. It is the same x at which the slide-out in
        // phase 2 stops.
        launchX       = Engine.screenWidth + launchOffset;
        launchY       = 60;
        phase12       = 0;
        updateAimLines();
    }

    private void restartAiming() {
        resetLauncher();
        // Turns the sweep on immediately; the phase 0 slide-in also sets it again on arrival.
        swingActive = true;
    }

    /**
     * The >>10 treats Engine.cos/sin as scaled by 1024. All three lines share the launch point
     * (180,60) as origin, with radiusScale as their length.
     */
    private void updateAimLines() {
        // Example: a cos value of 512 with radiusScale 108 gives an x offset of 512*108>>10 = 54.
        lineX1 = (Engine.cos(angle1) * radiusScale >> 10) + 180;
        lineY1 = (Engine.sin(angle1) * radiusScale >> 10) + 60;
        lineX2 = (Engine.cos(angle2) * radiusScale >> 10) + 180;
        lineY2 = (Engine.sin(angle2) * radiusScale >> 10) + 60;
        lineX3 = (Engine.cos(angle3) * radiusScale >> 10) + 180;
        lineY3 = (Engine.sin(angle3) * radiusScale >> 10) + 60;
    }

    private void resetTarget() {
        // Resting board position, in state 1 with nothing shown on it. Callers may overwrite the
        // position, as the slide-out in state 3 does.
        targetX       = 118;
        targetY       = 195;
        targetVisible = false;
        dropping      = false;
        targetState   = 1;
        hidden        = true;
    }

    private void updateSwingPosition() {
        // The swing bar orbits (93,169) at radius 40, using the same 1024 scale as the aim lines.
        swingX = (Engine.cos(barPosition) * 40 >> 10) + 93;
        swingY = (Engine.sin(barPosition) * 40 >> 10) + 169;
    }

    // ── Scene callbacks ────────────────────────────────────────────────────────

    @Override
    public final int update(int dt) {
        // The board machine runs on every call, but the arrow and launcher logic run only while
        // GameScene5.isFinished() is true. The method returns 101 except when time is up and the
        // level advances.
        GameScene5.updateStage(dt);
        frameCount6++;

        updateInput(dt);
        switch (targetState) {
            case 0:
                targetX -= speed;
                // Arriving board snaps to rest x 118 and starts lowering (state 4).
                if (targetX <= targetXOffset + 118) {
                    targetX     = 118;
                    targetState = 4;
                }
                break;

            case 1:
                if (targetVisible) {
                    // Example with barSpeed 3: 58 rises to 61, is clamped to 60 and reverses.
                    if (barRising) {
                        barPosition += barSpeed;
                        if (barPosition > 60) { barPosition = 60; barRising = false; }
                    } else {
                        barPosition -= barSpeed;
                        if (barPosition < 10) { barPosition = 10; barRising = true; }
                    }
                    updateSwingPosition();
                }

                if (dropping) {
                    switch (phaseTimer) {
                        case 0:
                            Engine.startPath(dropX, dropY, targetX, targetY, segmentStep);
                            phaseTimer = 1;
                            break;
                        case 1:
                            // stepPath returns true on the final point. The copy below still runs,
                            // so the drop ends exactly on the board.
                            if (Engine.stepPath(targetPoint)) {
                                ballActive  = false;
                                animTimer  = delayFrames;
                                phaseTimer = 2;
                            }
                            dropX = targetPoint[0];
                            dropY = targetPoint[1];
                            break;
                        case 2:
                            // The pre-decrement compared with < 0 means delayFrames 5 waits 6
                            // updates before the board rises and the round is counted.
                            if (--animTimer < 0) {
                                ballActive  = false;
                                targetState = 2;
                                phaseTimer  = 3;
                                Engine.countRound();
                            }
                            break;
                    }
                }
                break;

            case 2:
                targetY -= dropSpeed;
                // Board rises to y 180, then slides out to the right.
                if (targetY <= 180) { targetY = 180; targetState = 3; }
                break;

            case 3:
                targetX += speed;
                // The board waits off-screen until isLaunched() is false. It is then re-armed to
                // slide in at y 180, overriding resetTarget's y and state.
                if (targetX >= Engine.screenWidth + targetXOffset && !isLaunched()) {
                    resetTarget();
                    targetX     = Engine.screenWidth + targetXOffset;
                    targetY     = 180;
                    targetState = 0;
                }
                break;

            case 4:
                targetY += dropSpeed;
                // Once lowered, the board hides the aim lines and sends the launcher out. Phase 2
                // then resets the launcher and the arrow for the next throw.
                if (targetY >= 195) {
                    targetY         = 195;
                    targetState     = 1;
                    aimLinesVisible = false;
                    phase12         = 2;
                }
                break;
        }

        if (GameScene5.isFinished()) {
            switch (stage3) {
                case 0:
                    // Key 16 fires; the sweep freezes so angle1 is judged as it stands.
                    if (!isLaunched() && Engine.isKeyPressed(16)) {
                        swingActive     = false;
                        aimLinesVisible = false;
                        stage3          = 1;
                    }
                    break;

                case 1:
                    // Inclusive success window: angle1 110 raises the target, while 90 or 130
                    // becomes a miss.
                    if (angle1 >= 100 && angle1 <= 124) {
                        barRising     = true;
                        targetVisible = true;
                        barPosition   = 10;
                        updateSwingPosition();
                        hidden = false;
                        stage3 = 2;
                    } else {
                        // Miss: the arrow starts 15 units along the aim line, and the miss label
                        // appears after blinkTimer runs out. From here the arrow paints over the
                        // foreground.
                        swingOffset    = 15;
                        fTimePressure  = true;
                        launcherSprite.setAnimation(11, 0, false);
                        blinkTimer     = 4;
                        fComboActive   = true;
                        stage3         = 4;
                        arrowBehindForeground = false;
                    }
                    break;

                case 2:
                    if (Engine.isKeyPressed(16)) {
                        launcherSprite.setAnimation(11, 0, false);
                        targetVisible = false;
                        // Path of step 20 from the arrow to the bar. Two steps are consumed at
                        // once so the arrow visibly leaves on this frame.
                        Engine.startPath(arrowX, arrowY, swingX, swingY, 20);
                        Engine.stepPath(hitPoint);
                        Engine.stepPath(hitPoint);
                        arrowX = hitPoint[0];
                        arrowY = hitPoint[1];
                        stage3 = 3;
                    }
                    break;

                case 3:
                    if (Engine.stepPath(hitPoint)) {
                        // The hit is judged on barPosition when the path ends. Both outcomes count
                        // as a success, but only the 30..50 window adds to hitCount.
                        if (barPosition >= 30 && barPosition <= 50) {
                            GameScene5.drawLabel(arrowX, arrowY, 2);
                            hitCount++;
                        } else {
                            GameScene5.drawLabel(arrowX, arrowY, 1);
                        }
                        successCount++;
                        targetVisible = false;
                        animSpeed     = 5;
                        stage3        = 7;
                    }
                    arrowX = hitPoint[0];
                    arrowY = hitPoint[1];
                    break;

                case 4:
                    // Each update moves the arrow 20 units further out along angle1 from (180,60).
                    arrowX = (Engine.cos(angle1) * swingOffset >> 10) + 180;
                    arrowY = (Engine.sin(angle1) * swingOffset >> 10) + 60;
                    swingOffset += 20;
                    // With blinkTimer 4 the miss label and missCount update come on the fifth
                    // update of the flight.
                    if (fComboActive && --blinkTimer < 0) {
                        GameScene5.drawLabel(arrowX, arrowY, 0);
                        missCount++;
                        fComboActive = false;
                    }
                    // When the arrow's bottom reaches y 224 it is clamped there. x is recomputed
                    // on the aim line as 180 + (y-60)*cos/sin, and the bounce velocities are
                    // loaded.
                    if (fTimePressure && arrowY + arrowBottom >= 224) {
                        arrowY        = 224 - arrowBottom;
                        arrowX        = (arrowY - 60) * Engine.cos(angle1) / Engine.sin(angle1);
                        arrowX       += 180;
                        fTimePressure = false;
                        velocityX     = -5;
                        velocityY     = -8;
                        gravity       = 2;
                        stage3        = 5;
                    }
                    // Leaving the screen sideways ends the miss at once.
                    if (arrowX < 0 || arrowX > Engine.screenWidth) stage3 = 6;
                    break;

                // Per frame vy goes -8, -6, -4 and so on. Ends once arrowY + arrowTop reaches
                // 250.
                case 5:
                    arrowX    += velocityX;
                    arrowY    += velocityY;
                    velocityY += gravity;
                    if (arrowY + arrowTop >= 250) stage3 = 6;
                    break;

                case 6:
                    // Both stage 6 paths end by resetting the arrow and re-aiming from the
                    // launcher's current position.
                    resetArrow();
                    restartAiming();
                    break;

                case 7:
                    // Two waits of 6 updates each. The first hides the shot and shows the ball;
                    // the second starts the drop from the board offsets. Stage 9 has no case and
                    // waits for the board cycle.
                    if (--animSpeed < 0) {
                        hidden    = true;
                        animSpeed = 5;
                        stage3    = 8;
                        ballActive = true;
                    }
                    break;

                case 8:
                    if (--animSpeed < 0) {
                        dropping   = true;
                        dropX      = targetX + dropOffsetX;
                        dropY      = targetY + dropOffsetY;
                        phaseTimer = 0;
                        stage3     = 9;
                    }
                    break;
            }

            armSprite.updateFrame(dt);
            launcherSprite.updateFrame(dt);
            // Animation 11 is the one-shot played on key presses; once done the launcher returns
            // to its idle animation 9.
            if (launcherSprite.animId == 11 && launcherSprite.isFinished())
                launcherSprite.setAnimation(9, 0, false);

            switch (phase12) {
                case 0:
                    launchX -= speed;
                    // On arrival at x 180 the sweep and aim lines are enabled.
                    if (launchX <= launchOffset + 180) {
                        launchX         = 180;
                        swingActive     = true;
                        phase12         = 1;
                        aimLinesVisible = true;
                    }
                    break;

                case 1:
                    if (swingActive) {
                        // The three angles bounce independently between 80 and maxAngle by
                        // angleSpeed.
                        if (direction1) {
                            angle1 += angleSpeed;
                            if (angle1 > maxAngle) { angle1 = maxAngle; direction1 = false; }
                        } else {
                            angle1 -= angleSpeed;
                            if (angle1 < 80) { angle1 = 80; direction1 = true; }
                        }
                        if (direction2) {
                            angle2 += angleSpeed;
                            if (angle2 > maxAngle) { angle2 = maxAngle; direction2 = false; }
                        } else {
                            angle2 -= angleSpeed;
                            if (angle2 < 80) { angle2 = 80; direction2 = true; }
                        }
                        if (direction3) {
                            angle3 += angleSpeed;
                            if (angle3 > maxAngle) { angle3 = maxAngle; direction3 = false; }
                        } else {
                            angle3 -= angleSpeed;
                            if (angle3 < 80) { angle3 = 80; direction3 = true; }
                        }
                        if (overlayTimer > 0) {
                            overlayTimer -= angleSpeed;
                            // The delayed lines start trailing angle1 by 8 and 16, both moving
                            // upward.
                            if (overlayTimer <= 0) { angle2 = angle1 - 8; direction2 = true; }
                        }
                        if (animPhase > 0) {
                            animPhase -= angleSpeed;
                            if (animPhase <= 0) { angle3 = angle1 - 16; direction3 = true; }
                        }
                        updateAimLines();
                    }
                    break;

                case 2:
                    launchX += speed;
                    // After sliding out, resetLauncher leaves phase12 at 0, so the launcher slides
                    // straight back in.
                    if (launchX >= Engine.screenWidth + launchOffset) {
                        resetLauncher();
                        resetArrow();
                    }
                    break;
            }

            if (GameScene5.isTimeUp()) {
                // Result rank is selected only when isLaunched() is false.
                if (!isLaunched()) {
                    GameScene5.selectOption(GameScene5.rankFor(computeScore()));
                }
                // The scene stays at 101 unless it has timed out with key 16 held, or a bonus is
                // ready. Otherwise it hands off to nextState with the advanced level.
                if (!(GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady())) {
                    return 101;
                }
                return GameScene5.nextState(GameScene5.advanceLevel(computeScore(), true));
            }
        }

        return 101;
    }

    @Override
    public final void dispose() {
        // Releases plane 51,1, the plane every SpriteLayer here was set to in setUp.
        Engine.releaseSprite(51, 1);
        GameScene5.release();
        hudSprite3     = null;
        launcherSprite = null;
    }

    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    @Override
    public final void draw(Graphics g) {
        // Painter's order: background, aim lines, launcher, board, target and bar, back arrow,
        // drop particle, cover, launcher front and arm, foreground, front arrow, HUD, then
        // GameScene5 layers.
        hudSprite3.setAnimation(0, 0, false);
        hudSprite3.setOffset(0, 0);
        hudSprite3.paint(g);

        // aim lines
        if (aimLinesVisible && !isLaunched()) {
            if (animPhase <= 0) {
                g.setColor(colorTertiary);
                g.drawLine(centerX10 - 1, centerY, lineX3 - 1, lineY3);
                g.drawLine(centerX10,     centerY, lineX3,     lineY3);
                g.drawLine(centerX10 + 1, centerY, lineX3 + 1, lineY3);
            }
            if (overlayTimer <= 0) {
                g.setColor(colorSecondary);
                g.drawLine(centerX10 - 1, centerY, lineX2 - 1, lineY2);
                g.drawLine(centerX10,     centerY, lineX2,     lineY2);
                g.drawLine(centerX10 + 1, centerY, lineX2 + 1, lineY2);
            }
            g.setColor(colorPrimary);
            g.drawLine(centerX10 - 1, centerY, lineX1 - 1, lineY1);
            g.drawLine(centerX10,     centerY, lineX1,     lineY1);
            g.drawLine(centerX10 + 1, centerY, lineX1 + 1, lineY1);
        }

        // launcher
        if (!isLaunched()) {
            launcherSprite.setOffset(launchX, launchY);
            // Keeps the fire animation while it is playing; otherwise forces the idle one.
            if (launcherSprite.animId != 11) launcherSprite.setAnimation(9, 0, false);
            launcherSprite.paint(g);
        }

        // board
        hudSprite3.setOffset(targetX, targetY);
        hudSprite3.setAnimation(3, 0, false);
        hudSprite3.paint(g);

        // target + swing bar
        if (targetVisible) {
            hudSprite3.setOffset(targetX, targetY);
            hudSprite3.setAnimation(4, 0, false);
            hudSprite3.paint(g);

            hudSprite3.setOffset(swingX, swingY);
            hudSprite3.setAnimation(5, 0, false);
            hudSprite3.paint(g);
        }

        if (arrowBehindForeground && !isLaunched()) paintArrow(g);

        // drop ball particle
        if (dropping) {
            // Once the board rises (state 2 or 3) the particle follows the board instead of the
            // path point.
            if (targetState == 2 || targetState == 3) {
                hudSprite3.setOffset(targetX, targetY);
            } else {
                hudSprite3.setOffset(dropX, dropY);
            }
            hudSprite3.setAnimation(7, 0, false);
            hudSprite3.paint(g);
        }

        if (hidden) {
            hudSprite3.setOffset(targetX, targetY);
            hudSprite3.setAnimation(8, 0, false);
            hudSprite3.paint(g);
        }

        // launcher front layer
        if (!isLaunched() && launcherSprite.animId != 11) {
            launcherSprite.setOffset(launchX, launchY);
            launcherSprite.setAnimation(10, 0, false);
            launcherSprite.paint(g);

            armSprite.setOffset(launchX + (spriteRight - spriteLeft), launchY);
            armSprite.paint(g);
        }

        // foreground
        hudSprite3.setAnimation(2, 0, false);
        hudSprite3.setOffset(0, 0);
        hudSprite3.paint(g);

        // Miss shots are drawn over the foreground because stage 1 cleared arrowBehindForeground.
        if (!arrowBehindForeground) paintArrow(g);

        hudSprite3.setAnimation(1, 0, false);
        // The setUp label is placed 5 pixels right of this sprite, using its measured width
        // aimWidth.
        hudSprite3.setOffset(21, 103);
        hudSprite3.paint(g);
        GameScene5.paintLayer(g);
        GameScene5.paintStage(g);
    }

    @Override
    public final boolean setUp() {
        // Each computeBounds call overwrites the shared static SpriteLayer.bounds, so each result
        // is read straight after its call.
        GameScene5.startLevel(10);

        hudSprite3 = new SpriteLayer();
        hudSprite3.setPlane(51, 1);

        launcherSprite = new SpriteLayer();
        launcherSprite.setPlane(51, 1);
        launcherSprite.setAnimation(9, 0, false);
        launcherSprite.computeBounds();
        spriteLeft  = -SpriteLayer.bounds[0];
        spriteRight =  SpriteLayer.bounds[2];
        spriteTop   =  SpriteLayer.bounds[1];
        spriteBottom =  SpriteLayer.bounds[3];

        hudSprite3.setAnimation(1, 0, false);
        hudSprite3.computeBounds();
        // Width of HUD animation 1, inclusive of both edges.
        aimWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;

        hudSprite3.setAnimation(3, 0, false);
        hudSprite3.computeBounds();
        targetXOffset = -SpriteLayer.bounds[0];

        hudSprite3.setAnimation(6, 0, false);
        hudSprite3.computeBounds();
        arrowBottom  = SpriteLayer.bounds[3];
        arrowTop     = SpriteLayer.bounds[1];
        launchOffset = -SpriteLayer.bounds[0];

        armSprite = new SpriteLayer();
        armSprite.setPlane(51, 1);
        armSprite.setAnimation(13, 0, true);
        // launchX is still 0 at this point; draw sets the arm offset again every frame.
        armSprite.setOffset(
            launchX + (spriteRight - spriteLeft) + ((spriteRight - spriteLeft) >> 1),
            launchY - (spriteBottom - spriteTop));

        missCount    = 0;
        hitCount     = 0;

        // Difficulty 1..5 raises the goal and speeds and shortens the aim lines. Any other value
        // leaves all four at 0.
        switch (GameScene5.getDelay()) {
            case 1:
                successGoal = 3; angleSpeed  = 3; barSpeed   = 2;
                radiusScale = 108;
                break;
            case 2:
                successGoal = 4; angleSpeed  = 3; barSpeed   = 3;
                radiusScale = 80;
                break;
            case 3:
                successGoal = 5; angleSpeed  = 4; barSpeed   = 3;
                radiusScale = 60;
                break;
            case 4:
                successGoal = 5; angleSpeed  = 4; barSpeed   = 4;
                radiusScale = 40;
                break;
            case 5:
                successGoal = 6; angleSpeed  = 5; barSpeed   = 4;
                radiusScale = 35;
                break;
        }

        GameScene5.vibrate();
        // resetTarget runs after restartAiming and sets hidden, so no arrow is painted until a
        // successful first press.
        restartAiming();
        resetTarget();
        resetArrow();

        Engine.showLabel(aimWidth + 21 + 5, 103, 1);

        return false;
    }
}
