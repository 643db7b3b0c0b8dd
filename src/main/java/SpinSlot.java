/*
 * Runs and draws a vertical track of five order slots. During spin phase 1, update() moves a slot
 * step by step toward the position above it. The top slot slides off toward a fixed exit instead,
 * and on the next call it is served, refilled from the shared next-spin values and moved back to
 * the bottom. nextRoll(), chooseMove() and applyOutcome() fill those shared values before a
 * refill. The static sprite setters must run before draw(), which uses mainSprite and spriteSet
 * without checking them first; reset() drops most of those sprites again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One of five positions on a vertical track, each holding a selection. The static next-spin values
 * (shape, move, variant, nextOwner, ready, pendingSwitch) are shared by all slots and are copied into
 * a slot only when it wraps in update().
 */
final class SpinSlot {
    /**
     * Track positions by slot index, from the bottom (index 0, y 267) to the top (index 4, y 115),
     * 38 pixels apart; update() interpolates between neighbouring entries.
     */
    static public final int[] posX = { 214, 214, 214, 214, 214 };
    static public final int[] posY = { 267, 229, 191, 153, 115 };

    public static int getPosX(int index) {
        return posX[index];
    }

    public static int getPosY(int index) {
        return posY[index];
    }



    /**
     * Position 0 to 4, with 4 at the top; update() leaves a slot of 5 or more where it is, and a
     * slot set to -1 is wrapped to 0 in the same call.
     */
    public int slot;
    /**
     * Dish index, or -1 for an empty slot, in which case draw() paints nothing; setSelection()
     * also updates delay.
     */
    public int selection;
    public int delay;
    public int curX;
    public int curY;
    /**
     * Copied from the shared shape on refill; draw() lays out one icon per star, 6 pixels apart.
     */
    public int stars;
    public boolean selected = false;

    /**
     * Copied from nextOwner on refill: 0 draws progressSprite and frame 40 and skips the star row,
     * any other value uses altSprite and frame 0 with badge and stars, and -1 also skips the
     * emitter.
     */
    private int owner;
    private boolean wasSwitch = false;
    /**
     * Refills so far; refills stop once it reaches maxSpins, and it also shifts the column
     * nextRoll() reads.
     */
    public static int spinCount = 0;
    /** Orders that left the track unplayed. */
    public static int missedCount;
    /** Where each order leaves the track: the exit update() moves the top order to. */
    public static int[] exitX = { 214, 214, 214, 214, 214 };
    public static int[] exitY = { 83, 83, 83, 83, 83 };
    public int targetX;
    public int targetY;
    /**
     * Copied from ready on refill; draw() shows the marker only on slots refilled while ready was
     * set.
     */
    public boolean hasMarker;
    /**
     * Set by nextRoll() and applyOutcome(), cleared by chooseMove().
     */
    private static boolean ready;
    public int savedValue;
    public static int savedIndex = 0;
    public static int maxSpins = 12;
    /**
     * Next star count, copied into stars on refill.
     */
    public static int shape;
    /**
     * Next dish, passed to setSelection() on refill.
     */
    public static int move;
    public int lastValue;
    public static int nextOwner;
    public static int variant;
    /**
     * Copied into wasSwitch; such a slot shows frame 38 until it is selected.
     */
    public static boolean pendingSwitch;
    public static boolean loopEnabled;
    /**
     * Number of frame-8 icons drawn over the start of the star row; reset to 0 on each refill.
     */
    public int pendingCount;
    private static SpriteLayer markerSprite;

    /**
     * Slides from the top position toward (198, 45) while slot 4 leaves, and the pending icons
     * follow it.
     */
    public int markX;
    public int markY;

    private int[][] sequenceTemplate;
    private int[][] pairTemplate;
    private int[][] pairTable;
    /**
     * -1 when nothing is locked; otherwise slots above it stop, and the locked slot takes over the
     * refill role of slot 4 without serving its order.
     */
    public static int lockedSlot = -1;
    private static SpriteLayer mainSprite;
    private static SpriteLayer altSprite;
    private static SpriteLayer overlay;
    private static SpriteLayer[] orbitSprites;
    private static SpriteLayer bonusSprite;
    private static SpritePool spriteSet;
    private static int spriteId;
    /**
     * Rows of 20 moves; nextRoll() picks the row from the level and the column from (tickOffset +
     * spinCount) % 20.
     */
    static private int[][] sequenceTable = {
        {0, 1, 2, 1, 0, 0, 2, 1, 2, 0, 1, 1, 2, 0, 2, 0, 1, 1, 0, 2},
        {3, 2, 0, 1, 2, 3, 1, 0, 2, 1, 3, 0, 2, 0, 3, 1, 2, 0, 3, 1},
        {0, 3, 4, 2, 1, 3, 0, 2, 4, 1, 0, 4, 3, 1, 2, 0, 1, 4, 3, 2}
    };

