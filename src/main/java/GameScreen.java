/*
 * Runs a timed scene in which items drop in three lanes, bounce at row 80, and are aimed at a
 * target point. The player strikes a lane's waiting item with one of three keys. Unstruck items
 * that land grow a progress bar, except ids 8 and 9, which shrink it. update steps a state machine
 * for each item, kept in int arrays with positions in 1/1024 pixel units. It also releases a new
 * wave only after the previous one clears, and moves a bar whose goal (scrollX2), drawn fill
 * (barTarget) and player-pushed fill (progress) chase one another. setUp must run first to measure
 * sprite bounds, pick the difficulty and allocate arrays; dispose drops the layers.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScene5 {
    /**
     * progress as of the previous held frame; it starts at -1 so the first hold with progress
     * above zero counts as growth.
     */
    private int lastProgress;
    /**
     * Fill pushed by holding key code 16, in 1/1024 pixels; it is capped at barTarget and at
     * maxWidth << 10.
     */
    private int progress;
    /**
     * Drawn fill, moving toward scrollX2 by speed each frame.
     */
    private int barTarget;
    private final int centerX = Engine.screenWidth / 2;
    /**
     * 1024 units is one pixel per frame for barTarget; stepSpeed is half of it.
     */
    private int speed = 1024;
    /**
     * Each of these is set for a single frame by its lane key and cleared on every frame the scene
     * logic runs.
     */
    private boolean leftFireHeld;
    private boolean midFireHeld;
    private boolean rightFireHeld;
    private int itemWidth;
    /**
     * Restarted from cooldownReset on each miss and decremented once per frame.
     */
    private int resetTimer;
    /**
     * Latched when progress reaches the full width; it stops bar input and lets update go on to
     * scoring.
     */
    private boolean barFull;
    /**
     * Where the bar is heading, kept within 0..maxWidth<<10 by moveBarGoal. barTarget follows
     * it, and progress never passes barTarget.
     */
    private int scrollX2;
    private int barHeight;
    // per item: [0],[1] position (<<10), [2],[3] velocity, [4],[5] acceleration,
    // [6] active, [7] state, [8] frame, [9] sprite, [10] wait timer, [11] lane
    private int[][] items;
    /**
     * Frames a parked item waits in state 0, set by difficulty (40, 30 or 25).
     */
    private int spawnDelay;
    /**
     * Bar input stage: 0 waits for a press of key 16, 1 grows progress while the key is held, and
     * 2 pauses four frames (waitFrames 3 down to -1) before returning to 0.
     */
    private int stage2;
    /**
     * Bar length in pixels: width of animation 15 minus 8.
     */
    private int maxWidth;
    /**
     * One flag per lane, marking lanes already given an item in the current wave.
     */
    private int[] spawnedFlags;
    /**
     * Strikes on movable items, landed id 8/9 items and strikes on id 8/9 items; only the first
     * two lower the score.
     */
    private int hitCount;
    private int missCount;
    private int escapeCount;
    /**
     * Bounds passed to randomRange to choose how many lanes per wave get ids from randomRange(8,
     * 10).
     */
    private int minSpawn;
    private int maxSpawn;
    private int stepSpeed;
    /**
     * Start colour of the bar gradient; its summed channel distance to prevR/G/B sets how fast
     * blue rises per column.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    /**
     * Flat colour painted up to barTarget, under the gradient.
     */
    private int barColor;
    private int prevR;
    private int prevG;
    private int prevB;
    /**
     * Clip height for drawing items: top of animation 2 plus 5.
     */
    private int hudY;
    private int groundHeight;
    private SpriteLayer background;
    /**
     * True from a lane strike until that strike's animation finishes or the struck item goes above
     * the top; while set, lane keys are ignored, so only one strike runs at a time.
     */
    private boolean itemBusy;
    /**
     * Goal change per landed item: 20% of maxWidth at every difficulty.
     */
    private int stepSize2;
    private int waitFrames;
    /**
     * Handle of the progress rectangle in hud.
     */
    private int hudId;
    /**
     * Height of animation 14, used as the gap between a parked item and its lane marker.
     */
    private int rowSpacing;
    /**
     * Reset to 10 whenever progress grows; the HUD rectangle is hidden once it drops below zero.
     */
    private int cooldown;
    private int frameCount3;
    /**
     * Output of Engine.computeVelocity: [0] is the x velocity and [1] the y velocity used to aim
     * at the target point.
     */
    private int[] zoneBuf;
    private SpriteLayer skyLayer;
    private SpriteLayer midLayer;
    private SpriteLayer nearLayer;
    /**
     * One strike sprite per lane, so each lane's animation and hit test run on their own.
     */
    private SpriteLayer itemSprite0;
    private SpriteLayer itemSprite1;
    private SpriteLayer itemSprite2;
    private SpritePool hud;
    /**
     * Spawn cycle: phase 0 picks a pause and clears the lane flags, phase 1 counts down and spawns
     * a wave, and phase 2 waits until every item is inactive.
     */
    private int spawnTimer;
    private int spawnPhase;

    /**
     * Point at which items are aimed when they leave the bounce in state 5.
     */
    private final int zoneX;
    private final int zoneY;

    private int cooldownReset;

	/**
	 * Sets the colours and aim point; values that depend on size, and all arrays, come from setUp,
	 * which update and draw rely on.
	 */
	public GameScreen() {
		this.stepSpeed = this.speed / 2;
		this.colorR = 33;
		this.colorG = 255;
		this.colorB = 33;
		this.prevR = 33;
		this.prevG = 33;
		this.prevB = 255;
		this.barColor = 15925344;
		this.zoneX = Engine.screenWidth / 2;
		// groundHeight is not measured yet here, so the target row is 224
		this.zoneY = 224 - this.groundHeight;
		this.cooldownReset = 3;
	}

	/**
	 * Takes the first inactive of the six entries and starts it in state 4 at y 0, at rest, with a
	 * downward acceleration of 2048 (2 pixels per frame squared) and a wait of spawnDelay for
	 * state 0; if all six are active, nothing is spawned.
	 */
	private void spawnItem(final int x, final int y, final int id, final int gridIndex) {
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i][6] == 0) {
				this.items[i][0] = x;
				this.items[i][1] = 0;
				this.items[i][9] = id;
				this.items[i][8] = 0;
				this.items[i][7] = 0;
				this.items[i][5] = 2048;
				this.items[i][10] = this.spawnDelay;
				this.items[i][11] = gridIndex;
				this.items[i][2] = 0;
				this.items[i][3] = 0;
				this.items[i][7] = 4;
				this.items[i][6] = 1;
				break;
			}
		}
	}
	
	/**
	 * Starts at 100 and subtracts 5 per hitCount, 20 per missCount and the unfilled share of the
	 * bar as a percentage. e.g. 2 hits, 1 miss, maxWidth 100 and progress 60 << 10 give 100 - 10 -
	 * 20 - 40 = 30, which is then passed through clamp100.
	 */
	private int computeScore() {
        int h = 100 - this.hitCount * 5 - this.missCount * 20;
        final int traveled = this.progress >> 10;
        final int remaining = this.maxWidth - traveled;
        if (remaining > 0) {
            h -= remaining * 100 / this.maxWidth;
        }
        return clamp100(h);
    }
	
	/**
	 * Ids 8 and 9 shrink the bar when they land; all other ids grow it.
	 */
	private boolean isMovable(final int id) {
        return id != 8 && id != 9;
    }
	
	/**
	 * Works in whole pixels: with maxWidth 100 and the goal at 90 pixels, a step of +20 stops at
	 * 100.
	 */
	private void moveBarGoal(final int pixels) {
        this.scrollX2 += pixels << 10;
        if (this.scrollX2 >> 10 > this.maxWidth) {
            this.scrollX2 = this.maxWidth << 10;
        }
        if (this.scrollX2 < 0) {
            this.scrollX2 = 0;
        }
    }
	
	/**
	 * Both branches pass the item's pixel position to spawnPopup; the last argument is 1 for a
	 * movable id, which adds a hit, and 2 for ids 8/9, which add an escape.
	 */
	private void scoreStrike(final int idx) {
        if (this.isMovable(this.items[idx][9])) {
            Engine.spawnPopup(this.items[idx][0] >> 10, this.items[idx][1] >> 10, 0, -12, 1, 1);
            ++this.hitCount;
        }
        else {
            Engine.spawnPopup(this.items[idx][0] >> 10, this.items[idx][1] >> 10, 0, -12, 1, 2);
            ++this.escapeCount;
        }
    }
	
	/**
	 * Position moves by the old velocity before the velocity gains the acceleration, so vy 0 with
	 * ay 2048 moves 0, then 2, then 4 pixels on successive frames.
	 */
	private void advanceItem(final int i) {
        this.items[i][0] += this.items[i][2];
        this.items[i][1] += this.items[i][3];
        this.items[i][2] += this.items[i][4];
        this.items[i][3] += this.items[i][5];
    }
	
	/**
	 * Called once per frame. It returns 101 unless the exit check at the end passes, in which case
	 * it returns nextState of advanceLevel with the score.
	 */
	@Override
    public final int update(final int ticks) {
        updateStage(ticks);
        ++this.frameCount3;
        this.hud.tick(ticks);
        Engine.updatePopups();
        // Scene logic runs only while isFinished() is true; otherwise only the stage, HUD and
        // popups tick.
        if (isFinished()) {
            // Bar input is taken only while time remains and the bar is not full.
            if (!isTimeUp() && !this.barFull) {
                switch (this.stage2) {
                    case 0: {
                        if (Engine.isKeyPressed(16)) {
                            this.stage2 = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.skyLayer.updateFrame(ticks);
                        this.midLayer.updateFrame(ticks);
                        this.nearLayer.updateFrame(ticks);
                        // Holding key 16 raises progress by stepSpeed (half a pixel) but never
                        // past barTarget, so the player can only fill as far as landed items have
                        // moved the drawn bar.
                        if (Engine.isKeyDown(16)) {
                            if (this.progress < this.barTarget) {
                                this.progress += this.stepSpeed;
                                if (this.progress > this.barTarget) {
                                    this.progress = this.barTarget;
                                }
                            }
                            if (this.progress >= this.maxWidth << 10) {
                                this.progress = this.maxWidth << 10;
                                this.barFull = true;
                            }
                            // Shows the HUD rectangle at the new pixel width only on frames where
                            // progress grew.
                            if (this.progress >> 10 > 0 && this.progress > this.lastProgress) {
                                this.hud.activate(this.hudId);
                                this.hud.setWidth(this.hudId, this.progress >> 10);
                                this.cooldown = 10;
                            }
                            this.lastProgress = this.progress;
                            break;
                        }
                        // Releasing the key starts the pause, after which a fresh press is needed.
                        this.stage2 = 2;
                        this.waitFrames = 3;
                        break;
                    }
                    case 2: {
                        this.skyLayer.updateFrame(ticks);
                        this.nearLayer.updateFrame(ticks);
                        if (--this.waitFrames < 0) {
                            this.stage2 = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            --this.cooldown;
            if (this.cooldown < 0) {
                this.hud.deactivate(this.hudId);
            }
            // barTarget chases the goal one pixel per frame; on the way down it also pulls
            // progress with it. e.g. a goal of 40 px with barTarget and progress at 42 px gives
            // barTarget 41 and progress 41.
            if (this.barTarget < this.scrollX2) {
                this.barTarget += this.speed;
                if (this.barTarget > this.scrollX2) {
                    this.barTarget = this.scrollX2;
                }
            }
            if (this.barTarget > this.scrollX2) {
                this.barTarget -= this.speed;
                if (this.barTarget < 0) {
                    this.barTarget = 0;
                }
                if (this.progress > this.barTarget) {
                    this.progress = this.barTarget;
                }
            }
            // Lane keys are read one per frame, left before middle before right, and only while no
            // strike runs and isLaunched is false; resetKey consumes the press so it acts once.
            this.leftFireHeld = false;
            this.midFireHeld = false;
            this.rightFireHeld = false;
            if (!isLaunched() && !this.itemBusy) {
                if (Engine.isKeyPressed(524288)) {
                    this.leftFireHeld = true;
                    Engine.resetKey(524288);
                }
                else if (Engine.isKeyPressed(262144)) {
                    this.midFireHeld = true;
                    Engine.resetKey(262144);
                }
                else if (Engine.isKeyPressed(131072)) {
                    this.rightFireHeld = true;
                    Engine.resetKey(131072);
                }
            }
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i][6] != 0) {
                    switch (this.items[i][7]) {
                        // State 0 is a parked item: once its timer falls below zero (spawnDelay +
                        // 1 frames) it starts falling with the aim velocity; until then the
                        // matching lane key starts that lane's strike at the item's pixel
                        // position.
                        case 0: {
                            this.items[i][10]--;
                            if (this.items[i][10] < 0) {
                                this.items[i][7] = 1;
                                break;
                            }
                            if (this.items[i][11] == 0 && this.leftFireHeld) {
                                this.itemSprite0.setAnimation(10, 0, false);
                                this.itemSprite0.setOffset(this.items[i][0] >> 10, this.items[i][1] >> 10);
                                this.itemBusy = true;
                                this.items[i][7] = 2;
                            }
                            if (this.items[i][11] == 1 && this.midFireHeld) {
                                this.itemSprite1.setAnimation(10, 0, false);
                                this.itemSprite1.setOffset(this.items[i][0] >> 10, this.items[i][1] >> 10);
                                this.itemBusy = true;
                                this.items[i][7] = 2;
                            }
                            if (this.items[i][11] == 2 && this.rightFireHeld) {
                                this.itemSprite2.setAnimation(10, 0, false);
                                this.itemSprite2.setOffset(this.items[i][0] >> 10, this.items[i][1] >> 10);
                                this.itemBusy = true;
                                this.items[i][7] = 2;
                            }
                            break;
                        }
                        case 1: {
                            this.advanceItem(i);
                            // Reaching y 224 with a movable item grows the bar by stepSize2. An id
                            // 8/9 item, which was not struck, shrinks it, restarts resetTimer and
                            // counts a miss.
                            if (this.items[i][1] >> 10 > 224) {
                                if (this.isMovable(this.items[i][9])) {
                                    this.moveBarGoal(this.stepSize2);
                                }
                                else {
                                    this.resetTimer = this.cooldownReset;
                                    this.moveBarGoal(-this.stepSize2);
                                    Engine.spawnPopup(this.items[i][0] >> 10, this.items[i][1] >> 10, 0, -12, 1, 1);
                                    ++this.missCount;
                                }
                                // In both cases the entry becomes free for spawnItem.
                                this.items[i][6] = 0;
                                break;
                            }
                            break;
                        }
                        // State 2: the lane sprite animates; when its hitTest over the item with
                        // itemWidth reports contact, the item is knocked away at (6, -20) pixels
                        // per frame and scored. With the acceleration of 2 still applied, it
                        // climbs for about 10 frames.
                        case 2: {
                            switch (this.items[i][11]) {
                                case 0: {
                                    this.itemSprite0.updateFrame(ticks);
                                    if (this.itemSprite0.hitTest(this.items[i][0] >> 10, this.items[i][1] >> 10, this.itemWidth) != -1) {
                                        this.items[i][2] = 6144;
                                        this.items[i][3] = -20480;
                                        this.scoreStrike(i);
                                        this.items[i][7] = 3;
                                    }
                                    break;
                                }
                                case 1: {
                                    this.itemSprite1.updateFrame(ticks);
                                    if (this.itemSprite1.hitTest(this.items[i][0] >> 10, this.items[i][1] >> 10, this.itemWidth) != -1) {
                                        this.items[i][2] = 6144;
                                        this.items[i][3] = -20480;
                                        this.scoreStrike(i);
                                        this.items[i][7] = 3;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.itemSprite2.updateFrame(ticks);
                                    if (this.itemSprite2.hitTest(this.items[i][0] >> 10, this.items[i][1] >> 10, this.itemWidth) != -1) {
                                        this.items[i][2] = 6144;
                                        this.items[i][3] = -20480;
                                        this.scoreStrike(i);
                                        this.items[i][7] = 3;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // State 3: the struck item keeps flying; the lane sprite is reset and
                        // itemBusy cleared once its animation finishes, and the item is freed once
                        // it goes above y 0.
                        case 3: {
                            this.advanceItem(i);
                            switch (this.items[i][11]) {
                                case 0: {
                                    this.itemSprite0.updateFrame(ticks);
                                    if (this.itemSprite0.isFinished()) {
                                        this.itemSprite0.reset();
                                        this.itemBusy = false;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    this.itemSprite1.updateFrame(ticks);
                                    if (this.itemSprite1.isFinished()) {
                                        this.itemSprite1.reset();
                                        this.itemBusy = false;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.itemSprite2.updateFrame(ticks);
                                    if (this.itemSprite2.isFinished()) {
                                        this.itemSprite2.reset();
                                        this.itemBusy = false;
                                        break;
                                    }
                                    break;
                                }
                            }
                            // Alternates the item's frame between 0 and 4 each frame while it
                            // flies off.
                            if (this.frameCount3 % 2 == 0) {
                                this.items[i][8] = 0;
                            }
                            else {
                                this.items[i][8] = 4;
                            }
                            if (this.items[i][1] >> 10 < 0) {
                                this.items[i][6] = 0;
                                this.itemBusy = false;
                                break;
                            }
                            break;
                        }
                        // State 4: the item falls until it passes y 80, then is snapped to 80
                        // (81920 >> 10) and sent up at 4 pixels per frame to bounce in state 5.
                        case 4: {
                            this.advanceItem(i);
                            if (this.items[i][1] >> 10 > 80) {
                                this.items[i][1] = 81920;
                                this.items[i][3] = -4096;
                                this.items[i][7] = 5;
                                break;
                            }
                            break;
                        }
                        // State 5: when the bounce falls back past y 80, the item is snapped to
                        // 80, its aim toward (zoneX, zoneY) is computed with argument 8, and it is
                        // parked in state 0; that velocity is used once it falls in state 1.
                        case 5: {
                            this.advanceItem(i);
                            if (this.items[i][1] >> 10 > 80) {
                                this.items[i][1] = 81920;
                                this.items[i][3] = 0;
                                Engine.computeVelocity(this.items[i][0] >> 10, this.items[i][1] >> 10, this.zoneX, this.zoneY, 8, this.zoneBuf);
                                this.items[i][2] = this.zoneBuf[0];
                                this.items[i][3] = this.zoneBuf[1];
                                this.items[i][7] = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            // A new wave starts only while remainingTime() is at least 2000.
            if (remainingTime() >= 2000L) {
                switch (this.spawnPhase) {
                    case 0: {
                        // The pause before the next wave comes from randomRange(30, 50) frames.
                        this.spawnTimer = Engine.randomRange(30, 50);
                        for (int i = 0; i < this.spawnedFlags.length; ++i) {
                            this.spawnedFlags[i] = 0;
                        }
                        this.spawnPhase = 1;
                        break;
                    }
                    case 1: {
                        --this.spawnTimer;
                        if (this.spawnTimer < 0) {
                            // Each wave fills all three lanes: easyEnemies lanes get ids from
                            // randomRange(8, 10) and the other 3 - easyEnemies from randomRange(5,
                            // 8), with each lane picked at random among the unused ones.
                            final int easyEnemies = Engine.randomRange(this.minSpawn, this.maxSpawn + 1);
                            for (int j = 3 - easyEnemies; j > 0; --j) {
                                int slot;
                                do {
                                    slot = Engine.randomRange(0, this.spawnedFlags.length);
                                } while (this.spawnedFlags[slot] != 0);
                                this.spawnedFlags[slot] = 1;
                                switch (slot) {
                                    case 0: {
                                        // Lanes 0, 1 and 2 start at x 60, 120 and 180 pixels
                                        // (61440, 122880 and 184320 >> 10).
                                        this.spawnItem(61440, 0, Engine.randomRange(5, 8), 0);
                                        break;
                                    }
                                    case 1: {
                                        this.spawnItem(122880, 0, Engine.randomRange(5, 8), 1);
                                        break;
                                    }
                                    case 2: {
                                        this.spawnItem(184320, 0, Engine.randomRange(5, 8), 2);
                                        break;
                                    }
                                }
                            }
                            for (int j = easyEnemies; j > 0; --j) {
                                int slot;
                                do {
                                    slot = Engine.randomRange(0, this.spawnedFlags.length);
                                } while (this.spawnedFlags[slot] != 0);
                                this.spawnedFlags[slot] = 1;
                                switch (slot) {
                                    case 0: {
                                        this.spawnItem(61440, 0, Engine.randomRange(8, 10), 0);
                                        break;
                                    }
                                    case 1: {
                                        this.spawnItem(122880, 0, Engine.randomRange(8, 10), 1);
                                        break;
                                    }
                                    case 2: {
                                        this.spawnItem(184320, 0, Engine.randomRange(8, 10), 2);
                                        break;
                                    }
                                }
                            }
                            this.spawnPhase = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        boolean allClear = true;
                        for (int i = 0; i < this.items.length; ++i) {
                            if (this.items[i][6] != 0) {
                                allClear = false;
                                break;
                            }
                        }
                        // The next wave waits until every entry is inactive, so waves never
                        // overlap.
                        if (allClear) {
                            this.spawnPhase = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            --this.resetTimer;
            // After time is up or the bar is full, a rank from computeScore is selected while not
            // launched, and the scene advances when isTimedOut holds with key 16 pressed, or when
            // isBonusReady holds.
            if (!isTimeUp() && !this.barFull) {
                return 101;
            }
            if (!isLaunched()) {
                selectOption(rankFor(this.computeScore()));
            }
            if (isTimedOut() && Engine.isKeyPressed(16) || isBonusReady()) {
                return nextState(advanceLevel(this.computeScore(), true));
            }
        }
        return 101;
    }
	
	/**
	 * Passes (60, 1) to Engine.releaseSprite, clears the HUD and popups, and nulls every layer
	 * reference, so draw and update cannot run on this instance afterwards.
	 */
	@Override
    public final void dispose() {
        Engine.releaseSprite(60, 1);
        this.hud.clear();
        Engine.clearPopups();
        this.background = null;
        this.skyLayer = null;
        this.midLayer = null;
        this.nearLayer = null;
        this.itemSprite0 = null;
        this.itemSprite1 = null;
        this.itemSprite2 = null;
    }

	/**
	 * Passes the raw key bits to Engine.handleKey; update reads key state through Engine.
	 */
	@Override
    public final void keyPressed(final int keys) {
        Engine.handleKey(keys);
    }
	
	/**
	 * Paints back to front: a black fill, background animation 0, the near and mid layers, then
	 * items clipped above hudY while not launched, then the sky layer, animation 1, the prompt at
	 * (centerX, 224) while stage2 is 0, then the bar, its frame, the HUD, popups and the stage
	 * overlay.
	 */
	@Override
    public final void draw(final Graphics gc) {
        int overflow = 0;
        gc.setColor(0);
        gc.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        this.background.setOffset(0, 0);
        this.background.setAnimation(0, 0, false);
        this.background.paint(gc);
        this.nearLayer.setOffset(0, 0);
        this.nearLayer.paint(gc);
        this.midLayer.setOffset(0, 0);
        this.midLayer.paint(gc);
        if (!isLaunched()) {
            gc.setClip(0, 0, Engine.screenWidth, this.hudY);
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i][6] != 0) {
                    // Each active item is drawn with its id as the animation and its frame index;
                    // a parked item (state 0) also gets its lane marker (animations 11 to 13)
                    // rowSpacing pixels below.
                    this.background.setOffset(this.items[i][0] >> 10, this.items[i][1] >> 10);
                    this.background.setAnimation(this.items[i][9], this.items[i][8], false);
                    this.background.paint(gc);
                    if (this.items[i][7] == 0) {
                        switch (this.items[i][11]) {
                            case 0: {
                                this.background.setAnimation(11, 0, false);
                                break;
                            }
                            case 1: {
                                this.background.setAnimation(12, 0, false);
                                break;
                            }
                            case 2: {
                                this.background.setAnimation(13, 0, false);
                                break;
                            }
                        }
                        this.background.setOffset(this.items[i][0] >> 10, (this.items[i][1] >> 10) + this.rowSpacing);
                        this.background.paint(gc);
                    }
                    // During a strike or fly-off, the lane's strike sprite, placed when the strike
                    // began, is painted over the item.
                    if (this.items[i][7] == 2 || this.items[i][7] == 3) {
                        switch (this.items[i][11]) {
                            case 0: {
                                this.itemSprite0.paint(gc);
                                break;
                            }
                            case 1: {
                                this.itemSprite1.paint(gc);
                                break;
                            }
                            case 2: {
                                this.itemSprite2.paint(gc);
                                break;
                            }
                        }
                    }
                }
            }
            gc.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        this.skyLayer.setOffset(0, 0);
        this.skyLayer.paint(gc);
        this.background.setOffset(0, 0);
        this.background.setAnimation(1, 0, false);
        this.background.paint(gc);
        if (this.stage2 == 0) {
            this.background.setOffset(this.centerX, 224);
            this.background.setAnimation(14, 0, false);
            this.background.paint(gc);
        }
        final int segments = this.progress >> 10;
        // The channel distance is spread over the filled pixels. Start (33,255,33) and end
        // (33,33,255) sum to 444, so with 111 filled pixels each column adds 4 to blue.
        final int totalDiff = Math.abs(this.colorR - this.prevR) + Math.abs(this.colorG - this.prevG) + Math.abs(this.colorB - this.prevB);
        gc.setColor(this.barColor);
        // The flat fill reaches barTarget, so any part beyond progress shows in barColor without
        // the gradient.
        gc.fillRect(12, 20 - this.barHeight / 2, this.barTarget >> 10, this.barHeight);
        final int diffPerPixel = (segments != 0) ? (totalDiff / segments) : 0;
        // colour gradient of the filled part of the bar, one pixel column at a time
        for (int k = 0; k < segments; ++k) {
            int r = this.colorR;
            int g = this.colorG;
            int b = this.colorB;
            int blue = b + diffPerPixel * k;
            // Blue above 255 is clamped and the excess taken from green. With a step of 4, column
            // 60 gives blue 33 + 240 = 273, so blue becomes 255 and green 255 - 18 = 237.
            if (blue > 255) {
                overflow = blue - 255;
                blue = 255;
                if (overflow > 0) {
                    g -= overflow;
                }
            }
            gc.setColor(r, g, blue);
            gc.fillRect(k + 12, 20 - this.barHeight / 2, 1, this.barHeight);
        }
        this.background.setOffset(12, 20);
        this.background.setAnimation(15, 0, false);
        this.background.paint(gc);
        this.hud.paint(gc);
        Engine.paintPopups(gc);
        paintStage(gc);
    }

    /**
     * Each computeBounds overwrites the shared SpriteLayer.bounds, so every read must directly
     * follow its own call. maxWidth and barHeight come from animation 15, groundHeight from 1,
     * hudY from 2, and itemWidth and rowSpacing from 14. Always returns false.
     */
    @Override
    public final boolean setUp() {
        startLevel(19);
        this.background = new SpriteLayer();
        this.background.setPlane(60, 1);
        this.skyLayer = new SpriteLayer();
        this.skyLayer.setPlane(60, 1);
        this.midLayer = new SpriteLayer();
        this.midLayer.setPlane(60, 1);
        this.nearLayer = new SpriteLayer();
        this.nearLayer.setPlane(60, 1);
        this.background.setAnimation(15, 0, false);
        this.background.computeBounds();
        this.maxWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] - 8;
        this.barHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] - 3;
        this.background.setAnimation(1, 0, false);
        this.background.computeBounds();
        this.groundHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        this.background.setAnimation(2, 0, false);
        this.background.computeBounds();
        this.hudY = SpriteLayer.bounds[1] + 5;
        this.background.setAnimation(14, 0, false);
        this.background.computeBounds();
        this.itemWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        this.rowSpacing = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        this.itemSprite0 = new SpriteLayer();
        this.itemSprite0.setPlane(60, 1);
        this.itemSprite1 = new SpriteLayer();
        this.itemSprite1.setPlane(60, 1);
        this.itemSprite2 = new SpriteLayer();
        this.itemSprite2.setPlane(60, 1);
        this.hitCount = 0;
        this.missCount = 0;
        this.escapeCount = 0;
        // A getDelay outside 1..5 leaves spawnDelay, stepSize2 and the spawn bounds at their
        // earlier values (zero on a fresh instance).
        switch (getDelay()) {
            case 1:
            case 2: {
                this.spawnDelay = 40;
                // With maxWidth 100, this gives 20 pixels per landing, so five movable landings
                // fill the goal.
                this.stepSize2 = this.maxWidth * 20 / 100;
                this.minSpawn = 0;
                this.maxSpawn = 1;
                break;
            }
            case 3:
            case 4: {
                this.spawnDelay = 30;
                this.stepSize2 = this.maxWidth * 20 / 100;
                this.minSpawn = 1;
                this.maxSpawn = 2;
                break;
            }
            case 5: {
                this.spawnDelay = 25;
                this.stepSize2 = this.maxWidth * 20 / 100;
                this.minSpawn = 1;
                this.maxSpawn = 2;
                break;
            }
        }
        this.nearLayer.setAnimation(4, 0, true);
        this.midLayer.setAnimation(3, 0, true);
        this.skyLayer.setAnimation(2, 0, true);
        // Bar and spawn state are reset on every setUp. spawnPhase 1 with spawnTimer 0 spawns the
        // first wave on the first frame that can spawn, with no random pause.
        this.stage2 = 0;
        this.lastProgress = -1;
        this.progress = 0;
        this.barTarget = 0;
        this.scrollX2 = 0;
        this.barFull = false;
        this.cooldown = 0;
        // Six entries of twelve ints, laid out as documented on items.
        this.items = new int[6][12];
        this.zoneBuf = new int[2];
        this.spawnTimer = 0;
        this.spawnPhase = 1;
        this.spawnedFlags = new int[3];
        this.itemBusy = false;
        this.resetTimer = 0;
        Engine.setMaxPopups(6);
        // The pool holds the progress rectangle, which starts hidden and is shown by update only
        // while progress grows.
        this.hud = new SpritePool(60, 1, 16, 4, 2);
        this.hudId = this.hud.addRect(12, 20 - this.barHeight / 2, 1, this.barHeight, 5, 0, 0, false);
        this.hud.deactivate(this.hudId);
        return false;
    }
}
