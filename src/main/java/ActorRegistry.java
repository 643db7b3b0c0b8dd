/*
 * Keeps up to 15 held actors around a movable origin, with a count and a limit for each type (six
 * types, limit one each). addActor admits an actor into the first free slot while its type is
 * under the limit. At the limit it releases the last held actor, rejects the new one and adds to
 * GameScreen2.penalty. isComplete and countRemaining compare counts with limits. scrollLeft and
 * scrollRight move the origin that flying actors follow in Actor.draw. init must run first to
 * clear the slots and place the origin.
 */
import javax.microedition.lcdui.Graphics;

final class ActorRegistry {

    private static int originX;
    private static int originY;
    /**
     * A null entry marks a free slot.
     */
    public static Actor[] slots;
    /**
     * Indexed by Actor.type; addActor raises counts[t] on admission and lowers it when it releases
     * an actor of type t.
     */
    public static int[] limits;
    public static int[] counts;
	
	public static int getOriginX() {
        return originX;
    }
	
	/**
	 * Scans from the end, so it returns the highest-index held actor, or null when none is held.
	 */
	public static Actor lastSlot() {
        for (int i = ActorRegistry.slots.length - 1; i >= 0; --i) {
            if (ActorRegistry.slots[i] != null) {
                return ActorRegistry.slots[i];
            }
        }
        return null;
    }
	
    /**
     * Moves the origin 7 pixels left; if the entry-0 half width would cross x 0, originX is set to
     * half that width plus 2 (a width of 20 gives 12).
     */
    public static void scrollLeft() {
        originX -= 7;
        if (originX - GameScreen2.digitWidths[0] / 2 < 0) {
            originX = GameScreen2.digitWidths[0] / 2 + 2;
        }
    }
	
    /**
     * Paints animation 1 at the origin first, then each held actor, so the actors appear on top of
     * it.
     */
    public static void draw(Graphics g) {
        GameScreen2.digitSprite.setOffset(originX - GameScreen2.digitHeights[0] / 2, originY);
        GameScreen2.digitSprite.setAnimation(1, 0, false);
        GameScreen2.digitSprite.paint(g);
        for (int i = 0; i < ActorRegistry.slots.length; ++i) {
            if (ActorRegistry.slots[i] != null) {
                ActorRegistry.slots[i].draw(g);
            }
        }
    }
	
	/**
	 * True only when each count equals its limit; with limits of one, that means one actor of each
	 * of the six types.
	 */
	public static boolean isComplete() {
        for (int i = 0; i < ActorRegistry.counts.length; ++i) {
            if (ActorRegistry.counts[i] != ActorRegistry.limits[i]) {
                return false;
            }
        }
        return true;
    }
	
    /**
     * Under the limit, the actor takes the first free slot and its type count rises; with all 15
     * slots full it returns false without counting. At the limit nothing is added and the result
     * is false: the last held actor is released and its count lowered, both actors are marked hit
     * and removed with a random spin, and the penalty grows by one.
     */
    public static boolean addActor(final Actor node) {
        final int type = node.type;
        if (ActorRegistry.counts[type] < ActorRegistry.limits[type]) {
            for (int i = 0; i < ActorRegistry.slots.length; ++i) {
                if (ActorRegistry.slots[i] == null) {
                    ++ActorRegistry.counts[type];
                    ActorRegistry.slots[i] = node;
                    return true;
                }
            }
        } else {
            // limit reached: release the last held actor and drop the new one
            for (int i = ActorRegistry.slots.length - 1; i >= 0; --i) {
                if (ActorRegistry.slots[i] != null) {
                    --ActorRegistry.counts[ActorRegistry.slots[i].type];
                    ActorRegistry.slots[i].hit = true;
                    ActorRegistry.slots[i].removed = true;
                    ActorRegistry.slots[i].flying = false;
                    ActorRegistry.slots[i].spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                    // With flying now false, Actor.draw uses posX/posY, so the released actor
                    // stays at the screen point it was following.
                    ActorRegistry.slots[i].setPosition(ActorRegistry.slots[i].offsetX + ActorRegistry.originX, ActorRegistry.slots[i].offsetY + ActorRegistry.originY);
                    node.hit = true;
                    node.removed = true;
                    node.spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
                    ActorRegistry.slots[i] = null;
                    ++GameScreen2.penalty;
                    return false;
                }
            }
            // Reached only when no slot is held; the new actor is still rejected and the penalty
            // still counted.
            node.hit = true;
            node.removed = true;
            node.spin = Engine.randomRange(GameScreen2.minSpeed, GameScreen2.maxSpeed);
            ++GameScreen2.penalty;
        }
        return false;
    }
	
    /**
     * The same x at which draw places the origin marker.
     */
    public static int getLeftEdge() {
        return originX - GameScreen2.digitHeights[0] / 2;
    }
	
    /**
     * Moves 7 pixels right, capped so the origin stays half the entry-0 width inside the right
     * screen edge.
     */
    public static void scrollRight() {
        originX += 7;
        if (originX > Engine.screenWidth - GameScreen2.digitWidths[0] / 2) {
            originX = Engine.screenWidth - GameScreen2.digitWidths[0] / 2;
        }
    }
	
    /**
     * Fills the first free slot without checking or changing counts; returns false when all 15
     * slots are taken.
     */
    public static boolean insertActor(final Actor actor) {
        for (int i = 0; i < ActorRegistry.slots.length; ++i) {
            if (ActorRegistry.slots[i] == null) {
                ActorRegistry.slots[i] = actor;
                return true;
            }
        }
        return false;
    }
	
    public static int getOriginY() {
        return originY;
    }
	
    /**
     * Clears the slots and sets the origin to (120, 212); counts keep their values.
     */
    public static void init() {
        for (int i = 0; i < ActorRegistry.slots.length; ++i) {
            ActorRegistry.slots[i] = null;
        }
        originX = 120;
        originY = 212;
    }
	
	/**
	 * Passes (42, 0) and (42, 1) to Engine.releaseSprite, then empties the slots if the table
	 * exists; the origin and counts are left as they are.
	 */
	public static void reset() {
        Engine.releaseSprite(42, 0);
        Engine.releaseSprite(42, 1);
        if (ActorRegistry.slots != null) {
            for (int i = 0; i < ActorRegistry.slots.length; ++i) {
                ActorRegistry.slots[i] = null;
            }
        }
    }
	
	/**
	 * Sum of limit minus count over all types; with six limits of one and two types held it gives
	 * 4.
	 */
	public static int countRemaining() {
        int total = 0;
        for (int i = 0; i < ActorRegistry.counts.length; ++i) {
            total += ActorRegistry.limits[i] - ActorRegistry.counts[i];
        }
        return total;
    }
	
    static {
        // limits and counts must have the same length, because isComplete and countRemaining index
        // limits by counts' length.
        ActorRegistry.slots = new Actor[15];
        ActorRegistry.limits = new int[]{1, 1, 1, 1, 1, 1};
        ActorRegistry.counts = new int[]{0, 0, 0, 0, 0, 0};
    }
}
