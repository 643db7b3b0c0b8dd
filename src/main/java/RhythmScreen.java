/*
 * Runs a three-lane timing mini-game. Tokens appear near the top of a lane and fall toward a
 * target line at y 183, and the player presses a lane key to strike the lowest token in that lane.
 * setUp builds every sprite and resets the counters. update runs once per frame: it advances
 * animations, resolves key presses, grace-frame misses and spawns, and returns 101 to stay on the
 * screen. draw paints the state that update left, and dispose drops the references. Each miss
 * costs 6 points from 100, and each hit switches the cursor animation and particle burst rate to
 * the struck lane.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmScreen extends GameScene5 {
    private SpriteLayer background;
    private SpriteLayer cursor;
    private SpriteLayer foreground;
    /**
     * One row per lane. [0] and [1] place the lane's marker sprite, [2]/[3] and [4]/[5] are
     * offsets for its two hit-animation parts, and [6] becomes 1 once a hit has started those
     * parts animating.
     */
    private int[][] slots = new int[3][7];
    /**
     * Three sprites per lane: parts 0 and 1 play once per hit, and part 2 is the looping marker
     * using animation 15 plus the lane number.
     */
    private SpriteLayer[][] slotSprites = new SpriteLayer[3][3];
    /**
     * Ten reusable token records: [0] x, [1] y, [2] fall step per frame, [3] state, [4] -1 when
     * free, [5] lane, [6] grace frames left at the line. States are 0 appearing, 1 falling, 2 miss
     * animation, 3 hit and freed next update, and 4 waiting at the line.
     */
    private int[][] tokens = new int[10][7];
    private SpriteLayer[] tokenSprites = new SpriteLayer[10];
    /**
     * Stays 0 until the first hit, then holds the last hit lane plus one; it chooses the cursor
     * animation and the particle burst rate.
     */
    private int activeType;
    private int dropTimer;
    /**
     * Static, so a delay value outside 1 to 5 keeps whatever speed the previous setup left.
     */
    private static int spawnSpeed = 5;
    /**
     * Half the token sprite width in pixels; a press is a hit when the token lies within twice
     * this distance of y 183.
     */
    private static int halfWidth;
    private int missCount;
    private int successCount;
    private int frameCount;
    private int spawnCountdown;
    private SpritePool effects;

    /**
     * Example: 3 misses give 100 - 18 = 82; from 17 misses onward the raw value is negative before
     * clamp100 is applied.
     */
    private int computeScore() {
        return GameScene5.clamp100(100 - (this.missCount * 6));
    }

    @Override
    public final boolean setUp() {
        GameScene5.startLevel(6);
        Engine.setupStage(195, 26, 0);
        Engine.setAmbient(47, 1, 18, 31, 31, 95, 100, 5, 19, 6);
        this.background = new SpriteLayer();
        this.background.setPlane(47, 1);
        this.background.setAnimation(0, 0, true);
        this.cursor = new SpriteLayer();
        this.cursor.setPlane(47, 1);
        this.cursor.setAnimation(7, 0, true);
        this.activeType = 0;
        this.foreground = new SpriteLayer();
        this.foreground.setPlane(47, 1);
        this.foreground.setAnimation(2, 0, true);
        int slot = 0;
        while (slot < this.slots.length) {
            // Lane x is 168 plus 27 per lane, giving 168, 195 and 222; tokens spawn and hit labels
            // draw at these same x values.
            this.slots[slot][0] = slot * 27 + 168;
            this.slots[slot][1] = 209;
            this.slots[slot][2] = slot * 27;
            this.slots[slot][3] = 0;
            this.slots[slot][4] = slot * 27;
            this.slots[slot][5] = 0;
            this.slots[slot][6] = 0;
            ++slot;
        }
        slot = 0;
        while (slot < this.slotSprites.length) {
            int part = 0;
            while (part < this.slotSprites[slot].length) {
                this.slotSprites[slot][part] = new SpriteLayer();
                this.slotSprites[slot][part].setPlane(47, 1);
                switch (part) {
                    case 0: {
                        this.slotSprites[slot][part].setAnimation(3, 0, false);
                        this.slotSprites[slot][part].setOffset(this.slots[slot][2], this.slots[slot][3]);
                        break;
                    }
                    case 1: {
                        this.slotSprites[slot][part].setAnimation(1, 0, false);
                        this.slotSprites[slot][part].setOffset(this.slots[slot][4], this.slots[slot][5]);
                        break;
                    }
                    case 2: {
                        this.slotSprites[slot][part].setAnimation(15 + slot, 0, true);
                        this.slotSprites[slot][part].setOffset(this.slots[slot][0], this.slots[slot][1]);
                        break;
                    }
                }
                ++part;
            }
            ++slot;
        }
        slot = 0;
        // Marking every record free (-1) lets the spawner in update claim them in index order.
        while (slot < this.tokens.length) {
            this.tokens[slot][4] = -1;
            this.tokens[slot][3] = 0;
            ++slot;
        }
        slot = 0;
        while (slot < this.tokenSprites.length) {
            this.tokenSprites[slot] = new SpriteLayer();
            this.tokenSprites[slot].setPlane(47, 1);
            ++slot;
        }
        // Frame 0 of the token animation is measured once to size the hit window. computeBounds
        // fills the shared SpriteLayer.bounds, which is read right away because every SpriteLayer
        // constructor reallocates it.
        this.tokenSprites[0].setAnimation(6, 0, false);
        this.tokenSprites[0].setFrame(0);
        this.tokenSprites[0].computeBounds();
        // Example: bounds spanning x 0 to 19 give a width of 20, halfWidth 10 and a window of 20
        // pixels on either side of y 183.
        halfWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        halfWidth /= 2;
        this.missCount = 0;
        this.successCount = 0;
        // Delay levels 1 to 5 map to fall steps of 4 to 8 pixels per frame.
        switch (GameScene5.getDelay()) {
            case 1: {
                spawnSpeed = 4;
                break;
            }
            case 2: {
                spawnSpeed = 5;
                break;
            }
            case 3: {
                spawnSpeed = 6;
                break;
            }
            case 4: {
                spawnSpeed = 7;
                break;
            }
            case 5: {
                spawnSpeed = 8;
            }
        }
        GameScene5.vibrate();
        Engine.setGroundLevel(47, 1, 93);
        this.effects = new SpritePool(47, 1, 14, 4, 5);
        this.frameCount = 0;
        this.spawnCountdown = 0;
        return false;
    }

    @Override
    public final int update(int delta) {
        ++this.frameCount;
        GameScene5.updateStage(delta);
        GameScene5.updateInput(delta);
        Engine.updateParticles(delta);
        this.effects.tick(delta);
        this.cursor.updateFrame(delta);
        // Switches the cursor to animation 7, 8 or 9 for the last hit lane, and restarts it only
        // when the id differs, so the loop is not reset every frame.
        switch (this.activeType) {
            case 1: {
                if (this.cursor.animId != 7) {
                    this.cursor.setAnimation(7, 0, true);
                }
                break;
            }
            case 2: {
                if (this.cursor.animId != 8) {
                    this.cursor.setAnimation(8, 0, true);
                }
                break;
            }
            case 3: {
                if (this.cursor.animId != 9) {
                    this.cursor.setAnimation(9, 0, true);
                }
            }
        }
        // Once any lane has been hit, dropTimer counts down and triggers a particle burst, then
        // reloads. Lane 0 reloads to 9 and fires every 10 frames, lane 1 every 7 and lane 2 every
        // 4. The burst size is drawn with upper bound 2, 4 or 6 respectively.
        if (this.activeType != 0 && --this.dropTimer < 0) {
            int type = 0;
            switch (this.activeType) {
                case 1: {
                    this.dropTimer = 9;
                    type = 2;
                    break;
                }
                case 2: {
                    this.dropTimer = 6;
                    type = 4;
                    break;
                }
                case 3: {
                    this.dropTimer = 3;
                    type = 6;
                }
            }
            int count = Engine.randomRange(1, type);
            for (int i = 0; i < count; ++i) {
                int x = Engine.randomRange(0, 93) + 31;
                int y = 130 - Engine.randomRange(0, 20);
                // Each particle gets a sideways push of 5 in a randomly chosen direction.
                int force = Engine.randomRange(0, 2) == 1 ? 5 : -5;
                Engine.spawnParticle(x, y, 90, -5, force, 10);
            }
        }
        if (GameScene5.isFinished()) {
            Engine.updateAmbient(delta);
        }
        // The gameplay below runs only while isFinished() reports true; otherwise the scene stays
        // with 101.
        if (!GameScene5.isFinished()) return 101;
        if (GameScene5.isTimeUp()) {
            // The rank is picked from the score only if isLaunched() is still false.
            if (!GameScene5.isLaunched()) {
                GameScene5.selectOption(GameScene5.rankFor(computeScore()));
            }
            // The screen is left through nextState(advanceLevel(...)) once timed out with key 16 down,
            // or when the bonus is ready; otherwise 101 keeps it.
            return GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady() ? GameScene5.nextState(GameScene5.advanceLevel(computeScore(), true)) : 101;
        }
        int slot = 0;
        // Only lanes with flag [6] set advance their two one-shot parts; the looping marker part 2
        // is not advanced here.
        while (slot < this.slots.length) {
            switch (this.slots[slot][6]) {
                case 1: {
                    this.slotSprites[slot][0].updateFrame(delta);
                    this.slotSprites[slot][1].updateFrame(delta);
                }
            }
            ++slot;
        }
        int token = 0;
        while (token < this.tokens.length) {
            if (this.tokens[token][4] != -1) {
                this.tokenSprites[token].updateFrame(delta);
                switch (this.tokens[token][3]) {
                    case 0: {
                        // A newly spawned token stays still until its spawn animation ends, then
                        // loops animation 6 and starts falling.
                        if (!this.tokenSprites[token].isFinished()) break;
                        this.tokenSprites[token].setAnimation(6, 0, true);
                        this.tokens[token][3] = 1;
                        break;
                    }
                    case 1: {
                        // Example at step 5 from y 54: after 26 frames y is 184, so it snaps to
                        // 183 and enters state 4 with 3 grace frames in which a press still
                        // counts.
                        this.tokens[token][1] += this.tokens[token][2];
                        if (this.tokens[token][1] <= 183) break;
                        this.tokens[token][1] = 183;
                        this.tokens[token][3] = 4;
                        this.tokens[token][6] = 3;
                        break;
                    }
                    case 2: {
                        // A missed token stays busy, blocking its record from reuse, until the
                        // miss animation ends.
                        if (this.tokenSprites[token].isFinished()) {
                            this.tokens[token][4] = -1;
                        }
                        break;
                    }
                    case 3: {
                        this.tokens[token][4] = -1;
                        break;
                    }
                    case 4: {
                        // The counter goes 3 to 2, 1 and 0, and on the fourth frame in state 4 it
                        // turns negative. The token then counts as a miss, gets a miss label at
                        // its lane and plays animation 4.
                        if (--this.tokens[token][6] >= 0) break;
                        GameScene5.drawLabel(this.tokens[token][5] * 27 + 168, 168, 0);
                        this.tokens[token][3] = 2;
                        this.tokenSprites[token].setAnimation(4, 0, false);
                        ++this.missCount;
                        Engine.playFeedback();
                    }
                }
            }
            ++token;
        }
        // keys 8192, 4096 and 2048 select lanes 0, 1 and 2
        int lane = -1;
        // Only one lane is handled per frame, in priority 0, 1, 2, and the key is reset before the
        // press is resolved.
        if (Engine.isKeyDown(8192)) {
            Engine.resetKey(8192);
            lane = 0;
        } else if (Engine.isKeyDown(4096)) {
            Engine.resetKey(4096);
            lane = 1;
        } else if (Engine.isKeyDown(2048)) {
            Engine.resetKey(2048);
            lane = 2;
        }
        if (lane != -1) {
            int target = -1;
            int bestY = 0;
            int index = 0;
            // Picks the busy token in this lane with the largest y, which is the one closest to
            // the line. State-4 tokens qualify only while grace frames remain, and y must exceed 0
            // because bestY starts at 0.
            while (index < this.tokens.length) {
                if (this.tokens[index][4] != -1 && this.tokens[index][5] == lane && (this.tokens[index][3] == 1 || this.tokens[index][3] == 4 && this.tokens[index][6] > 0) && this.tokens[index][1] > bestY) {
                    bestY = this.tokens[index][1];
                    target = index;
                }
                ++index;
            }
            if (target != -1) {
                // Example with halfWidth 10: a token at y 165 is 18 away and counts as a hit,
                // while one at y 160 is 23 away and is a miss.
                if (Math.abs(this.tokens[target][1] - 183) <= (halfWidth << 1)) {
                    // State 3 frees the token on the next update; the lane's two parts restart
                    // from their first frame.
                    this.tokens[target][3] = 3;
                    this.slots[lane][6] = 1;
                    this.slotSprites[lane][0].setAnimation(3, 0, false);
                    this.slotSprites[lane][1].setAnimation(1, 0, false);
                    switch (lane) {
                        case 0: {
                            this.activeType = 1;
                            break;
                        }
                        case 1: {
                            this.activeType = 2;
                            break;
                        }
                        case 2: {
                            this.activeType = 3;
                        }
                    }
                    Engine.playFeedback();
                    ++this.successCount;
                    this.effects.addArc(lane * 27 + 168, 183, 5, 0, halfWidth, 0, 360, 3, 6, true);
                } else {
                    // A press too far from the line is a miss and also uses up that token.
                    this.tokens[target][3] = 2;
                    this.tokenSprites[target].setAnimation(4, 0, false);
                    ++this.missCount;
                    Engine.playFeedback();
                }
                // Label style 2 marks a hit and 0 a miss. y has not changed since the test above,
                // so this gives the same verdict.
                GameScene5.drawLabel(this.tokens[target][5] * 27 + 168, 168, Math.abs(this.tokens[target][1] - 183) <= (halfWidth << 1) ? 2 : 0);
            }
        }
        // No tokens spawn once remainingTime() is 2000 or less. After each spawn attempt the
        // countdown is redrawn from randomRange(5, 15).
        if (--this.spawnCountdown < 0 && GameScene5.remainingTime() > 2000L) {
            this.spawnCountdown = Engine.randomRange(5, 15);
            int spawnLane = Engine.randomRange(0, 3);
            int index2 = 0;
            // Claims the first free record; if all ten are busy, nothing spawns this time but the
            // countdown was still reset.
            while (index2 < this.tokens.length) {
                if (this.tokens[index2][4] == -1) {
                    this.tokens[index2][4] = 1;
                    this.tokens[index2][3] = 0;
                    this.tokens[index2][5] = spawnLane;
                    this.tokens[index2][0] = spawnLane * 27 + 168;
                    // Tokens start at y 54, in state 0 with spawn animation 5.
                    this.tokens[index2][1] = 54;
                    this.tokens[index2][2] = spawnSpeed;
                    this.tokenSprites[index2].setAnimation(5, 0, false);
                    break;
                }
                ++index2;
            }
        }
        return 101;
    }

    @Override
    public final void dispose() {
        // Releases the plane loaded in setUp.
        Engine.releaseSprite(47, 1);
        this.background = null;
        this.cursor = null;
        this.tokenSprites = null;
        int i = 0;
        while (i < this.slots.length) {
            this.slots[i] = null;
            ++i;
        }
        if (this.slots != null) {
            i = 0;
            while (i < this.slots.length) {
                this.slots[i] = null;
                ++i;
            }
        }
        if (this.slotSprites != null) {
            i = 0;
            while (i < this.slotSprites.length) {
                int j = 0;
                while (j < this.slotSprites[i].length) {
                    this.slotSprites[i][j] = null;
                    ++j;
                }
                ++i;
            }
        }
        if (this.tokens != null) {
            i = 0;
            while (i < this.tokens.length) {
                this.tokens[i] = null;
                ++i;
            }
            this.tokens = null;
        }
        if (this.tokenSprites != null) {
            i = 0;
            while (i < this.tokenSprites.length) {
                this.tokenSprites[i] = null;
                ++i;
            }
            this.tokenSprites = null;
        }
        this.effects.clear();
        GameScene5.release();
        Engine.clearAmbient();
    }

    @Override
    public final void draw(Graphics g) {
        // Paint order runs black fill, background, cursor (only after a hit), foreground, live
        // tokens, lane parts, missed tokens, then effects and the stage.
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        this.background.paint(g);
        if (this.activeType != 0) {
            this.cursor.paint(g);
        }
        this.foreground.paint(g);
        int token = 0;
        while (token < this.tokens.length) {
            // Tokens playing miss animation 4 are held back here and drawn after the lane sprites,
            // shifted one pixel left.
            if (this.tokens[token][4] != -1 && this.tokenSprites[token].animId != 4) {
                this.tokenSprites[token].setOffset(this.tokens[token][0], this.tokens[token][1]);
                this.tokenSprites[token].paint(g);
            }
            ++token;
        }
        int slot = 0;
        while (slot < this.slotSprites.length) {
            int part = 0;
            while (part < this.slotSprites[slot].length) {
                this.slotSprites[slot][part].paint(g);
                ++part;
            }
            ++slot;
        }
        token = 0;
        while (token < this.tokens.length) {
            if (this.tokens[token][4] != -1 && this.tokenSprites[token].animId == 4) {
                this.tokenSprites[token].setOffset(this.tokens[token][0] - 1, this.tokens[token][1]);
                this.tokenSprites[token].paint(g);
            }
            ++token;
        }
        GameScene5.paintLayer(g);
        this.effects.paint(g);
        Engine.paintParticles(g);
        // Ambient effects are painted under the same isFinished() condition under which update
        // advances them.
        if (GameScene5.isFinished()) {
            Engine.paintAmbient(g);
        }
        GameScene5.paintStage(g);
    }

    @Override
    public final void keyPressed(int keys) {
        // Hands the key state to Engine, which update then reads through isKeyDown.
        Engine.handleKey(keys);
    }
}
