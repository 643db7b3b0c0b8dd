/*
 * Runs a timed scene where an arm swings around a pivot and throws one object at a time along a
 * fixed-point arc, and the player swings a bat with key 16 to knock the objects away. setUp reads
 * sprite bounds and takes its difficulty values from GameScene5.getDelay(). On each frame, update
 * then advances the bat state machine, the throw state machine and every object slot, in that
 * order. The objects rows are shared: launchNext fills a free row, update moves it and clears
 * column 2, and draw paints every active row.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class EnemyWaveScene extends GameScene5 {
    /**
     * Animation indices of the ordinary objects for each mode. All of them lie in 18..26, so type
     * - 18 indexes objectWidths and objectHeights.
     */
    private static int[] modeOneTypes = {
    		22, 23, 26
    };
    private static int[] modeTwoTypes = {
            18, 20, 24, 25
    };
    public static int modeOne = 1;
    public static int modeTwo = 2;
    /**
     * Static, so the mode from the most recent constructor call applies to every instance. setUp
     * reads it.
     */
    private static int mode = 2;
    /**
     * Hitting one of these types adds 1 to bonusHits. Letting one reach the ground adds 1 to
     * bonusMissed.
     */
    private static int[] bonusTypes = {19, 21};
    private SpriteLayer sprites;
    private SpriteLayer backdrop;
    private SpriteLayer bat;
    private int batX = 10;
    private int batY = 142;
    /**
     * Centre radius of the bat's hit ring around (batX, batY). hitWidth, measured in setUp, sets
     * how thick the ring is.
     */
    private int hitRadius = 78;
    private int batOffsetX = 17;
    private int batOffsetY = 13;
    private int hitWidth;
    private int armLength = 30;
    private int pivotX = Engine.screenWidth;
    private int upperPivotY = 60;
    private int lowerPivotY = 130;
    private int pivotY;
    /**
     * Swing limits in Engine.cos/sin angle units. Release happens releaseOffset away from the
     * starting limit: at 160 on the lower side and at 200 on the upper side.
     */
    private int maxAngle = 300;
    private int releaseOffset = 100;
    private int minAngle = 60;
    private int releaseAngle;
    private int currentSlot;
    private int throwerX;
    private int throwerY;
    private int groundRight;
    private int groundTop;
    private int frameCount;
    private int throwState;
    private int side;
    private int angle;
    private boolean released;
    /**
     * One row per slot with 15 columns: 0 and 1 pixel position, 2 nonzero while active, 3 and 4
     * acceleration, 7 side, 8 animation type, 9 motion mode (0 carried by the arm, 1 free), 10 and
     * 11 velocity, 12 nonzero once hit, 13 and 14 position in 10-bit fixed point.
     */
    private int[][] objects;
    private int[] types;
    private int[] objectWidths = new int[9];
    private int[] objectHeights = new int[9];
    private int dropTimer;
    /**
     * dropTimer counts down from dropInterval and fires when it goes below zero, so particles drop
     * every 11 frames.
     */
    private int dropInterval = 10;
    private int sideRange;
    private int swingSpeed;
    /**
     * speedNum/speedDen scales both the velocity and the acceleration of objects that have not
     * been hit: 6/10 at delays 1-2, 8/10 at 3-4 and 10/10 at 5.
     */
    private int speedNum;
    private int speedDen;
    private int bonusChance;
    private int bonusMissed;
    private int wrongHits;
    private int bonusHits;
    /**
     * batState values: 0 resets the bat animation, 1 waits for key 16, 2 plays the swing and tests
     * for hits, 3 rests for batTimer frames and then returns to 0.
     */
    private int batState;
    private int batTimer;
    /**
     * One flag per entry of types and bonusTypes, so that each entry is drawn once before any
     * entry repeats.
     */
    private int[] usedTypes;
    private int[] usedBonus;
    public EnemyWaveScene(int i) {
        mode = i;
    }

    @Override
    public final void dispose() {
        // Drops the layers and every object row, so setUp must run again before update or draw.
        Engine.releaseSprite(50, 1);
        this.sprites = null;
        this.backdrop = null;
        this.bat = null;
        Engine.clearEffects();
        Engine.clearParticles();
        Engine.clearPopups();
        this.objects = null;
    }


    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    @Override
    public final boolean setUp() {
        GameScene5.startLevel(14);
        this.bonusMissed = 0;
        this.wrongHits = 0;
        this.bonusHits = 0;
        // Delays 1 and 2 share settings, as do 3 and 4, and 5 has its own. sideRange feeds the
        // side choice in launchNext, and bonusChance is a percentage.
        switch (GameScene5.getDelay()) {
            case 1:
                this.sideRange = 1;
                this.swingSpeed = 8;
                this.speedNum = 6;
                this.speedDen = 10;
                this.bonusChance = 50;
                break;
            case 2:
                this.sideRange = 1;
                this.swingSpeed = 8;
                this.speedNum = 6;
                this.speedDen = 10;
                this.bonusChance = 50;
                break;
            case 3:
                this.sideRange = 2;
                this.swingSpeed = 14;
                this.speedNum = 8;
                this.speedDen = 10;
                this.bonusChance = 50;
                break;
            case 4:
                this.sideRange = 2;
                this.swingSpeed = 14;
                this.speedNum = 8;
                this.speedDen = 10;
                this.bonusChance = 50;
                break;
            case 5:
                this.sideRange = 2;
                this.swingSpeed = 20;
                this.speedNum = 10;
                this.speedDen = 10;
                this.bonusChance = 70;
                break;
        }
        // The sprites layer is pointed at several animations in turn just to read
        // SpriteLayer.bounds. That static array is overwritten by every computeBounds call, so
        // each value must be read before the next call.
        this.sprites = new SpriteLayer();
        this.sprites.setPlane(50, 1);
        this.sprites.setAnimation(5, 0, true);
        this.sprites.computeBounds();
        // If animation 5 spans x 0..19, hitWidth is 20 and the hit ring in update runs from 68 to
        // 88 pixels.
        this.hitWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        this.backdrop = new SpriteLayer();
        this.backdrop.setPlane(50, 1);
        this.backdrop.setAnimation(2, 0, true);
        this.bat = new SpriteLayer();
        this.bat.setPlane(50, 1);
        // Resting offset of the bat. update switches to (batX, batY) while the swing plays and
        // then returns to this offset.
        this.bat.setOffset(this.batX + this.hitRadius + this.batOffsetX, this.batY + this.batOffsetY);
        this.sprites.setAnimation(1, 0, true);
        this.sprites.computeBounds();
        // Animation 1's box is the ground. An object with x between 0 and groundRight and y at or
        // below groundTop counts as landed.
        this.groundRight = SpriteLayer.bounds[2];
        this.groundTop = SpriteLayer.bounds[1];
        // Animations 18..26 fill the nine size entries, one per object type.
        for (int i = 0; i < this.objectWidths.length; i++) {
            this.sprites.setAnimation(i + 18, 0, true);
            this.sprites.computeBounds();
            this.objectWidths[i] = SpriteLayer.bounds[2] - SpriteLayer.bounds[0];
            this.objectHeights[i] = SpriteLayer.bounds[3] - SpriteLayer.bounds[1];
        }
        int[] dimensions = {3, 15};
        // Three slots of 15 ints, all zero, so every slot starts inactive.
        this.objects = ((int[][]) Array.newInstance(Integer.TYPE, dimensions));
        if (mode == modeOne) {
            this.types = modeOneTypes;
            this.usedTypes = new int[modeOneTypes.length];
        } else {
            this.types = modeTwoTypes;
            this.usedTypes = new int[modeTwoTypes.length];
        }
        this.usedBonus = new int[bonusTypes.length];
        Engine.setMaxEffects(3);
        Engine.setMaxPopups(3);
        Engine.setGroundLevel(50, 1, this.groundTop);
        this.batState = 0;
        this.bat.setAnimation(3, 0, true);
        launchNext();
        this.dropTimer = this.dropInterval;
        return false;
    }

    private int score() {
        // Example: 1 bonus missed, 2 wrong hits and 3 bonus hits give 100 - 15 - 40 + 3 = 48
        // before clamp100.
        return GameScene5.clamp100(100 - this.bonusMissed * 15 - this.wrongHits * 20 + this.bonusHits);
    }

    @Override
    public final int update(int i) {
        this.frameCount++;
        GameScene5.updateStage(i);
        Engine.updateEffects(i);
        Engine.updateParticles(i);
        Engine.updatePopups();
        if (--this.dropTimer < 0) {
            // Drops up to randomRange(0, 3) particles at random x up to groundRight, up to 20
            // pixels above groundTop.
            int count = Engine.randomRange(0, 3);
            for (int n = 0; n < count; n++)
                Engine.spawnParticle(
                        Engine.randomRange(0, this.groundRight) + 0,
                        this.groundTop - Engine.randomRange(0, 20), 90, -3,
                        Engine.randomRange(0, 2) == 1 ? 2 : -2, 12);
            this.dropTimer = this.dropInterval;
        }
        this.backdrop.updateFrame(i);
        // The rest runs only once GameScene5.isFinished() is true. Before that, only the stage,
        // effects, particles, popups and backdrop advance.
        if (GameScene5.isFinished()) {
            switch (this.batState) {
                case 0:
                    this.bat.setAnimation(3, 0, true);
                    this.batState = 1;
                    break;
                case 1:
                    // A swing starts only on key 16, and never while GameScene5.isLaunched().
                    if ((!GameScene5.isLaunched()) && (Engine.isKeyPressed(16))) {
                        this.bat.setOffset(this.batX, this.batY);
                        this.bat.setAnimation(5, 0, false);
                        this.batState = 2;
                    }
                    break;
                case 2:
                    this.bat.updateFrame(i);
                    if (this.bat.isFinished()) {
                        this.bat.setOffset(this.batX + this.hitRadius + this.batOffsetX, this.batY + this.batOffsetY);
                        this.bat.setAnimation(4, 0, true);
                        // batTimer counts down from 5 to -1, so the bat rests for 6 frames in
                        // state 3 unless launchNext returns it to 0 sooner.
                        this.batTimer = 5;
                        this.batState = 3;
                    } else {
                        // an object is hit when its distance from the bat lies within the swing ring
                        for (int slot = 0; slot < this.objects.length; slot++) {
                            // Only active objects that have not already been hit are tested, so
                            // each object scores at most once. A carried object can be hit too.
                            if (this.objects[slot][2] != 0 && this.objects[slot][12] == 0) {
                                int objX = this.objects[slot][0];
                                int objY = this.objects[slot][1];
                                int distance = Engine.integerSqrt(Math.abs(this.batX - objX) * Math.abs(this.batX - objX) + Math.abs(this.batY - objY) * Math.abs(this.batY - objY));
                                boolean inRange = (distance > this.hitRadius - this.hitWidth / 2) && (distance < this.hitRadius + this.hitWidth / 2);
                                if (inRange && (slot >= 0)) {
                                    // A hit object switches to velocity in whole pixels: a random
                                    // vx, vy of -20 and no acceleration. The column 12 flag makes
                                    // the flight code skip fixed-point scaling, so the object
                                    // rises 20 pixels per frame until y < 0 clears it.
                                    this.objects[slot][9] = 1;
                                    this.objects[slot][10] = Engine.randomRange(-10, 10);
                                    this.objects[slot][11] = -20;
                                    this.objects[slot][3] = 0;
                                    this.objects[slot][4] = 0;
                                    this.objects[slot][12] = 1;
                                    Engine.spawnEffect(this.objects[slot][0],
                                            this.objects[slot][1], 50, 1, 27);
                                    if ((this.objects[slot][8] == 19)
                                            || (this.objects[slot][8] == 21)) {
                                        Engine.spawnPopup(this.objects[slot][0],
                                                this.objects[slot][1], 0, -12, 1, 2);
                                        this.bonusHits += 1;
                                    } else {
                                        Engine.spawnPopup(this.objects[slot][0],
                                                this.objects[slot][1], 0, -12, 1, 0);
                                        this.wrongHits += 1;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    if (--this.batTimer < 0)
                        this.batState = 0;
                    break;
            }
            int slot;
            // Throw states: 0 swings the arm. 1 is entered at a swing limit and waits until a slot
            // is cleared, which sets 2. 2 launches the next object.
            switch (this.throwState) {
                case 0:
                    this.angle += this.swingSpeed;
                    // Reaching either limit clamps the angle, reverses swingSpeed and ends the
                    // swing. The arm then stops and draw no longer paints it.
                    if (this.swingSpeed > 0 && this.angle > this.maxAngle) {
                        this.swingSpeed = -this.swingSpeed;
                        this.angle = this.maxAngle;
                        this.throwState = 1;
                    } else if (this.swingSpeed < 0 && this.angle < this.minAngle) {
                        this.swingSpeed = -this.swingSpeed;
                        this.angle = this.minAngle;
                        this.throwState = 1;
                    }
                    // The shift by 10 removes the 1024 scale of the cos/sin product, which puts
                    // the arm tip armLength pixels from the pivot.
                    this.throwerX = (this.pivotX + (Engine.cos(this.angle) * this.armLength >> 10));
                    this.throwerY = (this.pivotY + (Engine.sin(this.angle) * this.armLength >> 10));
                    // release the held object once the arm passes the release angle; motion switches to 10-bit fixed point
                    if (!this.released)
                        if ((this.swingSpeed > 0) && (this.angle >= this.releaseAngle)) {
                            this.released = true;
                            slot = this.currentSlot;
                            if (slot >= 0) {
                                this.objects[slot][9] = 1;
                                this.objects[slot][10] = -8;
                                this.objects[slot][11] = -18;
                                this.objects[slot][3] = 0;
                                this.objects[slot][4] = 2;
                                // Columns 13 and 14 hold the position times 1024, and the motion
                                // values are shifted to match, so fractional steps add up between
                                // frames.
                                this.objects[slot][13] = (this.objects[slot][0] << 10);
                                this.objects[slot][14] = (this.objects[slot][1] << 10);
                                this.objects[slot][10] <<= 10;
                                this.objects[slot][11] <<= 10;
                                this.objects[slot][3] <<= 10;
                                this.objects[slot][4] <<= 10;
                            }
                        } else if ((this.swingSpeed < 0) && (this.angle <= this.releaseAngle)) {
                            this.released = true;
                            slot = this.currentSlot;
                            if (slot >= 0) {
                                this.objects[slot][9] = 1;
                                this.objects[slot][10] = -18;
                                this.objects[slot][11] = 8;
                                this.objects[slot][3] = 0;
                                this.objects[slot][4] = 1;
                                this.objects[slot][13] = (this.objects[slot][0] << 10);
                                this.objects[slot][14] = (this.objects[slot][1] << 10);
                                this.objects[slot][10] <<= 10;
                                this.objects[slot][11] <<= 10;
                                this.objects[slot][3] <<= 10;
                                this.objects[slot][4] <<= 10;
                            }
                        }
                    break;
                case 2:
                    // The scene stays in state 2 with no object until GameScene5.remainingTime()
                    // is at least 2000.
                    if (GameScene5.remainingTime() >= 2000L)
                        launchNext();
                    break;
            }
            for (int n = 0; n < this.objects.length; n++)
                if (this.objects[n][2] != 0) {
                    switch (this.objects[n][9]) {
                        case 0:
                            // A carried object is centred on the arm tip, using the sprite size of
                            // its type.
                            this.objects[n][0] = (this.throwerX - this.objectWidths[(this.objects[n][8] - 18)] / 2);
                            this.objects[n][1] = (this.throwerY - this.objectHeights[(this.objects[n][8] - 18)] / 2);
                            break;
                        case 1:
                            if (this.objects[n][12] == 0) {
                                // Example at delay 1 (6/10): vx -8192 changes column 13 by -4915,
                                // which is about 4.8 pixels per frame.
                                this.objects[n][13] += this.objects[n][10] * this.speedNum / this.speedDen;
                                this.objects[n][14] += this.objects[n][11] * this.speedNum / this.speedDen;
                                this.objects[n][0] = (this.objects[n][13] >> 10);
                                this.objects[n][1] = (this.objects[n][14] >> 10);
                                this.objects[n][10] += this.objects[n][3] * this.speedNum / this.speedDen;
                                this.objects[n][11] += this.objects[n][4] * this.speedNum / this.speedDen;
                            } else {
                                // Hit objects move in whole pixels with no speed scaling.
                                this.objects[n][0] += this.objects[n][10];
                                this.objects[n][1] += this.objects[n][11];
                                this.objects[n][10] += this.objects[n][3];
                                this.objects[n][11] += this.objects[n][4];
                            }
                            break;
                    }
                    // Leaving the left, top or bottom edge clears the slot without changing the
                    // score.
                    if ((this.objects[n][0] < 0) || (this.objects[n][1] > Engine.screenHeight)
                            || (this.objects[n][1] < 0))
                        this.objects[n][2] = 0;
                    else if ((this.objects[n][0] > 0) && (this.objects[n][0] < this.groundRight)
                            && (this.objects[n][1] >= this.groundTop)) {
                        Engine.spawnEffect(this.objects[n][0], this.groundTop, 50, 1,
                                17);
                        this.objects[n][2] = 0;
                        if ((this.objects[n][8] == 19)
                                || (this.objects[n][8] == 21)) {
                            Engine.spawnPopup(this.objects[n][0], this.groundTop, 0,
                                    -12, 1, 1);
                            this.bonusMissed += 1;
                        }
                    }
                    // A slot cleared this frame for any reason moves the throw to state 2, so
                    // launchNext will run.
                    if (this.objects[n][2] == 0)
                        this.throwState = 2;
                }
            // At time up the rank from score() is selected unless isLaunched(). The method returns
            // nextState only when key 16 is held after timing out, or when a bonus is ready;
            // otherwise it returns 101.
            if (GameScene5.isTimeUp()) {
                if (!GameScene5.isLaunched())
                    GameScene5.selectOption(GameScene5.rankFor(score()));
                return ((GameScene5.isTimedOut()) && (Engine.isKeyDown(16)) || (GameScene5.isBonusReady())) ? GameScene5
                        .nextState(GameScene5.advanceLevel(score(), true))
                        : 101;
            }
        }
        return 101;
    }

    // Picks a side for the thrower and loads the next object into a free slot.
    private void launchNext() {
        this.throwState = 0;
        // 1000 serves as the new object's x until the next swing step recomputes throwerX from the
        // angle.
        this.throwerX = 1000;
        // Side 2 starts at the lower pivot at minAngle with positive speed. Side 1 starts at the
        // upper pivot at maxAngle with negative speed. swingSpeed keeps the size set in setUp.
        if (Engine.randomRange(0, this.sideRange) == 0) {
            this.side = 2;
            this.throwerY = this.lowerPivotY;
            this.swingSpeed = Math.abs(this.swingSpeed);
            this.angle = this.minAngle;
            this.pivotY = this.lowerPivotY;
            this.releaseAngle = this.angle + this.releaseOffset;
        } else {
            this.side = 1;
            this.throwerY = this.upperPivotY;
            this.swingSpeed = (-Math.abs(this.swingSpeed));
            this.angle = this.maxAngle;
            this.pivotY = this.upperPivotY;
            this.releaseAngle = this.angle - this.releaseOffset;
        }
        this.released = false;
        int currentSide = this.side;
        int slot = -1;
        // Fills the first inactive slot. If all three are active, currentSlot becomes -1 and the
        // release step skips it.
        for (int n = 0; n < this.objects.length; n++)
            if (this.objects[n][2] == 0) {
                this.objects[n][2] = 1;
                this.objects[n][9] = 0;
                int pick;
                if (Engine.randomRange(0, 100) < this.bonusChance) {
                    boolean anyFree = false;
                    int k = 0;
                    while (k < this.usedBonus.length) {
                        if (this.usedBonus[k] == 0) {
                            anyFree = true;
                            break;
                        }
                        k++;
                    }
                    // When every flag is set, all flags are cleared first, so the do-while below
                    // always finds a free entry.
                    if (!anyFree)
                        for (int m = 0; m < this.usedBonus.length; m++)
                            this.usedBonus[m] = 0;
                    do {
                        pick = Engine.randomRange(0, bonusTypes.length);
                    } while (this.usedBonus[pick] == 1);
                    this.objects[n][8] = bonusTypes[pick];
                    this.usedBonus[pick] = 1;
                } else {
                    boolean anyFree = false;
                    int k = 0;
                    while (k < this.usedTypes.length) {
                        if (this.usedTypes[k] == 0) {
                            anyFree = true;
                            break;
                        }
                        k++;
                    }
                    if (!anyFree)
                        for (int m = 0; m < this.usedTypes.length; m++)
                            this.usedTypes[m] = 0;
                    do {
                        pick = Engine.randomRange(0, this.types.length);
                    } while (this.usedTypes[pick] == 1);
                    this.objects[n][8] = this.types[pick];
                    this.usedTypes[pick] = 1;
                }
                this.objects[n][0] = this.throwerX;
                this.objects[n][1] = this.throwerY;
                this.objects[n][7] = currentSide;
                this.objects[n][12] = 0;
                slot = n;
                break;
            }
        this.currentSlot = slot;
        // A new launch ends the bat's rest early.
        if (this.batState == 3)
            this.batState = 0;
    }

    @Override
    public final void draw(Graphics g) {
        // Paints back to front: animations 0 and 1, the backdrop, the arm body, the objects, the
        // arm's front part, then the bat, effects, particles, popups and stage.
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        this.sprites.setOffset(0, 0);
        this.sprites.setAnimation(0, 0, false);
        this.sprites.paint(g);
        this.sprites.setOffset(0, 0);
        this.sprites.setAnimation(1, 0, false);
        this.sprites.paint(g);
        this.backdrop.setOffset(0, 0);
        this.backdrop.paint(g);
        // Side 1 uses animations 9 and 11 and side 2 uses 6 and 8, chosen by whether the object
        // has been released.
        if (this.throwState == 0) {
            switch (this.side) {
                case 1:
                    if (!this.released)
                        this.sprites.setAnimation(9, 0, false);
                    else
                        this.sprites.setAnimation(11, 0, false);
                    break;
                case 2:
                    if (!this.released)
                        this.sprites.setAnimation(6, 0, false);
                    else
                        this.sprites.setAnimation(8, 0, false);
                    break;
            }
            this.sprites.setOffset(this.throwerX, this.throwerY);
            this.sprites.paint(g);
        }
        for (int i = 0; i < this.objects.length; i++)
            if (this.objects[i][2] != 0) {
                // Objects over the ground are clipped at groundTop, so nothing below the ground
                // line is painted. The full clip is restored after each object.
                if (this.objects[i][0] < this.groundRight)
                    g.setClip(0, 0, Engine.screenWidth, this.groundTop);
                this.sprites.setOffset(this.objects[i][0], this.objects[i][1]);
                // Hit objects switch between frame 0 and frame 4 on even and odd frameCount.
                if (this.objects[i][12] == 0)
                    this.sprites.setAnimation(this.objects[i][8], 0, false);
                else if (this.frameCount % 2 == 0)
                    this.sprites.setAnimation(this.objects[i][8], 0, false);
                else
                    this.sprites.setAnimation(this.objects[i][8], 4, false);
                this.sprites.paint(g);
                g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            }
        // The arm's front part is painted after the objects so that it covers the carried one.
        if ((this.throwState == 0) && (!this.released)) {
            switch (this.side) {
                case 1:
                    this.sprites.setAnimation(10, 0, false);
                    break;
                case 2:
                    this.sprites.setAnimation(7, 0, false);
                    break;
            }
            this.sprites.setOffset(this.throwerX, this.throwerY);
            this.sprites.paint(g);
        }
        this.bat.paint(g);
        Engine.paintEffects(g);
        Engine.paintParticles(g);
        Engine.paintPopups(g);
        GameScene5.paintStage(g);
    }
}