    public int animStep;

    /**
     * Steps per hop; a hop spans animSteps + 1 update() calls, the last one snapping to the next
     * position.
     */
    private static int animSteps = 10;

    // Moves the slot along its track while the spin phase is active.
    public final int update() {
        // Only phase 1 moves anything, and every path returns 101. Steps 1 to 10 interpolate
        // linearly: slot 0 at step 5 has curY = 267 + (229 - 267) * 5 / 10 = 248.
        switch (ChefLevelScreen.phase) {
        case 0:
            break;
        case 1:
            if (slot >= 5) {
                break;
            }
            // A lock freezes every slot above the locked one.
            if (lockedSlot != -1 && slot > lockedSlot) {
                break;
            }
            animStep++;
            if (animStep <= animSteps) {
                if (slot == 4) {
                    // The top slot heads for (214, 83) rather than back to posY[0], and reaches it
                    // exactly at step 10.
                    curX = posX[slot]+(214-posX[slot])*animStep/animSteps;
                    curY = posY[slot]+(83-posY[slot])*animStep/animSteps;
                    markX = posX[slot]+(198-posX[slot])*animStep/animSteps;
                    markY = posY[slot]+(45-posY[slot])*animStep/animSteps;
                } else {
                    int nextSlot = (slot + 1) % 5;
                    curX = posX[slot]+(posX[nextSlot]-posX[slot])*animStep/animSteps;
                    curY = posY[slot]+(posY[nextSlot]-posY[slot])*animStep/animSteps;
                }
            } else {
                // The call after the last step ends the hop; only the top slot, or the locked
                // slot, is served and refilled here.
                if (slot == 4 || lockedSlot != -1 && slot == lockedSlot) {
                    if (selection >= 0 && lockedSlot == -1) {
                        // Served only when it holds a dish and no lock is set.
                        ChefLevelScreen.serveOrder(this);
                    }
                    // Copies the shared next-spin values into this slot; after maxSpins refills
                    // the slot is emptied instead.
                    if (spinCount < maxSpins) {
                        stars = shape;
                        pendingCount = 0;
                        lastValue = 0;
                        setSelection(move);
                        savedValue = variant;
                        selected = false;
                        wasSwitch = pendingSwitch;
                        hasMarker = ready;
                        owner = nextOwner;
                        spinCount++;
                        if (lockedSlot != -1) {
                            // Setting 4 makes the wrap below land the locked slot at 0.
                            slot = 4;
                        }
                    } else {
                        setSelection(-1);
                        // The wrap below turns -1 into (-1 + 1) % 5 = 0, so the empty slot
                        // restarts at the bottom.
                        slot = -1;
                    }
                }
                // Counts every finished hop of every slot, not only wraps.
                hopCount++;
                slot = (slot + 1) % 5;
                // Snaps to the exact position and restarts the step count for the next hop.
                curX = posX[slot];
                curY = posY[slot];
                animStep = 0;
            }
            default:
            }
        return 101;
    }

    /**
     * Added to spinCount to pick the sequenceTable column.
     */
    static public int tickOffset = 0;
    /**
     * Takes shape from the level's spawn schedule, returning to its start after the last entry. It
     * then reads move from sequenceTable and maps it for the chapter: row 1 with tickOffset 0 and
     * spinCount 7 reads column 7, which is 0. It also sets ready.
     */
    static public void nextRoll() {
        shape = ChefLevelScreen.spawnSchedule[ChefLevelScreen.chapter][ChefLevelScreen.levelIndex][ChefLevelScreen.scheduleIndex];
        if (++ChefLevelScreen.scheduleIndex >= ChefLevelScreen.spawnSchedule[ChefLevelScreen.chapter][ChefLevelScreen.levelIndex].length) {
            ChefLevelScreen.scheduleIndex = 0;
        }
        int index = 0;
        // Level 3 picks its row by this chapter's stage flag; other levels use their own index.
        if (ChefLevelScreen.levelIndex == 3) {
            if (Engine.stageFlags[Engine.stageIndex][ChefLevelScreen.chapter] == 0) {
                index = 3;
            } else{
              index = 2;  
            }
        } else {
            index = ChefLevelScreen.levelIndex;
        }
        ready = true;
        move = sequenceTable[index][(tickOffset + spinCount) % 20];
        move = Engine.mapMove(ChefLevelScreen.chapter, move);
    }

