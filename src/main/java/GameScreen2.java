/*
 * Runs a stacking round in which a thrower steps, ObjectPool is updated and its objects are tested
 * against the top of a stack kept in ActorRegistry. A row of dots for each piece type slides right
 * as pieces of that type are counted. Once the registry reports the stack complete, a final actor
 * drops from 60 pixels above its landing point, and the stack presses down and springs back over a
 * few frames. The round is then scored from the difficulty delay, the remaining pieces, the
 * penalty and the flash count. setUp must run before update or draw because it builds every sprite
 * and sizes the dot rows, and dispose releases them and resets the shared pools.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stacking minigame screen: pieces are stacked in a row, a final piece is
 * dropped onto the stack and the round is scored by difficulty.
 */
public final class GameScreen2 extends GameScene5 {
    /**
     * Top y of the first dot row, set in setUp so that the first level1 rows centre on y 113.
     */
    private int baseY;
	/**
	 * Round state: 0 while playing, 1 while the final actor falls, 2 while the stack presses down,
	 * 3 while it rises back, and 4 once done and ready to score.
	 */
	private int phase13;

	/**
	 * Right-hand reference for the dot rows; each row is laid out leftward from here.
	 */
	private int startX = Engine.screenWidth;
	private int stepX = 15;
	private int stepY = 11;
	private int slideSpeed = 8;
	/**
	 * Per type, the x the dot row is drawn at now; draw moves it toward targetX by slideSpeed
	 * pixels per drawn frame.
	 */
	private int[] currentX = new int[ActorRegistry.limits.length];
	/**
	 * Per type, the x the dot row should reach, recomputed by advanceScroll from how many pieces
	 * of that type are still missing.
	 */
	private int[] targetX = new int[ActorRegistry.limits.length];
	/**
	 * Frames counted down in phases 2 and 3; with the value 2 each phase applies its movement on
	 * three frames (timer 1, 0, then -1, when it moves on).
	 */
	private int phaseDelay = 2;
	
	/**
	 * Actor dropped onto the stack once it is complete; landingY is the absolute y where its fall
	 * stops.
	 */
	private Actor droppingBall;
	private int landingY;
	private int phaseTimer;

	
	/**
	 * Static because the static triggerEffect uses it; built in setUp and cleared in dispose.
	 */
	private static SpriteLayer flashSprite;
	/**
	 * Horizontal distance between a shaking slot and the slot above it beyond which the upper part
	 * of the stack falls off; setUp makes it half the first digit width.
	 */
	public static int gapThreshold = 0;

	public static SpriteLayer digitSprite = null;
	/**
	 * Number of flashes started this round; each adds one point in calculateScore.
	 */
	private static int roundCount;
	
	/** Height of each digit frame in pixels. */
	public static int[] digitHeights = new int[8];
    /** Width of each digit frame in pixels. */
	public static int[] digitWidths = new int[8];

	/**
	 * Half the dot frame width, so dots sit columnGap + stepX apart.
	 */
	private int columnGap;
	/**
	 * Dot frame height; rows are stepY + rowHeight apart.
	 */
	private int rowHeight;
    private SpritePool gauge;
	private SpriteLayer dotSprite;
    /**
     * Index into digitHeights used to lift the final actor above the top slot.
     */
    private static int heightIndex = 7;
	/** Whether the side panels are shown; cleared once the row is scrolled. */
	private static boolean panelsShown = false;
	/** Whether the flash effect is currently playing. */
	private static boolean effectActive;
    private SpriteLayer backdrop;
    private SpriteLayer leftPanel;
    private SpriteLayer rightPanel;
	
	/**
	 * Range passed to Engine.randomRange for the spin of pieces knocked off the stack.
	 */
	public static int minSpeed = -15;
	public static int maxSpeed = -10;
	public static int spawnDelay = 5;
	/**
	 * Counts against the score at 15 points each; setUp zeroes it.
	 */
	public static int penalty = 0;
	private Balloon thrower;

