/*
 * Holds one piece that either rests at its own position or, while flying and not stopped, is drawn
 * at its offsets from the ActorRegistry origin. It paints through the shared
 * GameScreen2.digitSprite with an animation chosen by type. Its size comes from the GameScreen2
 * tables at index type + 1. overlaps runs a one-shot box test with that size. ActorRegistry sets
 * its flags and offsets and counts actors by type.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {

    /**
     * Screen position in pixels; while flying it is rewritten on each draw, so overlaps tests
     * where the actor was last painted.
     */
    int posX;
    int posY;
    /**
     * Offset from the ActorRegistry origin, read only while flying and not stopped, and used by
     * ActorRegistry to pin a released actor in screen space.
     */
    public int offsetX;
    public int offsetY;
    int prevY;
    /**
     * Decremented once per draw while shaking; its parity picks the jitter side and a value below
     * zero ends the shake.
     */
    int shakeTimer;
    /**
     * Once set, overlaps always returns false.
     */
    boolean hit = false;
    boolean removed = false;
    boolean flying = false;
    int type;
    int animTick;
    int spin;
    boolean shaking;
    boolean stopped;

	/**
	 * Stores type and position; every flag, animTick and spin start cleared.
	 */
	public Actor(int type, int red, int green, int blue, int x, int y, int speed, int rotation) {
        this.hit = false;
        this.removed = false;
        this.flying = false;
        this.type = type;
        this.setPosition(x, y);
        this.animTick = 0;
        this.spin = 0;
        this.hit = false;
        this.removed = false;
        this.shaking = false;
        this.stopped = false;
    }
	
	public final int getWidth() {
        return GameScreen2.digitWidths[this.type + 1];
    }
	
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
	
    public final void draw(Graphics g) {
        int drawX = this.posX;
        int drawY = this.posY;
        // e.g. offsetX 10 with origin x 120 draws at x 130, and posX is set to match.
        if (this.flying && !this.stopped) {
            // follow the registry origin
            drawX = this.offsetX + ActorRegistry.getOriginX();
            drawY = this.offsetY + ActorRegistry.getOriginY();
            this.posX = drawX;
            if (this.shaking) {
                if (--this.shakeTimer < 0) {
                    this.shaking = false;
                }
                if (this.shakeTimer % 2 == 0) {
                    this.posX = drawX - GameScreen2.gapThreshold / 2;
                } else {
                    this.posX = drawX + GameScreen2.gapThreshold / 2;
                }
            }
            this.posY = drawY;
        } else {
            drawX = this.posX;
            drawY = this.posY;
        }
        // jitter sideways while shaking
        if (this.shaking) {
            if (this.shakeTimer % 2 == 0) {
                drawX += Engine.randomRange(GameScreen2.gapThreshold / 10, GameScreen2.gapThreshold / 9);
            } else {
                drawX -= Engine.randomRange(GameScreen2.gapThreshold / 10, GameScreen2.gapThreshold / 9);
            }
        }
        GameScreen2.digitSprite.setOffset(drawX, drawY);
        int frame = 0;
        switch (Math.abs(0) % 360) {
            case 0:
                frame = 0;
                break;
            case 90:
                frame = 5;
                break;
            case 180:
                frame = 3;
                break;
            case 270:
                frame = 6;
                break;
        }
        // Types 0..6 select animations 2..8; any other type keeps the sprite's previous animation.
        switch (this.type) {
            case 0:
                GameScreen2.digitSprite.setAnimation(2, frame, false);
                break;
            case 1:
                GameScreen2.digitSprite.setAnimation(3, frame, false);
                break;
            case 2:
                GameScreen2.digitSprite.setAnimation(4, frame, false);
                break;
            case 3:
                GameScreen2.digitSprite.setAnimation(5, frame, false);
                break;
            case 4:
                GameScreen2.digitSprite.setAnimation(6, frame, false);
                break;
            case 5:
                GameScreen2.digitSprite.setAnimation(7, frame, false);
                break;
            case 6:
                GameScreen2.digitSprite.setAnimation(8, frame, false);
                break;
        }
        GameScreen2.digitSprite.paint(g);
    }
	
    /**
     * Inclusive-edge box test, so touching counts: an actor at x 50 with width 10 meets a box
     * whose left is 60. The first contact latches hit, so each actor reports at most once.
     */
    public final boolean overlaps(int left, int top, int width, int height) {
        if (this.hit) {
            return false;
        }
        int actorLeft = this.posX;
        int actorRight = this.posX + this.getWidth();
        int actorTop = this.posY;
        int actorBottom = this.posY + this.getHeight();
        if (actorRight >= left && actorLeft <= left + width && actorBottom >= top && actorTop <= top + height) {
            this.hit = true;
            return true;
        }
        return false;
    }
	
	public final int getHeight() {
        return GameScreen2.digitHeights[this.type + 1];
    }
	
}