    /**
     * Chapters 1 to 3 at level 1 get a fixed move, and the rest roll through nextRoll(). In every
     * case shape then becomes 5 and ready becomes false, overriding nextRoll(), though the
     * schedule index it advanced stays advanced.
     */
    public static void chooseMove() {
        if (ChefLevelScreen.chapter == 3 && ChefLevelScreen.levelIndex == 1) {
            move = 3;
        } else if (ChefLevelScreen.chapter == 2 && ChefLevelScreen.levelIndex == 1) {
            move = 3;
        } else if (ChefLevelScreen.chapter == 1 && ChefLevelScreen.levelIndex == 1) {
            move = 2;
        } else {
            nextRoll();
        }
        shape = 5;
        ready = false;
    }

    /**
     * Each slot starts with delay 100; slot, selection and owner keep the Java default 0 until
     * set.
     */
    SpinSlot() {
        sequenceTemplate = new int[][] { { 1, 2, 3, 2, 2, 3, 3, 4, 4, 1, 1, 1, 2, 3, 4, 1, 2, 3, 2, 1, 2, 3, 2 }, { 11, 22 } };
        pairTemplate = new int[][] { { 11, 22 }, { 11, 22 }, { 11, 22 } };
        pairTable = new int[][] { { 11, 22 }, { 33, 44 }, { 22, 33 }, { 44, 55 } };
        delay = 100;
        animStep = 0;

    }

    /**
     * Outcomes 0 to 4 set a fixed shape and move pair, e.g. outcome 3 gives shape 3 and move 4;
     * other values keep the current pair. Every call raises GameScene5.pendingCount by one, up to
     * 5, and sets ready.
     */
    public static void applyOutcome(int outcome) {
        switch (outcome) {
        case 0:
            shape = 1;
            move = 1;
            break;
        case 1:
            shape = 3;
            move = 2;
            break;
        case 2:
            shape = 1;
            move = 3;
            break;
        case 3:
            shape = 3;
            move = 4;
            break;
        case 4:
            shape = 1;
            move = 0;
        }

        if (GameScene5.pendingCount < 5) {
            GameScene5.pendingCount++;
        }

        ready = true;
    }

    /**
     * Restarts the bonus animation; draw() plays it on the selected slot at this index and sets
     * focusIndex to -1 once it finishes.
     */
    public static void setFocus(int index) {
        focusIndex = index;
        if (bonusSprite != null) {
            bonusSprite.setAnimation(18, 0, false);
        }

    }

    public static void setMainSprites(SpriteLayer main, SpriteLayer alt) {
        mainSprite = main;
        altSprite = alt;
    }

    public static void setOrbitSprites(SpriteLayer[] sprites) {
        orbitSprites = sprites;
    }

    public static void setBonus(SpriteLayer sprite) {
        bonusSprite = sprite;
    }

    /**
     * Orbit entries are nulled in place, so the array stays registered; spriteSet and spriteId are
     * kept. mainSprite must be set again before the next draw().
     */
    public static void reset() {
        mainSprite = null;
        altSprite = null;
        overlay = null;
        markerSprite = null;
        if (orbitSprites != null) {
            for (int i = 0; i < orbitSprites.length; i++) {
                orbitSprites[i] = null;
            }
        }

        bonusSprite = null;
    }

    public static void setOverlay(SpriteLayer sprite) {
        overlay = sprite;
    }

    /**
     * Slot whose bonus animation plays; -1 once it has finished.
     */
    public static int focusIndex;
    /**
     * Slot drawn with the highlight and overlay.
     */
    public static int activeIndex;