    /**
     * Starts the flash at (x, y) with a label, unless a flash is already playing, in which case
     * the call does nothing and roundCount does not grow. update clears effectActive when the
     * animation ends, but only in phase 0.
     */
    public static void triggerEffect(int x, int y) {
        if(effectActive == false) {
            flashSprite.setAnimation(18, 0, false);
            GameScene5.drawLabel(x, y, 2);
            flashSprite.setOffset(x, y);
            effectActive = true;
            roundCount++;
        }
    }
    /**
     * The score is 100 plus roundCount, minus 15 per penalty and a cost for each remaining
     * registry entry: 10 for delays 1 and 2, 15 for 3 and 4, and 20 for 5. Any other delay deducts
     * nothing. For example, delay 3 with two flashes, one penalty and two remaining gives 102 -
     * (15 + 30) = 57, which clamp100 then bounds.
     */
    private int calculateScore() {
        int score = 0;
        int scorepenalty = 0;
        int scorebase = ActorRegistry.countRemaining();
        score = roundCount + 100;
        switch(GameScene5.getDelay()) {
	default: break;
 case 1 :
            scorepenalty = score;
            scorebase = (penalty) * 15 + scorebase * 10;
            score = scorepenalty - scorebase;
            break;
		case 2:
            scorepenalty = score;
            scorebase = (penalty) * 15 + scorebase* 10;
            score = scorepenalty - scorebase;
            break;
		case 3:
            scorepenalty = score;
            scorebase = (penalty) * 15 + scorebase* 15;
            score = scorepenalty - scorebase;
            break;
		case 4: 
            scorepenalty = score;
            scorebase = (penalty) * 15 + scorebase* 15;
            score = scorepenalty - scorebase;
            break;
		case 5: 
            scorepenalty = score;
            scorebase = (penalty) * 15 + scorebase* 20;
            score = scorepenalty - scorebase;
            break;
		}
		return (GameScene5.clamp100(score));
	}
	private void advanceScroll()
	{
		for (int i = 0; i < ActorRegistry.limits.length; i++)
		{
			// With missing = limits - counts, the row starts at startX - (missing - 1) * columnGap
			// - missing * stepX, so each counted piece moves the row right by one dot pitch. With
			// columnGap 10, stepX 15 and a width of 240, three dots start at 175. After one piece
			// is counted they start at 200, which puts the last dot at 250.
			targetX[i] = startX - ((ActorRegistry.limits[i] - ActorRegistry.counts[i])-1)*columnGap - ((ActorRegistry.limits[i] - ActorRegistry.counts[i]))*stepX;
		}
	}
	@Override
	public final int update(int clockTick) {
        updateStage(clockTick);
        GameScene5.updateInput(clockTick);
        leftPanel.updateFrame(clockTick);
        rightPanel.updateFrame(clockTick);
		if (isFinished()) {
			gauge.tick(clockTick);
			if (phase13 == 4 || GameScene5.isTimeUp()) {
				if (!GameScene5.isLaunched()) {
					// The rank is reselected on each call until launched, and calculateScore is
					// recomputed each time, so later changes to penalty or roundCount still count.
					GameScene5.selectOption(GameScene5.rankFor(calculateScore()));
				}
				
				if (isTimedOut() && Engine.isKeyPressed(16) == true) {
					return GameScene5.nextState(advanceLevel(calculateScore(),true));
				} else if (isBonusReady()) {
					return GameScene5.nextState(advanceLevel(calculateScore(),true));
				}
				return 101;
			} else {
				switch (phase13)
				{
				case 0: 
					// The flash advances only here in phase 0; in later phases effectActive keeps
					// its value and draw keeps painting the flash.
					if (effectActive) {
						flashSprite.updateFrame(clockTick);
						if (flashSprite.isFinished()) {
							effectActive = false;
						}
					}
					// Keys 64 and 32 scroll the stack, and either one hides the side panels;
					// nothing in update or draw shows them again.
					if(Engine.isKeyDown(64))
					{
						ActorRegistry.scrollLeft();
						panelsShown = false;
						
					} else if(Engine.isKeyDown(32)) {
						ActorRegistry.scrollRight();
						panelsShown = false;
					}
					thrower.step();
					ObjectPool.update(clockTick);
					Actor lastSlot = ActorRegistry.lastSlot();
					// Targets are refreshed every frame so the dot rows follow counts changed by
					// collisions.
					advanceScroll();
					// With a piece on the stack, pool objects are tested against the top slot in
					// absolute coordinates; on an empty stack the test box is the first digit's
					// size at the registry origin.
					if (lastSlot != null)
					{
						ObjectPool.collideChain(ActorRegistry.getOriginX() + lastSlot.offsetX, ActorRegistry.getOriginY() + lastSlot.offsetY, lastSlot.getWidth(), lastSlot.getHeight(), lastSlot);
					} else 
						ObjectPool.collide(ActorRegistry.getOriginX(), ActorRegistry.getOriginY(), digitWidths[0], digitHeights[0]);
					// The phase moves to 1 in this same step, so the final actor is spawned only
					// once.
					if (ActorRegistry.isComplete())
					{
						phase13 = 1;
						lastSlot = ActorRegistry.lastSlot();
						Actor a = ObjectPool.spawn(6, Engine.randomRange(0, 255), Engine.randomRange(0, 255), Engine.randomRange(0, 255), ActorRegistry.getLeftEdge(), lastSlot.offsetY-digitHeights[heightIndex], 0, 0);
						// Slots of type 0, 3 or 4 lower the final actor by 5 pixels.
						if (lastSlot.type == 0 || lastSlot.type == 3 || lastSlot.type == 4)
							a.offsetY = lastSlot.offsetY-digitHeights[heightIndex] + 5;
						else
							a.offsetY = lastSlot.offsetY-digitHeights[heightIndex];

						droppingBall = a;
						// The actor starts 60 pixels above landingY and a quarter of the first
						// digit height left of the top slot.
						landingY = droppingBall.offsetY + ActorRegistry.getOriginY();
						droppingBall.setPosition(ActorRegistry.getOriginX()+lastSlot.offsetX-digitHeights[0]/4, landingY - 60);
						droppingBall.stopped = true;
						if (ActorRegistry.insertActor(a))
							a.flying = true;
					}
					// Scanning down from the top pair finds the highest shaking slot whose upper
					// neighbour is more than gapThreshold away horizontally; index becomes that
					// neighbour.
					int index = -1;
					for (int i = ActorRegistry.slots.length - 2; i >= 0; i--)
					{
						if (ActorRegistry.slots[i] != null && ActorRegistry.slots[i].shaking && ActorRegistry.slots[i+1] != null && Math.abs(ActorRegistry.slots[i+1].posX - ActorRegistry.slots[i].posX) > gapThreshold)
						{
							index = i + 1;
							break;
						}
					}
					if (index >= 0)
					{
						// Every slot from index upward is knocked off: its type count drops, it is
						// flagged removed with a random spin, and its position is made absolute
						// before the slot is emptied, so it stays in place on screen as it leaves
						// the stack.
						for (int i = ActorRegistry.slots.length - 1; i >= index; i--)
						{
							if (ActorRegistry.slots[i] != null)
							{
								ActorRegistry.counts[ActorRegistry.slots[i].type]--;
								ActorRegistry.slots[i].hit = true;
								ActorRegistry.slots[i].removed = true;
								ActorRegistry.slots[i].flying = false;
								ActorRegistry.slots[i].spin = Engine.randomRange(minSpeed, maxSpeed);
								ActorRegistry.slots[i].setPosition(ActorRegistry.slots[i].offsetX + ActorRegistry.getOriginX(), ActorRegistry.slots[i].offsetY + ActorRegistry.getOriginY());
								ActorRegistry.slots[i] = null;
							}
						}
					}
					break;
				case 1: 
					ObjectPool.update(clockTick);
					advanceScroll();
					// The actor falls 10 pixels per frame; the last step is clamped to landingY,
					// which also ends the phase.
					int dropY = droppingBall.posY + 10;
					if (dropY > landingY)
					{
						dropY = landingY;
						phase13 = 2;
						// The gauge gets a rectangle one digit wide, running from the landing
						// point down to the registry origin.
						gauge.addRect(ActorRegistry.getOriginX() - digitWidths[0]/2, dropY, digitWidths[0], ActorRegistry.getOriginY() - dropY, 15, 10, 20, false);
						phaseTimer = phaseDelay;
					}
					droppingBall.setPosition(droppingBall.posX, dropY);
					break;
				case 2: 
					phaseTimer--;
					if (phaseTimer < 0) {phase13 = 3; phaseTimer = phaseDelay;}
					// The nth occupied slot moves down n pixels, so higher pieces press further;
					// the actor moves by the number of occupied slots, which is the value speed
					// holds after the loop.
					int speed = 0;
					for (int i = 0; i < ActorRegistry.slots.length; i++)
					{
						if (ActorRegistry.slots[i] != null)
						{
							ActorRegistry.slots[i].offsetY += (speed++)+1;
						}
					}
					droppingBall.setPosition(droppingBall.posX, droppingBall.posY+speed);
					break;
				case 3: 
					phaseTimer--;
					if (phaseTimer < 0) {phase13 = 4;}
					// Phase 3 applies the same per-slot amounts upward over the same three frames,
					// so the stack and actor return to their resting offsets as long as no slot
					// changed.
					speed = 0;
					for (int i = 0; i < ActorRegistry.slots.length; i++)
					{
						if (ActorRegistry.slots[i] != null)
						{
							ActorRegistry.slots[i].offsetY -= (speed++)+1;
						}
					}
					droppingBall.setPosition(droppingBall.posX, droppingBall.posY-speed);
					break;
				default:
					break;
				}
			}
		}
		return 0;
	}
	@Override
	public final void dispose() {
        // Frees images 0 and 1 of plane 42 and empties ObjectPool and ActorRegistry, so setUp must
        // run again before this screen is reused.
        release();
        Engine.releaseSprite(42, 0);
        Engine.releaseSprite(42, 1);
        gauge.clear();
        digitSprite = null;
		flashSprite = null;
		backdrop = null;
        digitSprite = null;
		leftPanel = null;
        rightPanel = null;
        flashSprite = null;
		dotSprite = null;
        leftPanel = null;
        rightPanel = null;
		thrower = null;
		ObjectPool.clear();
		ActorRegistry.reset();
	}
	@Override
	public final void keyPressed(int keys) {
        Engine.handleKey(keys);
	}
	@Override
	public final void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        backdrop.paint(g);
		// Pool objects are drawn only while playing.
		if (phase13 == 0)
        {
			ObjectPool.draw(g);
		} 
		ActorRegistry.draw(g);
		// row advances only for types with a limit above 0, so unused types leave no empty row.
		int row = 0;
		for (int i = 0; i < ActorRegistry.limits.length; i++)
		{
			if (ActorRegistry.limits[i] > 0)
			{
				dotSprite.setAnimation(i + 9, 0, false);
				// The slide toward targetX happens here, at slideSpeed pixels per drawn frame, and
				// it snaps to the target instead of overshooting.
				if (targetX[i] > currentX[i])
				{
					currentX[i] += slideSpeed;
					if (currentX[i] >= targetX[i])
					{
						currentX[i] = targetX[i];
					}
				} else if (targetX[i] < currentX[i])
				{
					currentX[i] -= slideSpeed;
					if (currentX[i] <= targetX[i])
					{
						currentX[i] = targetX[i];
					}
				}
				for (int j = 0; j < ActorRegistry.limits[i]; j++)
				{
					dotSprite.setOffset( currentX[i] + columnGap*j + stepX*j,baseY + stepY*row + rowHeight*row);
					dotSprite.paint(g);
				}
				
				row++;
			}
		}
		if (effectActive){
            flashSprite.paint(g);
        }
        gauge.paint(g);
		if (panelsShown){
			leftPanel.paint(g);
			rightPanel.paint(g);
		}

