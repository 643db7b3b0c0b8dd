/*
 * Runs a timed throwing round in which a thrower slides in from the right and holds a random
 * number of items. Each press of key 16 flings one item, which falls under gravity to the floor at
 * y 224. Pressing when no items remain makes the piece drawn at handX/handY fall off the left
 * edge, and that counts as a miss. Otherwise, after a short pause, a round is counted and the
 * thrower slides back out. update steps the phase machine and moves the items, draw layers the
 * sprites by phase, and setUp must run first to build the sprites and bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class ThrowScene extends GameScene5 {
    private int minItems;
    private int maxItems;
    private int missCount;
    private int targetPower;
    /**
     * Number of updates the thrower waits with its items shown before presses count.
     */
    private int roundLength;
    private SpriteLayer throwSprite;
    private SpriteLayer catchSprite;
    private SpriteLayer bounceSprite;
    private SpriteLayer labelSprite;
    private int resetX;
    /**
     * Counts update calls, and draw uses it to blink animation 15.
     */
    private int frameCounter;
    /**
     * Stays 0 until the first step resets everything, then becomes 1.
     */
    private int state;
    /**
     * The thrower's step: 0 slide in, 1 show items, 2 wait for a press, 3 return after a throw, 4
     * fall, 5 and 6 slide out.
     */
    private int phase;
    private int startOffset;
    private int labelWidth;
    private int itemCount;
    /**
     * A countdown reused by phase 1 (starting at roundLength) and by phase 2 after the last throw
     * (starting at 15).
     */
    private int roundsLeft;
    private int ballX;
    private int ballY;
    private int handX;
    private int handY;
    private int restY;
    private int bodyHeight;
    private int bodyRight;
    private int stopX;
    private int handBaseY;
    private int stepX;
    private int releaseX;
    private int releaseY;
    private int spreadMin;
    private int spreadMax;
    private int dropSpeed;
    private int dropDx;
    private int dropDy;
    private int spreadLow;
    private int spreadHigh;
    private SpriteLayer[] itemSprites = new SpriteLayer[6];
    /**
     * Each item row is {1 active / -1 inactive, step (0 waiting, 1 flying, 2 landed), x, y, vx,
     * vy, ax, ay, sprite index}.
     */
    private int[][] itemData = new int[6][9];
    private final int handEndX;
    private final int handEndY;

    public ThrowScene() {
        this.restY = 90;
        this.stopX = 190;
        this.handBaseY = 90;
        this.stepX = 20;
        this.releaseX = 30;
        this.releaseY = 20;
        this.spreadMin = -6;
        this.spreadMax = 10;
        this.dropSpeed = 2;
        this.spreadLow = 50;
        this.spreadHigh = 70;
        // 190 + 30 = 220 and 90 + 28 = 118, which is where catchSprite is placed.
        this.handEndX = this.stopX + 30;
        this.handEndY = this.handBaseY - -28;
    }

    /**
     * Starts from 100 less 20 per miss and passes the total through GameScene5.clamp100.
     */
    private int computeScore() {
        int score;
        int n = Engine.roundsDone();
        int sc = 100 - this.missCount * 20;
        // Falling short of targetPower costs 20 per step, while going past it adds 2 per step.
        // Example: targetPower 4, one miss, roundsDone 2 gives 100 - 20 - 40 = 40; roundsDone 6
        // gives 80 + 4 = 84.
        int diff = this.targetPower - n;
        if (diff > 0) {
            score = sc - diff * 20;
        } else {
            score = diff < 0 ? sc + (n - this.targetPower << 1) : sc;
        }
        return GameScene5.clamp100(score);
    }

    /**
     * Paints the active items that have left the hand, or every active item during phase 1, each
     * with its own sprite from column 8.
     */
    private void paintItems(Graphics g) {
        int i = 0;
        while (i < this.itemData.length) {
            if (this.itemData[i][0] == 1 && (this.itemData[i][1] != 0 || this.phase == 1)) {
                this.itemSprites[this.itemData[i][8]].setOffset(this.itemData[i][2], this.itemData[i][3]);
                this.itemSprites[this.itemData[i][8]].paint(g);
            }
            ++i;
        }
    }

    /**
     * Places the ball and the hand at screenWidth + startOffset on row restY. Phases 0, 5 and 6
     * use resetX as the edge they slide in from and back out to.
     */
    private void resetThrower() {
        this.resetX = Engine.screenWidth + this.startOffset;
        this.ballX = this.resetX;
        this.ballY = this.restY;
        this.handX = this.resetX;
        this.handY = this.restY;
    }

    @Override
    public final int update(int deltaTime) {
        GameScene5.updateStage(deltaTime);
        ++this.frameCounter;
        if (GameScene5.isFinished()) {
            // Once the stage timer runs out the thrower stops, and only scoring and the hand-off
            // remain.
            if (GameScene5.isTimeUp()) {
                if (!GameScene5.isLaunched()) {
                    GameScene5.selectOption(GameScene5.rankFor(this.computeScore()));
                }
                if (GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady()) {
                    return GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), true));
                }
                return 101;
            }
            switch (this.state) {
                case 0: {
                    this.resetThrower();
                    int j = 0;
                    while (j < this.itemData.length) {
                        this.itemData[j][0] = -1;
                        ++j;
                    }
                    this.state = 1;
                    break;
                }
                case 1: {
                    this.catchSprite.updateFrame(deltaTime);
                    switch (this.phase) {
                        case 0: {
                            this.ballX -= this.stepX;
                            this.handX -= this.stepX;
                            // Stops on the first step past stopX (190) and snaps both pieces to
                            // it.
                            if (this.ballX < this.stopX) {
                                this.ballX = this.stopX;
                                this.handX = this.stopX;
                                this.roundsLeft = this.roundLength;
                                int i = 0;
                                // The sprites are created once and reused, and each slot gets
                                // animation i + 4 again for the new set.
                                while (i < this.itemSprites.length) {
                                    if (this.itemSprites[i] == null) {
                                        this.itemSprites[i] = new SpriteLayer();
                                    }
                                    this.itemSprites[i].setPlane(52, 1);
                                    this.itemSprites[i].setAnimation(i + 4, 0, false);
                                    ++i;
                                }
                                // itemCount is drawn by randomRange between minItems and maxItems
                                // + 1. The first itemCount rows start waiting at the thrower with
                                // sprite indexes 0, 1, 2 and so on, and the rest are switched off.
                                this.itemCount = Engine.randomRange(this.minItems, this.maxItems + 1);
                                int remaining = this.itemCount;
                                int slot = 0;
                                int k = 0;
                                while (k < this.itemData.length) {
                                    if (remaining > 0) {
                                        this.itemData[k][0] = 1;
                                        this.itemData[k][1] = 0;
                                        this.itemData[k][2] = this.ballX;
                                        this.itemData[k][3] = this.ballY;
                                        this.itemData[k][4] = this.spreadMin;
                                        this.itemData[k][5] = this.spreadMax;
                                        this.itemData[k][6] = 0;
                                        this.itemData[k][7] = this.dropSpeed;
                                        this.itemData[k][8] = slot++;
                                        --remaining;
                                    } else {
                                        this.itemData[k][0] = -1;
                                    }
                                    ++k;
                                }
                                this.phase = 1;
                            }
                            break;
                        }
                        case 1: {
                            // Waits roundLength + 1 updates: roundsLeft counts down, and the phase
                            // changes on the first value below 0. With roundLength 30 that is 31
                            // updates.
                            if (--this.roundsLeft >= 0) break;
                            // Drops any press made while waiting.
                            Engine.resetKey(16);
                            this.phase = 2;
                            break;
                        }
                        case 2: {
                            int rg;
                            // After the last throw roundsLeft was set to 15, so 16 more updates
                            // without a press count the round and start the slide out.
                            if (this.itemCount < 1) {
                                --this.roundsLeft;
                                if (this.roundsLeft < 0) {
                                    Engine.countRound();
                                    this.phase = 6;
                                }
                            }
                            // A press moves the ball left 30 and down 20 for one update, and phase
                            // 3 moves it back.
                            if (!Engine.isKeyDown(16)) break;
                            Engine.resetKey(16);
                            this.ballX -= this.releaseX;
                            this.ballY += this.releaseY;
                            this.handX = this.ballX;
                            this.handY = this.ballY;
                            this.phase = 3;
                            // With no items left the press still goes to phase 3, which then
                            // starts the fall.
                            if (this.itemCount <= 0) break;
                            // pick a random item that is still waiting to be thrown
                            do {
                                // This loop ends: while in phase 2 the number of waiting items
                                // equals itemCount, since each throw marks one item flying and
                                // phase 3 then lowers itemCount by one.
                                rg = Engine.randomRange(0, this.itemData.length);
                            } while (this.itemData[rg][0] != 1 || this.itemData[rg][1] != 0);
                            this.itemSprites[this.itemData[rg][8]].setAnimation(14, 0, false);
                            this.itemData[rg][1] = 1;
                            // Shifts the thrown item left by randomRange(spreadLow, spreadHigh)
                            // pixels.
                            this.itemData[rg][2] = this.itemData[rg][2] - Engine.randomRange(this.spreadLow, this.spreadHigh);
                            break;
                        }
                        case 3: {
                            // itemCount is lowered only here, one update after the throw.
                            if (this.itemCount > 0) {
                                --this.itemCount;
                                if (this.itemCount < 1) {
                                    this.roundsLeft = 15;
                                }
                                this.ballX += this.releaseX;
                                this.ballY -= this.releaseY;
                                this.handX = this.ballX;
                                this.handY = this.ballY;
                                this.phase = 2;
                                break;
                            }
                            // With no items, the hand starts falling with dx -12 and dy 30 while
                            // the ball returns.
                            this.dropDx = -12;
                            this.dropDy = 30;
                            this.phase = 4;
                            this.ballX += this.releaseX;
                            this.ballY -= this.releaseY;
                            this.handX += this.dropDx;
                            this.handY += this.dropDy;
                            break;
                        }
                        case 4: {
                            this.handX += this.dropDx;
                            this.handY += this.dropDy;
                            // Gravity adds 6 per update. On the floor the hand is set so its
                            // bottom sits one pixel past 224, the bounce animation starts, and dy
                            // reverses at half size: a dy of 42 after the step becomes -21.
                            this.dropDy += 6;
                            if (this.handY + this.bodyHeight > 224) {
                                this.handY = 224 - this.bodyHeight + 1;
                                this.bounceSprite.setOffset(this.handX, this.handY);
                                this.bounceSprite.setAnimation(16, 0, false);
                                this.dropDy = -this.dropDy / 2;
                            }
                            // The miss is counted once the hand's right bound is left of x 0, and
                            // then the ball slides out alone.
                            if (this.handX + this.bodyRight >= 0) break;
                            ++this.missCount;
                            this.phase = 5;
                            break;
                        }
                        case 5: {
                            this.ballX += this.stepX;
                            // Only the ball slides back here; resetThrower then resets the hand
                            // as well.
                            if (this.ballX <= this.resetX) break;
                            this.resetThrower();
                            this.phase = 0;
                            break;
                        }
                        case 6: {
                            // After a completed round both pieces slide right together until they
                            // pass resetX, and then a new approach starts.
                            this.ballX += this.stepX;
                            this.handX += this.stepX;
                            if (this.ballX <= this.resetX) break;
                            this.resetThrower();
                            this.phase = 0;
                            break;
                        }
                    }
                    // Items move on every update of state 1 whatever the phase, so landed items
                    // finish their animation even during the slide out.
                    int k = 0;
                    while (k < this.itemData.length) {
                        if (this.itemData[k][0] == 1) {
                            switch (this.itemData[k][1]) {
                                case 1: {
                                    // Each flying step adds velocity to position, then
                                    // acceleration to velocity. From y 90 with vy 10 and ay 2, y
                                    // runs 100, 112, 126, 142, 160, 180, 202, 226, so the item
                                    // lands on the eighth step, clamped to 224, having moved 6
                                    // left per step.
                                    this.itemData[k][2] += this.itemData[k][4];
                                    this.itemData[k][3] += this.itemData[k][5];
                                    this.itemData[k][4] += this.itemData[k][6];
                                    this.itemData[k][5] += this.itemData[k][7];
                                    if (this.itemData[k][3] >= 224) {
                                        this.itemData[k][3] = 224;
                                        this.itemData[k][1] = 2;
                                        this.itemSprites[this.itemData[k][8]].setAnimation(13, 0, false);
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    // Landed items run animation 13 and are switched off when it
                                    // finishes.
                                    this.itemSprites[this.itemData[k][8]].updateFrame(deltaTime);
                                    if (!this.itemSprites[this.itemData[k][8]].isFinished()) break;
                                    this.itemData[k][0] = -1;
                                    break;
                                }
                            }
                        }
                        ++k;
                    }
                    // The bounce sprite is reset when its animation ends and stays that way until
                    // the next floor hit.
                    this.bounceSprite.updateFrame(deltaTime);
                    if (!this.bounceSprite.isFinished()) break;
                    this.bounceSprite.reset();
                    break;
                }
            }
        }
        return 101;
    }

    @Override
    public final void dispose() {
        Engine.releaseSprite(52, 1);
        this.throwSprite = null;
        this.catchSprite = null;
        this.bounceSprite = null;
        this.labelSprite = null;
    }

    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    /**
     * Paints the backdrop and then, after state 0, the thrower and items in an order set by phase.
     * In phase 1 the items go between the hand and the ball's animation 2; in other phases they go
     * behind everything, with animation 10 drawn over the hand.
     */
    @Override
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        this.throwSprite.setOffset(0, 0);
        this.throwSprite.setAnimation(0, 0, false);
        this.throwSprite.paint(graphics);
        switch (this.state) {
            case 0: {
                break;
            }
            default: {
                if (this.phase != 1) {
                    this.paintItems(graphics);
                }
                this.throwSprite.setAnimation(1, 0, false);
                this.throwSprite.setOffset(this.ballX, this.ballY);
                this.throwSprite.paint(graphics);
                this.throwSprite.setAnimation(3, 0, false);
                this.throwSprite.setOffset(this.handX, this.handY);
                this.throwSprite.paint(graphics);
                if (this.phase == 1) {
                    this.paintItems(graphics);
                }
                this.throwSprite.setAnimation(2, 0, false);
                this.throwSprite.setOffset(this.ballX, this.ballY);
                this.throwSprite.paint(graphics);
                if (this.phase != 1) {
                    this.throwSprite.setAnimation(10, 0, false);
                    this.throwSprite.setOffset(this.handX, this.handY);
                    this.throwSprite.paint(graphics);
                }
                // Blinks during the fall, showing while frameCounter % 6 is 0, 1 or 2.
                if (this.phase == 4 && this.frameCounter % 6 < 3) {
                    this.throwSprite.setAnimation(15, 0, false);
                    this.throwSprite.setOffset(this.ballX, this.ballY);
                    this.throwSprite.paint(graphics);
                }
                // catchSprite shows from phase 2 on while items remain.
                if (this.phase >= 2 && this.itemCount >= 1) {
                    this.catchSprite.paint(graphics);
                }
                this.bounceSprite.paint(graphics);
            }
        }
        this.labelSprite.paint(graphics);
        GameScene5.paintStage(graphics);
    }

    /**
     * Picks the item range, targetPower and wait length by delay and measures the thrower and
     * label sprites. It leaves state 0 so that the first update resets positions, and returns
     * false.
     */
    @Override
    public final boolean setUp() {
        this.missCount = 0;
        // For delays 1..5, minItems/maxItems are 2/3, 2/4, 3/5, 3/5 and 3/6, targetPower is 3, 3,
        // 4, 4 and 5, and roundLength is 30, 20, 20, 10 and 5.
        switch (GameScene5.getDelay()) {
            case 1: {
                this.minItems = 2;
                this.maxItems = 3;
                this.targetPower = 3;
                this.roundLength = 30;
                break;
            }
            case 2: {
                this.minItems = 2;
                this.maxItems = 4;
                this.targetPower = 3;
                this.roundLength = 20;
                break;
            }
            case 3: {
                this.minItems = 3;
                this.maxItems = 5;
                this.targetPower = 4;
                this.roundLength = 20;
                break;
            }
            case 4: {
                this.minItems = 3;
                this.maxItems = 5;
                this.targetPower = 4;
                this.roundLength = 10;
                break;
            }
            case 5: {
                this.minItems = 3;
                this.maxItems = 6;
                this.targetPower = 5;
                this.roundLength = 5;
                break;
            }
        }
        GameScene5.startLevel(9);
        this.throwSprite = new SpriteLayer();
        this.throwSprite.setPlane(52, 1);
        this.throwSprite.setAnimation(3, 0, false);
        this.throwSprite.computeBounds();
        // SpriteLayer.bounds holds the values from the last computeBounds call, so it is read
        // right after that call for throwSprite's animation 3.
        this.startOffset = -SpriteLayer.bounds[0];
        this.bodyRight = SpriteLayer.bounds[2];
        this.bodyHeight = SpriteLayer.bounds[3];
        this.catchSprite = new SpriteLayer();
        this.catchSprite.setPlane(52, 1);
        this.catchSprite.setAnimation(12, 0, true);
        this.catchSprite.setOffset(this.handEndX, this.handEndY);
        this.bounceSprite = new SpriteLayer();
        this.bounceSprite.setPlane(52, 1);
        this.labelSprite = new SpriteLayer();
        this.labelSprite.setPlane(52, 1);
        this.labelSprite.setAnimation(11, 0, false);
        this.labelSprite.computeBounds();
        // The width is bounds[2] - bounds[0] + 1. The stage label is shown at x labelWidth + 21 +
        // 5, just past this sprite placed at x 21.
        this.labelWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        this.labelSprite.setOffset(21, 50);
        Engine.showLabel(this.labelWidth + 21 + 5, 50, 1);
        this.state = 0;
        return false;
    }
}