    /**
     * Looks up the delay in the current chapter's table, e.g. chapter 1 with selection 2 gives
     * 220. A chapter outside 0 to 3, or a selection outside 0 to 4 such as -1, leaves delay
     * unchanged.
     */
    public void setSelection(int index) {
        selection = index;

        switch (ChefLevelScreen.chapter) {
            case 0:
                switch (selection) {
                case 0:
                    delay = 150;
                    break;
                case 1:
                    delay = 120;
                    break;
                case 2:
                    delay = 100;
                    break;
                case 3:
                    delay = 180;
                    break;
                case 4:
                    delay = 120;
                }
                break;
            case 1:
                switch (selection) {
                case 0:
                    delay = 120;
                    break;
                case 1:
                    delay = 180;
                    break;
                case 2:
                    delay = 220;
                    break;
                case 3:
                    delay = 160;
                    break;
                case 4:
                    delay = 130;
                }
                break;
            case 2:
                switch (selection) {
                case 0:
                    delay = 110;
                    break;
                case 1:
                    delay = 180;
                    break;
                case 2:
                    delay = 160;
                    break;
                case 3:
                    delay = 200;
                    break;
                case 4:
                    delay = 100;
                }
                break;
            case 3:
                switch (selection) {
                case 0:
                    delay = 100;
                    break;
                case 1:
                    delay = 150;
                    break;
                case 2:
                    delay = 150;
                    break;
                case 3:
                    delay = 180;
                    break;
                case 4:
                    delay = 120;
                }
            }

    }

    /**
     * The argument is ignored.
     */
    public void clearStack(int value) {
        stars = 0;
    }