        paintLayer(g);
        paintStage(g);
	}
	@Override
    public final boolean setUp() {
        // Returns false after building the round. SpriteLayer.bounds is shared, so each
        // computeBounds result below is read before the next call.
        GameScene5.startLevel(5);
        penalty = 0;
        roundCount = 0;
        GameScene5.vibrate();
        backdrop = new SpriteLayer();
        backdrop.setPlane(42, 1);
        backdrop.setAnimation(0, 0, false);
        backdrop.setOffset(0, 0);
        digitSprite = new SpriteLayer();
        digitSprite.setPlane(42, 0); 
        leftPanel = new SpriteLayer();
        leftPanel.setPlane(42, 0);
        leftPanel.setAnimation(16, 0, true); 
        rightPanel = new SpriteLayer();
        rightPanel.setPlane(42, 0);
        rightPanel.setAnimation(15, 0, true); 
	    flashSprite = new SpriteLayer();
        flashSprite.setPlane(42, 0); 
        dotSprite = new SpriteLayer();
        dotSprite.setPlane(42, 0);
        dotSprite.setAnimation(9, 0, false); 
        dotSprite.computeBounds();
		// columnGap is half the dot frame width, and rowHeight is its full height.
		columnGap = SpriteLayer.bounds[2] - SpriteLayer.bounds[0];
		columnGap /= 2;
		rowHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1];
	    for (int i = 0; i < digitWidths.length; i++) {
            digitSprite.setAnimation(i + 1, 0, false);
            digitSprite.computeBounds();
            // Widths include the end pixel (+1), while heights do not.
            digitWidths[i] = (SpriteLayer.bounds[2] - SpriteLayer.bounds[0]+1);
            digitHeights[i] = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]);
        }
	    leftPanel.computeBounds();
        // leftbound is the left panel frame's right edge and rightbound the right panel frame's
        // left edge, so the panels end 2 pixels either side of x = 120 - digitHeights[0] / 2.
        int leftbound = SpriteLayer.bounds[2];  
        rightPanel.computeBounds(); 
        int rightbound = SpriteLayer.bounds[0]; 
        leftPanel.setOffset(120 - digitHeights[0] / 2 - leftbound - 2, 212 - digitHeights[0]);  
        rightPanel.setOffset(120 - digitHeights[0] / 2 - rightbound + 2, 212 - digitHeights[0]);
        gauge = new SpritePool(42, 0, 17, 4, 2);
		// Difficulty table: delays 1 to 5 give level1/total of 2/3, 3/4, 3/5, 4/6 and 5/7; any
		// other delay keeps 3/6.
		int total = 6;
		int level1 = 3;
		if (GameScene5.getDelay() == 1) {
			level1 = 2;
			total = 3;
		} else if (GameScene5.getDelay() == 2) {
			level1 = 3;
			total = 4;
		} else if (GameScene5.getDelay() == 3) {
			level1 = 3;
			total = 5;
		} else if (GameScene5.getDelay() == 4) {
			level1 = 4;
			total = 6;
		} else if (GameScene5.getDelay() == 5) {
			level1 = 5;
			total = 7;
		}
		for (int i = 0; i < ActorRegistry.limits.length; i++)
		{
			// Every limit starts at 1 before distribute spreads level1, then total - level1, over
			// the array.
			ActorRegistry.limits[i] = 1;
		}
		Engine.distribute(ActorRegistry.limits, level1, 0);
		// baseY sits half of (level1 - 1) row pitches above y 113; with stepY 11, a row height of
		// 10 and level1 3 it is 113 - 21 = 92.
		baseY = 113 - (stepY + rowHeight)*(level1-1)/2;
		Engine.distribute(ActorRegistry.limits, total - level1, 0, 2);
		for (int i = 0; i < ActorRegistry.limits.length; i++)
		{
			// currentX starts where advanceScroll puts a row with nothing counted, and targetX
			// matches it, so nothing slides at the start.
			currentX[i] = startX - ((ActorRegistry.limits[i] - 1))*columnGap - ((ActorRegistry.limits[i]))*stepX;
			targetX[i] = currentX[i];
		}
		gapThreshold = digitWidths[0]/2;
		// The thrower picks a type with room left, so the counts of a game before are cleared first.
		for (int i = 0; i < ActorRegistry.counts.length; i++)
		{
			ActorRegistry.counts[i] = 0;
		}
		// The thrower starts half a digit width past the right edge.
		thrower = new Balloon(Engine.screenWidth + digitWidths[0]/2, 0);
		ObjectPool.removeAll();
		phase13 = 0;
		ActorRegistry.init();
		panelsShown = true;
		effectActive = false;
		return false;
	}
}
