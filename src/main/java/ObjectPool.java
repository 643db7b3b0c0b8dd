/*
 * Keeps up to 15 falling Actor objects in one static array shared by every caller, and moves,
 * catches, knocks aside and draws them. spawn fills the first empty slot, and update runs once per
 * tick to make each actor fall faster and to free any actor that drops below the screen. collide
 * tests actors against a box at the ActorRegistry origin, and collideChain tests them against
 * actors already held in ActorRegistry.slots. A close enough hit moves the actor into the registry
 * and marks it flying, and a miss knocks it sideways.
 */
import javax.microedition.lcdui.Graphics;

final class ObjectPool {

    /**
     * Fixed 15 slots, where null means free. Every method loops to the literal 15, so changing
     * this length means changing those loops too.
     */
    private static Actor[] items = new Actor[15];
    /**
     * limits and totals are read as pairs by index: update starts a new round once every totals
     * entry has reached its limits entry, then zeroes totals.
     */
    private static int[] limits = {1, 1, 1};
    private static int[] totals = {0, 0, 0};
    /**
     * Counts the rounds update has started.
     */
    private static int rounds = 0;

    /**
     * Instances carry no state of their own; constructing one empties the shared static array, so
     * any actors already in the pool are lost.
     */
    public ObjectPool() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }
    /**
     * One tick for every live actor. An actor that is hit and not yet removed stays in place, and
     * every other actor falls. The delta argument is ignored and the result is always 0.
     */
    public static int update(int delta)
    {
        for (int i = 0; i < 15; i++)
        {
            if (items[i] == null) {
                continue;
            }
            Actor actor = items[i];
            // prevY keeps the y from before this tick's move. collideChain compares it to decide
            // which actor lies above which.
            actor.prevY = actor.posY;
            boolean offscreen;
            // A hit actor that is not flying is marked removed here without moving, so from the
            // next tick it takes the falling branch. A flying hit actor stays frozen as long as it
            // keeps that state.
            if (actor.hit && !actor.removed)
            {
                if (!actor.flying) {
                    actor.removed = true;
                }
                offscreen = false;
            }
            else
            {
                // spin is the vertical speed: it grows by 3 per tick and is capped at 8. Example:
                // -7 gives -4, -1, 2, 5, 8, 8. While spin is positive, animTick is reduced to 1 or
                // -1 with its sign kept (0 becomes 1), so a larger sideways step set by collide
                // only lasts while spin stays at or below zero.
                actor.spin = (actor.spin + 3);
                if (actor.spin > 0) {
                    actor.animTick = (actor.animTick >= 0 ? 1 : -1);
                }
                if (actor.spin > 8) {
                    actor.spin = 8;
                }
                actor.posX = (actor.posX + actor.animTick);
                actor.posY = (actor.posY + actor.spin);

                // Measured from posY, so an actor is freed once its y is more than 10 px past the
                // bottom edge; until then it keeps its slot.
                offscreen = actor.posY > Engine.screenHeight + 10;//超出屏幕消失
            }
            if (offscreen) {
                items[i] = null;
            }
        }
        // b stays true only when no limit exceeds its total, that is when every category is used
        // up.
        boolean b = true;
        for (int i = 0; i < limits.length; i++) {
            if (limits[i] - totals[i] > 0) {
                b = false;
                break;
            }
        }
        if (b)
        {
            for (int i = 0; i < 3; i++) {
                totals[i] = 0;
            }
            rounds++;
            // A new round clears flying on every live actor, so hit actors that were frozen start
            // falling in the next update.
            for (int i = 0; i < 15; i++) {
                if (items[i] != null) {
                    items[i].flying = false;
                }
            }
        }
        return 0;
    }

    /**
     * Returns null when all 15 slots are taken. The two trailing arguments are ignored and the
     * Actor always gets 0, 0 in those places.
     */
    public static Actor spawn(int type, int red, int green, int blue, int x, int y, int unused1, int unused2)
    {
        Actor actor = null;
        for (int i = 0; i < 15; i++)
        {
            if (items[i] != null) {
                continue;
            }
            items[i] = new Actor(type, red, green, blue, x, y, 0, 0);
            actor = items[i];
            break;
        }

        return actor;
    }

    /**
     * Tests falling actors (spin > 0) against the box at the registry origin. The first actor
     * found within gapThreshold ends the call, whether or not the registry accepts it, so at most
     * one actor is caught per call. Actors farther off are knocked aside and the loop goes on.
     */
    public static void collide(int left, int top, int width, int height)
    {
        for (int i = 0; i < 15; i++) {
            if (items[i] != null)
            {
                // k is the horizontal distance from the actor to a point half of digitHeights[0]
                // left of the origin. For example, with originX 120, digitHeights[0] 20 and posX
                // 113, k is |113 - 110| = 3.
                int k = Math.abs(items[i].posX - (ActorRegistry.getOriginX() - GameScreen2.digitHeights[0] / 2));
                if ((items[i].spin > 0) && (items[i].overlaps(left, top, width, height)))
                {
                    if (k <= GameScreen2.gapThreshold)
                    {
                        // addActor may refuse the actor; in that case nothing about it changes,
                        // but the method still returns.
                        if (ActorRegistry.addActor(items[i]))
                        {
                            // The caught actor is set to stand on the origin line, and its offsets
                            // are kept relative to the origin for later collideChain checks.
                            items[i].setPosition(items[i].posX, ActorRegistry.getOriginY() - items[i].getHeight());
                            items[i].offsetX = (items[i].posX - ActorRegistry.getOriginX());
                            // Types 0, 3 and 4 sit 5 px lower than the others.
                            if ((items[i].type == 0) || items[i].type == 3 || (items[i].type == 4)) {
                                items[i].offsetY = (-items[i].getHeight() + 5);
                            } else {
                                items[i].offsetY = (-items[i].getHeight());
                            }
                            items[i].flying = true;
                            // A very close catch, within a tenth of digitWidths[0], triggers the
                            // effect at the origin and snaps the actor to the centred offset,
                            // -digitHeights[0] / 2.
                            if (k <= GameScreen2.digitWidths[0] / 10) {
                                GameScreen2.triggerEffect(ActorRegistry.getOriginX(), ActorRegistry.getOriginY());
                                items[i].offsetX = -GameScreen2.digitHeights[0] / 2;
                                return;
                            }
                        }
                        return;
                    }
                    // Miss: the new spin comes from randomRange, and the sideways step spawnDelay
                    // points away from the origin. An actor exactly at originX goes left. Setting
                    // removed sends the actor back to falling in update.
                    if (items[i].posX - ActorRegistry.getOriginX() > 0)
                    {   items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                        items[i].animTick = GameScreen2.spawnDelay;
                    }
                    else
                    {
                        items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                        items[i].animTick = (-GameScreen2.spawnDelay);
                    }
                    items[i].removed = true;
                }
            }
        }
    }

    /**
     * Tests each pool actor against registry slots that were below it on the previous tick. Slots
     * are scanned from last to first. A hit on anchor, the top of the stack whose box is left,
     * top, width, height, can stack the actor on it. A hit on any other slot shakes that slot and
     * throws the actor off.
     */
    public static void collideChain(int left, int top, int width, int height, Actor anchor)
    {
        Actor actor;
        for (int i = 0; i < 15; i++) {
            if (items[i] != null)
            {
                actor = items[i];
                for (int j = ActorRegistry.slots.length - 1; j >= 0 ; j--)
                {
                    // Skipped: empty slots, the actor itself, and slots whose previous y is not
                    // greater, which means not lower on screen than the actor's.
                    if ((ActorRegistry.slots[j] == null)|| (items[i] == ActorRegistry.slots[j]) || (ActorRegistry.slots[j].prevY <= items[i].prevY)) {
                        continue;
                    }
                    if (ActorRegistry.slots[j] == anchor) {
                        // For stacked actors the absolute x is originX + offsetX, because their
                        // offsets are relative to the origin.
                        int k = Math.abs(actor.posX - (ActorRegistry.slots[j].offsetX+ ActorRegistry.getOriginX()));
                        if ((items[i].spin > 0) && (items[i].overlaps(left, top, width, height)))
                        {
                            if (k <= GameScreen2.gapThreshold)
                            {
                                if (ActorRegistry.addActor(items[i]))
                                {
                                    // The actor is placed on top of the anchor. Its offsetY is
                                    // built from the anchor's offsetY, so the heights add up along
                                    // the stack.
                                    items[i].setPosition(items[i].posX, ActorRegistry.slots[j].posY - ActorRegistry.slots[j].getHeight());
                                    items[i].offsetX = (items[i].posX - ActorRegistry.getOriginX());
                                    // A catch within a tenth of digitWidths[0] triggers the effect
                                    // at the anchor and copies the anchor's offsetX, so the actor
                                    // lines up exactly above it.
                                    if (k <= GameScreen2.digitWidths[0] / 10) {
                                        GameScreen2.triggerEffect(anchor.posX, anchor.posY);
                                        items[i].offsetX = anchor.offsetX;
                                    }
                                    // Unlike collide, the 5 px drop here depends on the anchor's
                                    // type, not on the caught actor's.
                                    if ((anchor.type == 0) ||anchor.type == 3 || (anchor.type == 4)) {
                                        items[i].offsetY = (-items[i].getHeight() + anchor.offsetY + 5);
                                    } else {
                                        items[i].offsetY = (-items[i].getHeight() + anchor.offsetY);
                                    }
                                    items[i].flying = true;
                                }
                                // After a catch attempt within the gap, the remaining slots are
                                // not checked for this actor; a miss outside the gap falls through
                                // and keeps scanning.
                                break;
                            }
                            if (items[i].posX - (ActorRegistry.slots[j].offsetX + ActorRegistry.getOriginX())> 0)
                            {   items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                                items[i].animTick = GameScreen2.spawnDelay;
                            }
                            else
                            {
                                items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                                items[i].animTick = (-GameScreen2.spawnDelay);
                            }
                            items[i].removed = true;
                        }
                    }
                    else
                    {
                        // A non-anchor slot is tested with its own box at origin plus offsets, not
                        // with the box passed in.
                        if ((items[i].spin <= 0) || (!items[i].overlaps(ActorRegistry.getOriginX() +ActorRegistry.slots[j].offsetX, ActorRegistry.getOriginY()+ ActorRegistry.slots[j].offsetY,ActorRegistry.slots[j].getWidth(),ActorRegistry.slots[j].getHeight()))) {
                            continue;
                        }
                        int k = Math.abs(actor.posX - (ActorRegistry.slots[j].offsetX + ActorRegistry.getOriginX()));
                        Actor slot = ActorRegistry.slots[j];
                        // Any contact with a lower stacked actor sets it shaking for 6 ticks,
                        // whether or not the falling actor lands in the gap.
                        slot.shaking = true;
                        slot.shakeTimer = 6;
                        if (k > GameScreen2.gapThreshold)
                        {
                            if (items[i].posX - (ActorRegistry.slots[j].offsetX + ActorRegistry.getOriginX()) > 0)
                            {   items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                                items[i].animTick = GameScreen2.spawnDelay;
                            }
                            else
                            {
                                items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                                items[i].animTick = (-GameScreen2.spawnDelay );
                            }
                            items[i].removed = true;
                        }
                        else
                        {
                            // Inside the gap over a non-anchor slot, the actor is knocked loose
                            // with a fresh spin, but animTick keeps its old value, so it is not
                            // pushed sideways.
                            items[i].removed = true;
                            items[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints only pool actors that are not also in ActorRegistry.slots; actors held in the
     * registry are skipped here.
     */
    public static void draw(Graphics graphics)
    {
        for (int i = 0; i < 15; i++)
        {
            if (items[i] != null)
            {
                boolean active = false;
                for (int j = 0; j < ActorRegistry.slots.length; j++) {
                    if (items[i] == ActorRegistry.slots[j]) {
                        active = true;
                    }
                }
                if (!active) {
                    items[i].draw(graphics);
                }
            }
        }
    }

    /**
     * Empties every slot, just as clear does; clear also checks that the array exists first.
     */
    public static void removeAll()
    {
        for (int i = 0; i < 15; i++) {
            if (items[i] != null)
            {
                items[i] = null;
            }
        }
    }


    public static void clear()
    {
        if (items != null) {
            for (int i = 0; i < 15; i++) {
                items[i] = null;
            }
        }
    }
}