    /**
     * Paints the slot in layers: base or highlight, dish, overlay with orbiting sprites, star row
     * or leaving icons, then the pooled emitter.
     */
    public final void draw(Graphics g) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x = 1.
        TextRenderer.Small.drawStringClipped(g, ".", 1, 323, 0, 0, Engine.screenWidth, Engine.screenHeight, 17);
        mainSprite.setAnimation(0, 0, true);
        mainSprite.computeBounds();
        // Bounds are inclusive, hence the +1; these frame-0 sizes centre the overlay and size the
        // orbit.
        int boundsWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        int boundsHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        if (selection != -1) {
            // In phase 1 the top slot's base is drawn only before it starts leaving (animStep 0).
            if (slot == 4) {
                if (slot == activeIndex && ChefLevelScreen.phase != 1 && ChefLevelScreen.phase != 4) {
                    (owner == 0
                            ? ChefLevelScreen.progressSprite
                            : altSprite)
                            .setOffset(curX, curY);
                    (owner == 0
                            ? ChefLevelScreen.progressSprite
                            : altSprite).paint(g);
                } else if (ChefLevelScreen.phase != 1 || animStep == 0) {
                    int frame = owner == 0 ? 40 : 0;
                    mainSprite.setPlane(40, 0);
                    mainSprite.setOffset(curX, curY);
                    mainSprite.setAnimation(frame, 0, true);
                    mainSprite.paint(g);
                }
            } else if (slot == activeIndex && ChefLevelScreen.phase != 1 && ChefLevelScreen.phase != 4 && (!GameScene5.tutorialOn || GameScene5.mode < 8 || GameScene5.mode > 11)) {
                (owner == 0 ? ChefLevelScreen.progressSprite : altSprite).setOffset(curX, curY);
                (owner == 0 ? ChefLevelScreen.progressSprite : altSprite).paint(g);
            } else {
                int frame = owner == 0 ? 40 : 0;

                mainSprite.setPlane(40, 0);
                mainSprite.setOffset(curX, curY);
                mainSprite.setAnimation(frame, 0, true);
                mainSprite.paint(g);
            }

            if (mainSprite != null) {
                if (wasSwitch & !selected) {
                    mainSprite.setPlane(40, 0);
                    mainSprite.setOffset(curX, curY);
                    mainSprite.setAnimation(38, 0, true);
                    mainSprite.paint(g);
                } else {
                    // Dish frames start at the chapter's plateFrameBase, so selection 2 shows base
                    // + 2.
                    mainSprite.setPlane(ChefLevelScreen.altImageIds[ChefLevelScreen.chapter], ChefLevelScreen.imageOffsetsX[ChefLevelScreen.chapter]);

                    mainSprite.setOffset(curX, curY);
                    mainSprite.setAnimation(ChefLevelScreen.plateFrameBase[ChefLevelScreen.chapter] + selection, 0, true);
                    mainSprite.paint(g);
                }
            }

            // Overlay only on the active slot, outside phases 1, 3 and 4, and before tutorial mode
            // 8.
            if (overlay != null && slot == activeIndex && ChefLevelScreen.phase != 1 && ChefLevelScreen.phase != 3 && ChefLevelScreen.phase != 4 && (!GameScene5.tutorialOn || GameScene5.mode < 8)) {
                overlay.computeBounds();
                // Shifted up and left by half the bounds so it centres on the slot.
                overlay.setOffset(curX - boundsWidth / 2, curY - boundsHeight / 2);
                overlay.paint(g);
                if (orbitSprites != null) {
                    // four sprites circling the slot, 30 degrees apart
                    int baseAngle = Engine.frameClock % 30 * 12;

                    // The base angle grows by 12 per frame from 0 to 348; frameClock 35 gives 60,
                    // placing the four sprites at 60, 30, 0 and -30.
                    for (int i = 0; i < 4; ++i) {
                        int angle = baseAngle - i * 30;
                        SpriteLayer orbit = orbitSprites[i];
                        // Sin drives x and cos drives y, with half width and half height as radii,
                        // giving an ellipse; >> 10 divides each product by 1024.
                        int orbitX = curX + (Engine.sin(angle) * boundsWidth / 2 >> 10);
                        orbit.setOffset(orbitX, curY + (Engine.cos(angle) * boundsHeight / 2 >> 10));
                        orbitSprites[i].paint(g);
                    }
                }
            }

            // While slot 4 leaves in phase 1, only the pending icons are drawn, following the
            // marker point.
            if (slot == 4 && ChefLevelScreen.phase == 1 && animStep > 0) {
                int count = stars;
                mainSprite.setPlane(40, 0);
                mainSprite.setAnimation(8, 0, true);

                for (int i = 0; i < pendingCount; ++i) {
                    // Centred on stars, not pendingCount: with stars 3 the icons sit at markX - 6,
                    // markX and markX + 6.
                    mainSprite.setOffset(markX - count * 6 / 2 + 3 + i * 6, markY);
                    mainSprite.paint(g);
                }
            } else if (owner != 0) {
                mainSprite.setPlane(40, 0);
                int count;
                int i;
                if (selected) {
                    if (slot == focusIndex) {
                        bonusSprite.setOffset(curX, curY);
                        bonusSprite.paint(g);
                        // Once cleared, later frames fall back to frame 16 for this slot.
                        if (bonusSprite.isFinished()) {
                            focusIndex = -1;
                        }
                    } else {
                        mainSprite.setAnimation(16, 0, true);
                        mainSprite.setOffset(curX, curY);
                        mainSprite.paint(g);
                    }
                } else {
                    mainSprite.setAnimation(17, 0, true);
                    mainSprite.setOffset(curX, curY);
                    mainSprite.paint(g);
                }
                mainSprite.setAnimation(9, 0, true);
                count = stars;

                for (i = 0; i < count; ++i) {
                    mainSprite.setOffset(curX - count * 6 / 2 + 3 + i * 6, curY + 15);
                    mainSprite.paint(g);
                }

                mainSprite.setAnimation(8, 0, true);

                for (i = 0; i < pendingCount; ++i) {
                    // Same left edge as the star row, so pending icons cover its first positions.
                    mainSprite.setOffset(curX - count * 6 / 2 + 3 + i * 6, curY+ 15);
                    mainSprite.paint(g);
                }

                // Owner 2 shows the marker only while the tutorial runs.
                if (hasMarker && stars <= ChefLevelScreen.chefStars && (owner != 2 || GameScene5.tutorialOn)) {
                    markerSprite.setOffset(curX, curY + 6);
                    markerSprite.paint(g);
                }
            }

            if (owner != -1) {
                // All slots share one pooled sprite, so each moves it to its own star box and
                // draws it there.
                spriteSet.moveSprite(spriteId, curX + ChefLevelScreen.starBoxX, curY + ChefLevelScreen.starBoxY);
                SpritePool pool = spriteSet;
                int id = spriteId;
                SpriteEmitter emitter;
                // A negative id or an empty pool entry leaves nothing to draw.
                if (id >= 0 && pool.items[id] != null) {
                    emitter = pool.items[id];
                } else {
                    emitter = null;
                }

                if (emitter != null) {
                    emitter.draw(g);
                }
            }
        }
    }

    /**
     * Adds one star-box-sized rectangle and keeps its id for draw(); each call adds another entry.
     */
    public static void setSpriteSet(SpritePool pool) {
        spriteSet = pool;
        spriteId = pool.addRect(0, 0, ChefLevelScreen.starBoxWidth, ChefLevelScreen.starBoxHeight, 5, 0, 0, false);
    }

    public static void setMarker(SpriteLayer sprite) {
        markerSprite = sprite;
    }

    public static int hopCount = 0;

    public void setSlot(int slot) {
        this.slot = slot;
    }
}
