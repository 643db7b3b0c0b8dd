/*
 * Runs one restaurant level: setUp builds the sprites and, on first entry, resetLevel seeds the
 * eight customer slots, the five SpinSlot orders and the per-chapter goals from tables indexed by
 * chapter and levelIndex. Each update tick first handles popups, help and a finished result, then
 * runs the phase machine (2 waits or takes input, 1 lets orders move, 3 serves), then
 * evaluateLevelGoal, the orders, the slot state machine and the flying score shots. A served dish
 * flies to a slot as a fixed-point plate, the customer reacts by dish quality and fires a score
 * shot toward the counter, then idles or leaves. draw paints the same static state back to front,
 * and releaseSprites drops what setUp made.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static and shared with SpinSlot, GameScene5 and Engine, so it outlives a
 * single instance; only starSprite and hitboxSprite belong to the instance and are rebuilt by each
 * setUp.
 */
public final class ChefLevelScreen extends GameScene5 {
	/**
	 * Used by slot state 3 for owner 1: burstCount counts the shots fired so far (up to 8) and
	 * burstTicks the ticks since the last one. While any state-3 slot is still waiting, both are
	 * put back to 0.
	 */
	private static int burstCount;
	private static int burstTicks;
	private static SpriteLayer poseSprite;
	private static SpriteLayer scoreSprite;
	private static SpriteLayer stoveSprite;
	private static SpriteLayer leaveSprite;
	private static SpriteLayer targetSprite;
	/**
	 * SpinSlot.spinCount value at which state 11 spawns this level's special customer. resetLevel
	 * sets it per chapter and level, for example from Engine.randomRange(6, 11) on chapter 1 level
	 * 1.
	 */
	private static int spawnLimit;
	private static SpriteLayer coinSprite;
	/**
	 * Read only on chapter 1 level 2, where spawnLimit 0 and this value 3 give the two exact spin
	 * counts for the two owner-0 spawns.
	 */
	private static int secondSpawnLimit;
	/**
	 * helpPhase 0 lasts until helpTicks passes 30, and phase 1 ends on key 16 or once helpTicks
	 * passes 60; startHelp puts both back to 0.
	 */
	private static int helpPhase;
	private static int helpTicks;
	/**
	 * Image id loaded by loadSpecialCustomer, or -1. releaseSprites releases it only when set, and
	 * the help picture in draw is painted only when set.
	 */
	private static int specialId;
	/**
	 * Raised by incrementTipCount; chapter 2 level 2 is won when it reaches 5.
	 */
	private static int tipCount;
	static SpriteLayer footerSprite;
	private static SpriteLayer[] buttonSprites;
	private static SpritePool sparkEffect;
	private static SpriteLayer[] customerSprites;
	private static SpritePool tileMap;
	private static SpriteLayer[] headSprites;
	private static SpriteLayer[] bodySprites;
	/**
	 * resetLevel sets it to a random index within spawnSchedule[chapter][levelIndex], so its range
	 * depends on that row's length.
	 */
	public static int scheduleIndex;
	private static SpriteLayer[] plateSprites;
	/**
	 * True for the star-gained popup started by accumulateStars, false for the star-lost popup
	 * started by slot states 5 and 6; it selects which step sequence update and draw run.
	 */
	private static boolean popupWin;
	private static SpriteLayer backgroundSprite;
	private static SpriteLayer[] actionSprites;
	/**
	 * starBoxX, starBoxY, starBoxWidth and starBoxHeight hold the bounds of progressSprite's
	 * frame, taken from SpriteLayer.bounds in setUp.
	 */
	public static int starBoxX;
	private static SpriteLayer cookerSprite;
	public static int starBoxY;
	/**
	 * Set by resetLevel on chapter 0 level 2 and on each owner-0 spawn of chapter 1 level 2. The
	 * tail of updateSlots reads it only on chapter 0 level 2, where it triggers one extra
	 * pickNextSlot.
	 */
	private static boolean bonusPending;
	private static SpriteLayer cookerLidSprite;
	public static int starBoxWidth;
	/**
	 * While true, update returns 101 right after advancing the help timer, and draw shows the
	 * special customer picture with a caption.
	 */
	private static boolean helpShowing;
	private static SpriteLayer banner;
	public static int starBoxHeight;
	private static SpriteLayer overlaySprite;
	private static SpriteLayer ovenSprite;
	private static SpriteLayer ovenDoorSprite;
	private static SpriteLayer cursorSprite;
	private static SpriteLayer chefSprite;
	private static SpriteLayer pointerSprite;
	/**
	 * Phase 3 serves the selected order on the tick where cooldown, before its increment, equals
	 * 30.
	 */
	static int cooldown;
	private static SpriteLayer billSprite;
	private static SpriteLayer lastCustomerSprite;
	private static SpriteLayer partSprite;
	private static SpriteLayer bubbleSprite;
	private static SpriteLayer wallSprite;
	private static SpriteLayer textSprite;
	private static SpriteLayer popupStart;
	private static SpriteLayer popupMid;
	private static SpriteLayer popupEnd;
	private static SpriteLayer popupBody;
	private static SpriteLayer popupIcon;
	/**
	 * Rows are chapters and columns are levelIndex; the value goes to Engine.getString for the
	 * level's opening dialog.
	 */
	private static int[][] levelIds = { { 570360221, 570360220, 570360219 }, { 570360309, 570360308, 570360307 },
			{ 570360239, 570360240, 570360241 }, { 570360153, 570360152, 570360151 } };
	/**
	 * winTextIds and loseTextIds use the same chapter by levelIndex layout and give the closing
	 * dialog text chosen in evaluateLevelGoal.
	 */
	private static int[][] winTextIds = { { 570360137, 570360138, 570360136 }, { 570360134, 570360132, 570360133 },
			{ 570360124, 570360125, 570360126 }, { 570360092, 570360091, 570360090 } };
	private static int[][] loseTextIds = { { 570360301, 570360302, 570360300 }, { 570360249, 570360250, 570360251 },
			{ 570360227, 570360230, 570360229 }, { 570360110, 570360113, 570360112 } };
	/**
	 * Per chapter, the number of levels cleared, or -1 while the chapter is locked.
	 * evaluateLevelGoal raises an entry only when the won level equals this count, so replaying a
	 * cleared level does not raise it. saveStars stores it as bytes.
	 */
	public static int[] levelStars = { 0, -1, -1, -1 };
	/**
	 * 2 waits for the timer or for selection keys, 1 lets orders move and hop, and 3 counts
	 * cooldown and then serves. Slot state 10 is released only while phase is 1.
	 */
	public static int phase = 2;
	/**
	 * Per special owner type 0 to 2, how many times it spawned this level. State 11 checks it so
	 * each rule spawns once, or twice for owner 0 on chapter 1 level 2.
	 */
	private static int[] specialCount = { 0, 0, 0 };
	/**
	 * Column 0 to 2 in every per-level table such as goalScores, customerTargets and
	 * startingServed.
	 */
	public static int levelIndex = 0;
	public static final int[] maxOrders = { 3, 3, 3, 3 };
	/**
	 * shotPower, shotTarget, shotX, shotY, shotLifetime, shotPhase and shotActive are parallel
	 * arrays, one entry per flying score number. shotPhase below 1000 is a normal shot that rises,
	 * pauses and then flies; 1000 to 1007 is a burst shot that rises eight fixed steps first.
	 */
	private static int[] shotPower = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] shotTarget = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] shotX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] shotY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] shotLifetime = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] shotPhase = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static boolean[] shotActive = { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false };
	/**
	 * Per slot, the Engine.rollValue result recorded at serve time; it becomes the power of the
	 * slot's score shot.
	 */
	private static int[] servedValue = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Per slot, the order's pendingCount at serve time; it is passed as the shot target.
	 */
	private static int[] servedStars = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * progressCount counts dishes assigned to a slot and attemptCount counts how often
	 * pickNextSlot picked it. resetSlot compares both against limits to decide whether the
	 * customer leaves; state 13 clears both on arrival.
	 */
	private static int[] progressCount = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] attemptCount = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Rebuilt on every draw: the index is the paint position and the value is a slot, or -1.
	 */
	private static int[] drawOrder = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Seats per chapter, all six. In draw it is also the first drawOrder index used for the two
	 * door positions.
	 */
	private static final int[] slotCount = { 6, 6, 6, 6 };
	/**
	 * Seat pixel positions. Slots are matched to seats by exact coordinates; draw places seat s at
	 * drawOrder index slotCount - s - 1, so seat 0 is painted last among seats.
	 */
	private static final int[] seatX = { 26, 68, 121, 162, 106, 148 };
	private static final int[] seatY = { 184, 163, 137, 115, 224, 203 };
	/**
	 * Positions of the chef's star icons. draw uses index 0 to chefStars - 1 for stars and index
	 * chefStars for lastCustomerSprite, so chefStars stays within 0 to 4 while a bonus is showing.
	 */
	private static final int[] queueX = { 186, 191, 196, 201, 206 };
	private static final int[] queueY = { 49, 49, 44, 44, 39 };
	/**
	 * These are overwritten from initialX and initialY in resetLevel. draw, state 9 and state 12
	 * compare them for exact equality with seatX/seatY or the door points, so positions must
	 * always be copied from those tables.
	 */
	private static final int[] entityX = { 23, 68, 118, 161, 103, 147, 36, 55 };
	private static final int[] entityY = { 186, 163, 136, 115, 225, 204, 85, 93 };
	/**
	 * Ticks a state-13 slot waits before it jumps from the door to targetSeat. State 9 sets it to
	 * 30.
	 */
	private static int[] moveTimer = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int[] targetSeat = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * False on level 1 of chapters 1 to 3 while that chapter's stage flag is 0; state 11 then
	 * spawns no special customer.
	 */
	private static boolean spawnEnabled = true;
	/**
	 * Entries 0 to 5 equal the seat points. Entries 6 and 7 repeat seat 5's point, but those slots
	 * start in state 11, which draw skips.
	 */
	private static final int[] initialX = { 26, 68, 121, 162, 106, 148, 148, 148 };
	private static final int[] initialY = { 184, 163, 137, 115, 224, 203, 203, 203 };
	/**
	 * Two door points per chapter. Index 1 is where a new arrival stands before taking a seat; a
	 * slot in state 9 or 13 on a point occupies that door.
	 */
	private static final int[][] doorXs = { { 36, 55 }, { 36, 55 }, { 36, 55 }, { 36, 55 } };
	private static final int[][] doorYs = { { 85, 93 }, { 85, 93 }, { 85, 93 }, { 85, 93 } };
	private static final int[] randomTag = { 1, 2, 0, 3, 1, 0, 0, 1 };
	/**
	 * Here true means a seat is taken. Seat 2 starts open in initialSeatTaken because slot 2 starts
	 * empty (state 11).
	 */
	private static boolean[] seatTaken = { true, true, true, true, true, true };
	private static final boolean[] initialSeatTaken = { true, true, false, true, true, true };
	/**
	 * Indexed by chapter; setUp plays it looping when Engine.soundEnabled is set.
	 */
	public static final int[] musicIds = { 184549888, 184549749, 184549792, 184549816 };
	/**
	 * -1 for an ordinary customer, 0 to 2 for a special customer type that indexes the action
	 * frame tables. spawnCustomer sets it and state 12 clears it when the slot empties.
	 */
	private static int[] slotOwner = { -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Slot state machine: 0 seated and idle, 10 picked to order, 1 plate flying in, 2 plate
	 * arrived, 3 to 6 reactions ranked by dish quality, 12 leaving, 11 empty, 9 at a door, 13
	 * walking to a seat.
	 */
	private static int[] slotState = { 0, 0, 11, 0, 0, 0, 11, 11 };
	private static int[] initialState = { 0, 0, 11, 0, 0, 0, 11, 11 };
	/**
	 * The dish selection served to a slot. draw adds it to plateFrameBase for the plate frame.
	 */
	private static int[] slotOffset = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Item per chapter and order selection; selectOrder passes it to GameScene5.setWorld.
	 */
	public static final int[][] orderItems = { { 1, 6, 4, 14, 15 }, { 2, 11, 13, 14, 16 }, { 8, 5, 12, 10, 9 },
			{ 19, 17, 18, 20, 21 } };
	/**
	 * chefStars at level start. Chapter 1 level 2 starts at 5 and is won only with 5 stars, so any
	 * star lost there fails the level.
	 */
	private static int[][] startingServed = { { 0, 2, 4 }, { 0, 3, 5 }, { 0, 3, 5 }, { 0, 2, 4 } };
	/**
	 * Passed to Engine.setGoal; bonusLimits below goes to Engine.setSpawnLimit and is 0
	 * everywhere.
	 */
	private static int[][] goalScores = { { 0, 1800, 5000 }, { 0, 6000, 10000 }, { 0, 3500, 8000 }, { 0, 2000, 5000 } };
	private static int[][] bonusLimits = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
	/**
	 * Becomes SpinSlot.maxSpins, the spin count at which pickNextSlot stops picking and
	 * evaluateLevelGoal may end the level.
	 */
	private static int[][] customerTargets = { { 9, 12, 16 }, { 12, 16, 20 }, { 12, 16, 20 }, { 9, 12, 16 } };
	/**
	 * Indexed by chapter, then level, then position, with rows of different lengths. resetLevel
	 * only draws a random position in the row.
	 */
	public static final int[][][] spawnSchedule = {
			{
					{ 3, 1, 2, 3, 2, 3, 2, 1, 2 }, { 4, 2, 4, 3, 2, 4, 4, 2, 3, 4, 2, 3 }, { 5, 3, 5, 5, 4, 3, 5, 4, 5, 3, 4, 4, 5, 3, 5, 4 }
			}, {
					{ 3, 1, 2, 3, 2, 3, 3, 1, 2, 3, 3, 2 }, { 4, 2, 4, 3, 4, 4, 3, 2, 3, 4, 4, 3, 4, 3, 4, 3 },
					{ 5, 3, 5, 5, 4, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4 }
			}, {
					{ 3, 1, 2, 3, 2, 3, 3, 1, 2, 3, 3, 2 }, { 4, 2, 4, 3, 4, 4, 3, 2, 3, 4, 4, 3, 4, 3, 4, 3 },
					{ 5, 3, 5, 5, 4, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4 }
			}, {
					{ 3, 1, 2, 3, 2, 3, 2, 1, 2 }, { 4, 2, 4, 3, 2, 4, 4, 2, 3, 4, 2, 3 }, { 5, 3, 5, 5, 4, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4 }
			}
	};
	/**
	 * Set to 1 when orders start moving while spins remain; update clears it once bonusTicks
	 * passes 5.
	 */
	private static int bonusActive = 0;
	/**
	 * How often each order selection was chosen. Chapter 0 level 0 needs at least three different
	 * selections used.
	 */
	private static int[] itemCounts = { 0, 0, 0, 0, 0, 0 };
	/**
	 * 0 while playing, 1 won, 2 lost. previousResult holds the value from the previous evaluation
	 * so the result overlay is shown only on the change from 0.
	 */
	private static int resultState = 0;
	private static int previousResult = 0;
	/**
	 * imageIds[chapter] with imageOffsetsY is the plane used for the background and faces;
	 * altImageIds with imageOffsetsX is used for the plates. releaseSprites releases both pairs.
	 */
	public static final int[] imageIds = { 37, 38, 35, 36 };
	public static final int[] altImageIds = { 64, 67, 66, 65 };
	public static final int[] imageOffsetsX = { 0, 0, 0, 0 };
	public static final int[] imageOffsetsY = { 0, 0, 0, 0 };
	private static final int[] backgroundFrames = { 0, 0, 0, 0 };
	public static final int[] plateFrameBase = { 0, 0, 0, 0 };
	/**
	 * Frames for special owner types 0 to 2. dangerFrames is used at the door and while walking,
	 * idleFrames when seated, doneFrames on plate arrival, cookFrames for good reactions and
	 * waitFrames for poor ones.
	 */
	private static int[] dangerFrames = { 23, 28, 34 };
	private static int[] idleFrames = { 24, 29, 35 };
	private static int[] doneFrames = { 25, 30, 35 };
	private static int[] cookFrames = { 27, 32, 37 };
	private static int[] waitFrames = { 26, 31, 36 };
	/**
	 * Per-chapter base of the face frame. Bodies from frame 32 upward add 4 more: on chapter 3,
	 * body variant 5 gives bodyFrame 37 and so a face of 2 + 4 + faceVariant.
	 */
	private static int[] spriteStep = { 1, 1, 1, 2 };
	/**
	 * Per-slot look. bodyFrame is 12 + 5 * variant and headFrame 3 * variant, so the +1 to +4
	 * offsets used in draw select related poses of the same body or head.
	 */
	private static int[] faceFrame = { 1, 3, 5, 8, 4, 8, 4, 1 };
	private static int[] headFrame = { 0, 0, 0, 3, 3, 3, 3, 0 };
	private static int[] bodyFrame = { 12, 12, 32, 37, 27, 37, 27, 12 };
	/**
	 * starProgress needed for the next star, indexed by the current chefStars; for example, at 2
	 * stars the next needs 11.
	 */
	private static final int[] levelThresholds = { 3, 7, 11, 15, 19 };
	/**
	 * Five orders made in the static block. Each has a position 0 to 4 in slot, which
	 * SpinSlot.activeIndex refers to.
	 */
	public static SpinSlot[] orders = null;
	public static int chapter = 1;
	public static int chefStars = 0;
	/**
	 * Points collected toward the next star. starBonus counts stars earned but not yet added;
	 * update adds them to chefStars once customerSprites[0] and lastCustomerSprite finish
	 * animating.
	 */
	private static int starProgress = 0;
	private static int starBonus = 0;
	/**
	 * While true, update only animates the popup and returns 101, and evaluateLevelGoal will not
	 * end the level.
	 */
	private static boolean showPopup = false;
	/**
	 * Milliseconds that phase 2 waits in normal play after the first spin; set by applyDifficulty.
	 */
	private static int timeLimit = 4000;
	/**
	 * Start of the current phase-2 wait. update resets it on every tick while a dialog is open, so
	 * dialog time is not counted.
	 */
	private static long lastTickTime = 0L;
	/**
	 * Ticks since a result was reached. After 60, with the dialog closed, update leaves the screen
	 * or retries.
	 */
	private static int idleTicks = 0;
	private static SpriteLayer dialogFrame = null;
	private static SpriteLayer dialogTitle = null;
	private static SpriteLayer dialogBody = null;
	private static SpriteLayer hintIcon0 = null;
	private static SpriteLayer hintIcon1 = null;
	private static SpriteLayer hintIcon2 = null;
	private static SpriteLayer hintIcon3 = null;
	static SpriteLayer progressSprite = null;
	/**
	 * The order's lastValue at serve time; slot state 2 ranks it into a reaction.
	 */
	private static int[] slotQuality = new int[8];
	private static int[] slotRequiredStars = new int[8];
	private static int[] slotWaitTime = new int[8];
	/**
	 * slotStep counts the plate's moves and slotSteps is the total. stepDx and stepDy are per-step
	 * deltas, and posXFixed and posYFixed the position, all with 8 fraction bits.
	 */
	private static int[] slotStep = new int[8];
	private static int[] slotSteps = new int[8];
	private static int[] stepDx = new int[8];
	private static int[] stepDy = new int[8];
	private static int[] posXFixed = new int[8];
	private static int[] posYFixed = new int[8];
	/**
	 * pickNextSlot never picks the same slot twice in a row; -1 after resetLevel allows any slot.
	 */
	private static int lastPickedSlot = -1;
	private static int bonusTicks = 0;
	/**
	 * popupStep is the current popup stage. popupOffset is the vertical slide in the last stage,
	 * moving popupSpeed pixels per tick.
	 */
	private static int popupStep = 0;
	private static int popupOffset = 0;
	/**
	 * X position of popupMid in the star-lost popup, indexed by chefStars - 1.
	 */
	private static final int[] popupOffsets = { 121, 133, 146, 158, 171 };
	private static int popupSpeed = 30;
	private static int popupTicks = 0;
	/**
	 * Set by resetLevel. setUp resets the level only while it is false, so returning to the screen
	 * keeps the running level.
	 */
	public static boolean started = false;
	private SpriteLayer starSprite = null;
	private SpriteLayer hitboxSprite = null;

	static {
		// Other code loops over exactly five orders, so this array length must stay 5.
		orders = new SpinSlot[5];
		for (int i = 0; i < orders.length; i++) {
			orders[i] = new SpinSlot();
		}
	}

	/**
	 * Starts the first phase-2 wait from construction time.
	 */
	public ChefLevelScreen() {
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Takes the first inactive entry among the first eight and starts a rising number. If all
	 * eight are active the shot is dropped. shotPhase is left as it is; updateShots sets it to 0
	 * when a shot reaches the counter, so a reused entry runs as a normal shot.
	 */
	private static void spawnShot(int power, int target, int shotx, int shoty) {
		int shot = 0;
		while (shot < 8) {
			if (shotActive[shot]) {
				shot++;
				continue;
			}
			shotActive[shot] = true;
			shotX[shot] = shotx;
			shotY[shot] = shoty;
			shotPower[shot] = power;
			shotTarget[shot] = target;
			// updateShots lowers the lifetime by one each tick and moves the shot up by the new
			// value. A lifetime of 5 gives steps 4, 3, 2, 1, 0 and -1, a rise of 9 pixels.
			shotLifetime[shot] = Engine.unit / 32;
			break;
		}
	}

	/**
	 * Each call builds three new sprites and hands them with the text to Engine.setDialog,
	 * replacing the dialog sprites of the previous call.
	 */
	private static void setupDialog(String info) {
		dialogFrame = new SpriteLayer();
		dialogFrame.setPlane(10, 0);
		dialogFrame.setAnimation(3, 0, true);
		dialogFrame.setOffset(0, 0);
		dialogTitle = new SpriteLayer();
		dialogTitle.setPlane(11, 0);
		dialogTitle.setOffset(0, 0);
		dialogBody = new SpriteLayer();
		dialogBody.setPlane(10, 0);
		dialogBody.setOffset(0, 0);
		Engine.setDialog(dialogTitle, dialogFrame, dialogBody, 0, 1, 0, info, 77, 262, 105, 55);
	}

	/**
	 * Draws count digits from right to left, starting at x and moving left by spacing, using frame
	 * 17 + digit, so leading zeros are shown and higher digits are cut. With showSign, frame 15
	 * for positive or 16 for negative goes left of the digits; 0 gets no sign. Value 305 with
	 * count 3, x 100 and spacing 10 puts 5 at 100, 0 at 90, 3 at 80 and the sign at 70.
	 */
	private static void drawNumber(Graphics graphics, int value, int count, int x, int y, int spacing, int anchor, boolean showSign) {
		int remaining = value > 0 ? value : -value;
		GameScene5.iconSprite.setPlane(11, 0);
		for (int i = 0; i < count; i++) {
			int digit = remaining % 10;
			remaining /= 10;
			GameScene5.iconSprite.setAnimation(digit + 17, 0, true);
			GameScene5.iconSprite.setOffset(x, y);
			GameScene5.iconSprite.paint(graphics);
			x -= spacing;
		}
		if (showSign && value > 0) {
			GameScene5.iconSprite.setAnimation(15, 0, true);
			GameScene5.iconSprite.setOffset(x, y);
			GameScene5.iconSprite.paint(graphics);
		} else if (showSign && value < 0) {
			GameScene5.iconSprite.setAnimation(16, 0, true);
			GameScene5.iconSprite.setOffset(x, y);
			GameScene5.iconSprite.paint(graphics);
		}
	}

	/**
	 * Acts only on an order with a live selection. It sets SpinSlot.loopEnabled, rolls the dish
	 * value, sends the plate to a slot through assignSlot and records the result for that slot. It
	 * then adds pendingCount to star progress and ends the order.
	 */
	public static void serveOrder(SpinSlot order) {
		if (order.selection >= 0) {
			SpinSlot.loopEnabled = true;
			// The same three-part test appears below. When it holds, effect 60 plays and the
			// order's stars are recorded but not counted toward the next star.
			if (order.hasMarker && order.stars <= chefStars && (SpinSlot.lockedSlot == -1 || SpinSlot.lockedSlot != order.slot)) {
				Engine.playEffect(60, order);
			}
			int value = Engine.rollValue(order.delay, order.pendingCount, order.stars);
			// order.savedValue is used as a slot index, so it must be 0 to 7 here.
			if (slotOwner[order.savedValue] == -1) {
				// For a slot with an ordinary customer, the second argument is the larger of
				// chefStars and pendingCount.
				assignSlot(order, chefStars > order.pendingCount ? chefStars : order.pendingCount, order.selection, order.savedValue,
						order.stars);
			} else {
				assignSlot(order, order.pendingCount, order.selection, order.savedValue, order.stars);
			}
			// assignSlot may have moved savedValue to the slot actually chosen, so these writes go
			// to that slot. If no slot was idle, savedValue is unchanged.
			servedValue[order.savedValue] = value;
			servedStars[order.savedValue] = order.pendingCount;
			slotQuality[order.savedValue] = order.lastValue;
			// servedStars has already taken the full pendingCount, so only the star accumulation
			// below sees the zeroed value.
			if (order.hasMarker && order.stars <= chefStars && (SpinSlot.lockedSlot == -1 || SpinSlot.lockedSlot != order.slot)) {
				order.pendingCount = 0;
			}
			accumulateStars(order.pendingCount);
			// With selection -1 the order drops out of maxSlotId, minSlotId and orderAtSlot, and
			// evaluateLevelGoal can treat it as finished.
			order.setSelection(-1);
		}
	}

	/**
	 * Sends the plate to slotIndex if that slot is idle, otherwise to the first idle slot; with no
	 * idle slot nothing moves. The plate's target is the point entityX + 15, entityY - 7, where
	 * draw paints the arrived plate.
	 */
	private static void assignSlot(SpinSlot order, int points, int level, int slotIndex, int requiredStars) {
		if (slotState[slotIndex] != 0) {
			// the order's own slot is busy: take the first idle one
			slotIndex = 0;
			while (true) {
				if (slotIndex >= 8) {
					slotIndex = -1;
					break;
				}
				if (slotState[slotIndex] == 0) {
					break;
				}
				slotIndex++;
			}
			if (slotIndex >= 0) {
				slotOffset[slotIndex] = level;
				progressCount[slotIndex]++;
			}
		} else {
			slotRequiredStars[slotIndex] = requiredStars;
			slotOffset[slotIndex] = level;
			progressCount[slotIndex]++;
		}
		if (slotIndex >= 0) {
			int toX = entityX[slotIndex] + 15;
			int toY = entityY[slotIndex] - 7;
			int distX = Math.abs(order.curX - toX);
			int distY = Math.abs(order.curY - toY);
			slotState[slotIndex] = 1;
			slotStep[slotIndex] = 0;
			posXFixed[slotIndex] = order.curX << 8;
			posYFixed[slotIndex] = order.curY << 8;
			// The offset shifted by 12 bits, divided by the Manhattan distance, is one step of
			// 16/distance of the way in 8-bit fixed point. From (100,50) to (140,80) the distance
			// is 70, stepDx is 2340, stepDy is 1755 and slotSteps is 4, so the plate ends near
			// (136,77).
			stepDx[slotIndex] = (toX - order.curX << 4 << 8) / (distX + distY);
			stepDy[slotIndex] = (toY - order.curY << 4 << 8) / (distX + distY);
			slotSteps[slotIndex] = distX + distY >> 4;
			order.savedValue = slotIndex;
		}
	}

	/**
	 * Moves SpinSlot.activeIndex one position within the range of live order positions, wrapping
	 * within that span. It then skips up to five positions, modulo 5, that hold no live order.
	 * With live range 1 to 3 and activeIndex 3, forward gives start 1; backward from 1 gives start
	 * 3.
	 */
	private static void cycleSelection(boolean forward) {
		int maxSlot = maxSlotId();
		int minSlot = minSlotId();
		int span = maxSlot - minSlot + 1;
		if (span > 0 && maxSlot >= 0 && minSlot >= 0) {
			if (forward) {
				int start = (SpinSlot.activeIndex - minSlot + 1) % span + minSlot;
				int step;
				for (step = 0; step < 5 && orderAtSlot((start + step) % 5) < 0; step++) {
				}
				SpinSlot.activeIndex = (start + step) % 5;
			} else {
				int start = (SpinSlot.activeIndex - minSlot + span - 1) % span + minSlot;
				int step;
				for (step = 0; step < 5 && orderAtSlot((start - step + 5) % 5) < 0; step++) {
				}
				SpinSlot.activeIndex = (start - step + 5) % 5;
			}
		}
	}

	/**
	 * In orderMode 0 the value is the active order's stars, otherwise 5. It indexes orders with
	 * findSelectedIndex, so an order must sit at activeIndex.
	 */
	public static int selectedOrderValue() {
		return GameScene5.orderMode == 0 ? orders[findSelectedIndex()].stars : 5;
	}

	/**
	 * Returns the last order whose position equals activeIndex, or -1 when none does.
	 */
	public static int findSelectedIndex() {
		int found = -1;
		for (int i = 0; i < 5; i++) {
			if (orders[i].slot == SpinSlot.activeIndex) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * A seat counts as available when its seatTaken entry is false. Arrival sets it true and
	 * leaving sets it false. The scan starts at a random seat and
	 * wraps, and returns -1 when every seat is taken.
	 */
	private static int findFreeSeat() {
		int start = Engine.randomRange(0, slotCount[chapter]);
		for (int i = 0; i < slotCount[chapter]; i++) {
			int seat = (i + start) % slotCount[chapter];
			if (!seatTaken[seat]) {
				return seat;
			}
		}
		return -1;
	}

	/**
	 * Returns the selection of the order at a position, so a negative result means an empty
	 * position or an order with no live selection.
	 */
	private static int orderAtSlot(int slot) {
		for (int i = 0; i < 5; i++) {
			if (orders[i].slot == slot) {
				return orders[i].selection;
			}
		}
		return -1;
	}

	/**
	 * Bit 1 means door 0 is taken and bit 2 door 1, counting only slots in state 9 or 13 standing
	 * exactly on the door point; 3 means both are taken.
	 */
	private static int doorOccupancy() {
		int doors = 0;
		for (int slot = 0; slot < 8; slot++) {
			if ((slotState[slot] == 9 || slotState[slot] == 13) && entityX[slot] == doorXs[chapter][0] && entityY[slot] == doorYs[chapter][0]) {
				doors |= 1;
			}
			if ((slotState[slot] == 9 || slotState[slot] == 13) && entityX[slot] == doorXs[chapter][1] && entityY[slot] == doorYs[chapter][1]) {
				doors |= 2;
			}
		}
		return doors;
	}

	/**
	 * Highest position holding a live order, or -1 when none does.
	 */
	private static int maxSlotId() {
		int maxSlot = -1;
		for (int i = 0; i < 5; i++) {
			if (orders[i].slot > maxSlot && orders[i].selection >= 0) {
				maxSlot = orders[i].slot;
			}
		}
		return maxSlot;
	}

	/**
	 * Starts at 5, above any position, and turns that into -1 when no order is live.
	 */
	private static int minSlotId() {
		int minSlot = 5;
		for (int i = 0; i < 5; i++) {
			if (orders[i].slot < minSlot && orders[i].selection >= 0) {
				minSlot = orders[i].slot;
			}
		}
		return minSlot == 5 ? -1 : minSlot;
	}

	/**
	 * Marks the order at activeIndex as selected, so selectOrder skips it, and makes its position
	 * the focus and the locked slot that the phase-1 test reads.
	 */
	public static void lockActiveOrder() {
		for (int i5 = 0; i5 < 5; i5++) {
			if (orders[i5].slot == SpinSlot.activeIndex) {
				orders[i5].selected = true;
				SpinSlot.setFocus(orders[i5].slot);
				SpinSlot.lockedSlot = orders[i5].slot;
			}
		}
	}

	/**
	 * Releases the chapter's images and drops every sprite made in setUp. Chapter-specific
	 * sprites are dropped only for the chapter that created them.
	 */
	public static void releaseSprites() {
		Engine.releaseSprite(imageIds[chapter], imageOffsetsY[chapter]);
		Engine.releaseSprite(altImageIds[chapter], imageOffsetsX[chapter]);
		Engine.releaseSprite(40, 0);
		Engine.releaseSprite(Engine.footerIds[Engine.avatar], 0);
		Engine.releaseSprite(11, 0);
		Engine.releaseSprite(10, 0);
		for (int i5 = 0; i5 < 4; i5++) {
			Engine.releaseSprite(14, i5);
		}
		Engine.releaseSprite(68, 0);
		Engine.releaseSprite(39, 0);
		if (specialId != -1) {
			Engine.releaseSprite(specialId, 0);
		}
		hintIcon0 = null;
		hintIcon1 = null;
		hintIcon2 = null;
		hintIcon3 = null;
		if (chapter == 0) {
			ovenSprite = null;
			ovenDoorSprite = null;
		}
		if (chapter == 3) {
			coinSprite = null;
		}
		GameScene5.iconSprite = null;
		GameScene5.leftSprite = null;
		GameScene5.rightSprite = null;
		footerSprite = null;
		scoreSprite = null;
		billSprite = null;
		popupStart = null;
		popupMid = null;
		popupEnd = null;
		popupBody = null;
		popupIcon = null;
		leaveSprite = null;
		targetSprite = null;
		if (chapter == 0) {
			stoveSprite = null;
		}
		if (chapter == 1) {
			cookerSprite = null;
			cookerLidSprite = null;
		}
		if (customerSprites != null) {
			for (int i6 = 0; i6 < 5; i6++) {
				customerSprites[i6] = null;
			}
		}
		customerSprites = null;
		lastCustomerSprite = null;
		poseSprite = null;
		bubbleSprite = null;
		wallSprite = null;
		textSprite = null;
		banner = null;
		overlaySprite = null;
		backgroundSprite = null;
		cursorSprite = null;
		// chefSprite and buttonSprites are created together in setUp, so a non-null chefSprite
		// means the button array exists.
		if (chefSprite != null) {
			for (int i7 = 0; i7 < 4; i7++) {
				buttonSprites[i7] = null;
			}
		}
		// SpinSlot.reset runs before chefSprite, which SpinSlot.setMarker received in setUp, is
		// dropped.
		SpinSlot.reset();
		chefSprite = null;
		pointerSprite = null;
		partSprite = null;
		if (headSprites != null) {
			for (int i6 = 0; i6 < 8; i6++) {
				headSprites[i6] = null;
			}
		}
		headSprites = null;
		if (actionSprites != null) {
			for (int i6 = 0; i6 < 8; i6++) {
				actionSprites[i6] = null;
			}
		}
		actionSprites = null;
		if (bodySprites != null) {
			for (int i6 = 0; i6 < 8; i6++) {
				bodySprites[i6] = null;
			}
		}
		bodySprites = null;
		if (plateSprites != null) {
			for (int i6 = 0; i6 < 8; i6++) {
				plateSprites[i6] = null;
			}
		}
		plateSprites = null;
		backgroundSprite = null;
		if (sparkEffect != null) {
			sparkEffect.clear();
		}
		if (tileMap != null) {
			tileMap.clear();
		}
		sparkEffect = null;
		tileMap = null;
		// Engine.resetState runs last, after all sprite references are gone.
		Engine.resetState();
	}

	/**
	 * Hands the value, the five orders and the active position to Engine.handleOrders.
	 */
	public static void submitOrders(int value) {
		Engine.handleOrders(value, orders, SpinSlot.activeIndex);
	}

	/**
	 * Puts orders back to their home positions, restores slot states, positions and seat use from
	 * the initial tables, and rerolls customer looks. It also sets goals, spin limits and spawn
	 * thresholds for chapter and levelIndex, opens the level dialog and picks the first customer
	 * to order.
	 */
	public static void resetLevel() {
		for (int i5 = 0; i5 < 5; i5++) {
			orders[i5].curX = SpinSlot.getPosX(i5);
			orders[i5].curY = SpinSlot.getPosY(i5);
			orders[i5].animStep = 0;
			orders[i5].setSlot(i5);
			orders[i5].clearStack(0);
			orders[i5].setSelection(-1);
		}
		SpinSlot.spinCount = 0;
		SpinSlot.missedCount = 0;
		SpinSlot.focusIndex = -1;
		SpinSlot.lockedSlot = -1;
		SpinSlot.hopCount = 0;
		for (int i6 = 0; i6 < 8; i6++) {
			slotState[i6] = initialState[i6];
			entityX[i6] = initialX[i6];
			entityY[i6] = initialY[i6];
			progressCount[i6] = 0;
			attemptCount[i6] = 0;
			drawOrder[i6] = -1;
		}
		for (int i7 = 0; i7 < 3; i7++) {
			specialCount[i7] = 0;
		}
		// initialState has no state 9, so in practice this rerolls every slot that starts seated.
		// bodyVariant 4 gives bodyFrame 32, so that face uses spriteStep + 4 + faceVariant.
		for (int i8 = 0; i8 < 8; i8++) {
			if (slotState[i8] == 9 || slotState[i8] == 0) {
				int bodyVariant = Engine.randomRange(0, 8);
				int headVariant = Engine.randomRange(0, 2);
				int faceVariant = Engine.randomRange(0, 4);
				bodyFrame[i8] = bodyVariant * 5 + 12;
				headFrame[i8] = headVariant * 3 + 0;
				if (bodyFrame[i8] < 32) {
					faceFrame[i8] = spriteStep[chapter] + faceVariant;
				} else {
					faceFrame[i8] = spriteStep[chapter] + 4 + faceVariant;
				}
				headSprites[i8].setAnimation(headFrame[i8] + 1, 0, false);
				bodySprites[i8].setAnimation(bodyFrame[i8] + 2, 0, false);
				plateSprites[i8].setAnimation(bodyFrame[i8] + 3, 0, false);
			}
		}
		// The tutorial branch below sets it back to 0.
		chefStars = startingServed[chapter][levelIndex];
		starProgress = 0;
		starBonus = 0;
		resultState = 0;
		previousResult = 0;
		scheduleIndex = Engine.randomRange(0, spawnSchedule[chapter][levelIndex].length);
		for (int i = 0; i < slotCount[chapter]; i++) {
			seatTaken[i] = initialSeatTaken[i];
		}
		Engine.setGoal(goalScores[chapter][levelIndex]);
		Engine.setSpawnLimit(bonusLimits[chapter][levelIndex]);
		SpinSlot.maxSpins = customerTargets[chapter][levelIndex];
		SpinSlot.tickOffset = Engine.randomRange(0, 20);
		for (int i12 = 0; i12 < 6; i12++) {
			itemCounts[i12] = 0;
		}
		for (int i13 = 0; i13 < 8; i13++) {
			shotActive[i13] = false;
		}
		setupDialog(Engine.getString(levelIds[chapter][levelIndex]));
		// Levels without a branch keep the previous spawnLimit; state 11 has no rule for chapter
		// 0, 2 or 3 level 0, so those levels spawn no special customer.
		if ((chapter == 0) && (levelIndex == 1)) {
			spawnLimit = Engine.randomRange(5, 9);
		} else if ((chapter == 0) && (levelIndex == 2)) {
			spawnLimit = 15;
			bonusPending = true;
		} else if ((chapter == 1) && (levelIndex == 0)) {
			spawnLimit = Engine.randomRange(4, 9);
		} else if ((chapter == 1) && (levelIndex == 1)) {
			spawnLimit = Engine.randomRange(6, 11);
		} else if ((chapter == 1) && (levelIndex == 2)) {
			spawnLimit = 0;
			secondSpawnLimit = 3;
		} else if ((chapter == 2) && (levelIndex == 1)) {
			spawnLimit = Engine.randomRange(8, 14);
		} else if ((chapter == 2) && (levelIndex == 2)) {
			spawnLimit = Engine.randomRange(10, 18);
		} else if ((chapter == 3) && (levelIndex == 1)) {
			spawnLimit = Engine.randomRange(4, 11);
		} else if ((chapter == 3) && (levelIndex == 2)) {
			spawnLimit = Engine.randomRange(3, 14);
		}
		tipCount = 0;
		helpShowing = false;
		helpTicks = 0;
		SpinSlot.move = -1;
		SpinSlot.activeIndex = 0;
		Engine.clearOverlay();
		// Runs after the counters above are cleared because it reads spinCount, maxSpins and
		// lastPickedSlot.
		pickNextSlot();
		if ((GameScene5.tutorialOn) && (GameScene5.soundOn) && (GameScene5.mode == 0)) {
			chefStars = 0;
			setupDialog(Engine.getString(570360159));
		}
		// Chapter 0 is excluded, so its level 1 always spawns.
		if ((levelIndex == 1) && (Engine.stageFlags[Engine.stageIndex][chapter] == 0) && (chapter != 0)) {
			spawnEnabled = false;
		} else {
			spawnEnabled = true;
		}
		// New arrays, so no dish quality from the previous attempt reaches state 2.
		slotQuality = new int[8];
		slotRequiredStars = new int[8];
		lastPickedSlot = -1;
		phase = 2;
		SpinSlot.loopEnabled = false;
		// Points SpinSlot at the current tileMap again, because setUp makes a new pool on each
		// entry.
		SpinSlot.setSpriteSet(tileMap);
		started = true;
	}

	/**
	 * Copies the saved name into the existing playerName array, sets the avatar and loads each
	 * chapter's cleared-level count.
	 */
	public static void loadProfile(int profile) {
		System.arraycopy(Engine.savedNames[profile], 0, Engine.playerName, 0, Engine.playerName.length);
		Engine.avatar = Engine.savedAvatars[profile];
		for (int i2 = 0; i2 < 4; i2++) {
			levelStars[i2] = Engine.savedStars[profile][i2];
		}
	}

	public static void loadSpecialCustomer() {
		specialId = -1;
		// The special customer's image is loaded only while its stage flag equals
		// Engine.unlockedFlag. Otherwise specialId stays -1 and nothing is released or drawn.
		if (chapter == 3 && levelIndex == 1 && Engine.stageFlags[Engine.stageIndex][3] == Engine.unlockedFlag) {
			// Each branch loads only the image; the string lookup's result is not kept.
			specialId = 33;
			Engine.getString(570360140);
			Engine.loadSprite(specialId, 0);
		} else if (chapter == 1 && levelIndex == 1 && Engine.stageFlags[Engine.stageIndex][1] == Engine.unlockedFlag) {
			specialId = 24;
			Engine.getString(570360259);
			Engine.loadSprite(specialId, 0);
		} else if (chapter == 2 && levelIndex == 1 && Engine.stageFlags[Engine.stageIndex][2] == Engine.unlockedFlag) {
			specialId = 19;
			Engine.getString(570360170);
			Engine.loadSprite(specialId, 0);
		}
	}

	/**
	 * Stores each count as a byte; -1 for a locked chapter is kept as byte -1.
	 */
	public static void saveStars(int profile) {
		for (int i2 = 0; i2 < 4; i2++) {
			Engine.savedStars[profile][i2] = (byte) levelStars[i2];
		}
	}

	public static void incrementTipCount() {
		tipCount++;
	}

	/**
	 * Adds value to starProgress and, when it reaches the threshold for the current chefStars,
	 * subtracts that threshold, queues one star in starBonus and starts the star-gained popup.
	 * With chefStars 1, progress 5 and value 3, progress becomes 1 and starBonus 1. At 5 stars
	 * nothing is added.
	 */
	private static void accumulateStars(int value) {
		if (chefStars < 5 && (starProgress += value) >= levelThresholds[chefStars] && chefStars < 5) {
			// chefStars itself is not raised here, only later in update, so another call before
			// then still compares against the old threshold, and one call queues at most one star.
			starProgress -= levelThresholds[chefStars];
			starBonus++;
			popupWin = true;
			showPopup = true;
			popupStep = 0;
		}
	}

	/**
	 * Any other difficulty keeps the previous timeLimit.
	 */
	public static void applyDifficulty() {
		switch (Engine.difficulty) {
		case 0:
			timeLimit = 4000;
			break;
		case 1:
			timeLimit = 8000;
			break;
		case 2:
			timeLimit = 12000;
			break;
		default:
			break;
		}
	}

	/**
	 * Spawns only while door 0 is free (occupancy 0 or 2). The first empty slot becomes a state-9
	 * special customer of this type, standing on door 1 when both doors are free or on door 0 when
	 * door 1 is taken. Only one slot is filled per call.
	 */
	private static void spawnCustomer(int type) {
		if (doorOccupancy() != 1 && doorOccupancy() != 3) {
			for (int i2 = 0; i2 < 8; i2++) {
				if (slotState[i2] != 11) {
					continue;
				}
				slotState[i2] = 9;
				slotOwner[i2] = type;
				int bodyVariant = Engine.randomRange(0, 8);
				int headVariant = Engine.randomRange(0, 2);
				int faceVariant = Engine.randomRange(0, 4);
				if (doorOccupancy() == 0) {
					entityX[i2] = doorXs[chapter][1];
					entityY[i2] = doorYs[chapter][1];
				} else if (doorOccupancy() == 2) {
					entityX[i2] = doorXs[chapter][0];
					entityY[i2] = doorYs[chapter][0];
				}
				if (slotOwner[i2] != -1) {
					actionSprites[i2].setAnimation(dangerFrames[type], 0, true);
				}
				bodyFrame[i2] = bodyVariant * 5 + 12;
				headFrame[i2] = headVariant * 3 + 0;
				if (bodyFrame[i2] < 32) {
					faceFrame[i2] = spriteStep[chapter] + faceVariant;
				} else {
					faceFrame[i2] = spriteStep[chapter] + 4 + faceVariant;
				}
				headSprites[i2].setAnimation(headFrame[i2] + 1, 0, false);
				bodySprites[i2].setAnimation(bodyFrame[i2] + 2, 0, false);
				plateSprites[i2].setAnimation(bodyFrame[i2] + 3, 0, false);
				break;
			}
			// The chapter-0 stove animation plays even when no empty slot was found.
			if (chapter == 0) {
				stoveSprite.setAnimation(10, 0, false);
			}
		}
	}

	/**
	 * Pulls activeIndex back inside the range of live positions, and then onward to the nearest
	 * live one if that end position is empty.
	 */
	private static void clampSelection() {
		int maxSlot = maxSlotId();
		int minSlot = minSlotId();
		if (maxSlot - minSlot + 1 > 0 && maxSlot >= 0 && minSlot >= 0) {
			if (SpinSlot.activeIndex < minSlot) {
				SpinSlot.activeIndex = minSlot;
				if (orderAtSlot(minSlot) < 0) {
					cycleSelection(true);
				}
			}
			if (SpinSlot.activeIndex > maxSlot) {
				SpinSlot.activeIndex = maxSlot;
				if (orderAtSlot(maxSlot) < 0) {
					cycleSelection(false);
				}
			}
		}
	}

	/**
	 * Advances every slot's state once per tick. Only states 0 and 1 reach the tail after the
	 * switch; every other state continues to the next slot.
	 */
	private static void updateSlots(int ticks) {
		for (int slot = 0; slot < 8; slot++) {
			if (slotOwner[slot] != -1) {
				actionSprites[slot].updateFrame(ticks);
			}
			switch (slotState[slot]) {
			case 0:
				break;
			case 1:
				// After the last move slotStep equals slotSteps, which switches the slot to state
				// 2.
				if (slotStep[slot]++ < slotSteps[slot]) {
					posXFixed[slot] += stepDx[slot];
					posYFixed[slot] += stepDy[slot];
					if (slotStep[slot] == slotSteps[slot]) {
						slotState[slot] = 2;
						// Arrival ends serving: loop off, a new phase-2 wait begins, and phase
						// goes to 1 when a slot is locked or to 2 otherwise.
						SpinSlot.loopEnabled = false;
						lastTickTime = System.currentTimeMillis();
						if (slotOwner[slot] != -1) {
							actionSprites[slot].setAnimation(doneFrames[slotOwner[slot]], 0, false);
						}
						if (SpinSlot.lockedSlot != -1) {
							phase = 1;
						} else {
							phase = 2;
						}
					}
				}
				break;
			case 2:
				// Waits for the head and body animations of an ordinary customer, or the action
				// animation of a special one, before judging the dish.
				if (slotOwner[slot] == -1 ? headSprites[slot].isFinished() && bodySprites[slot].isFinished()
						: actionSprites[slot].isFinished()) {
					slotWaitTime[slot] = 30;
					headSprites[slot].setAnimation(headFrame[slot] + 1, 0, false);
					bodySprites[slot].setAnimation(bodyFrame[slot] + 2, 0, false);
					// the quality of the served dish decides the customer's reaction
					if (slotOwner[slot] != -1) {
						if (slotQuality[slot] >= 75) {
							slotState[slot] = 3;
							sparkEffect.addRect(entityX[slot] - 10, entityY[slot] - 23, 20, 20, 2, 30, 30, true);
							actionSprites[slot].setAnimation(cookFrames[slotOwner[slot]], 0, false);
						} else {
							slotState[slot] = 6;
							actionSprites[slot].setAnimation(waitFrames[slotOwner[slot]], 0, false);
						}
					} else if (slotQuality[slot] >= 80) {
						slotState[slot] = 3;
						sparkEffect.addRect(entityX[slot] - 10, entityY[slot] - 23, 20, 20, 2, 30, 30, true);
					} else if (slotQuality[slot] >= 60) {
						slotState[slot] = 4;
					} else if (slotQuality[slot] >= 40) {
						slotState[slot] = 5;
					} else if (slotQuality[slot] >= 0) {
						slotState[slot] = 6;
					} else {
						slotState[slot] = 0;
						SpinSlot.missedCount++;
					}
					// Owner 0 waits 45 ticks in its reaction instead of 30.
					if (slotOwner[slot] == 0) {
						slotWaitTime[slot] = 45;
					}
					continue;
				}
				headSprites[slot].updateFrame(ticks);
				bodySprites[slot].updateFrame(ticks);
				continue;
			case 3:
				// Good reaction. After the wait, owner 1 fires a burst of eight 100-point shots,
				// one every five ticks, and then resets; other owners fire one shot of the served
				// value and reset at once.
				if (slotWaitTime[slot] > 0) {
					slotWaitTime[slot]--;
					burstCount = 0;
					burstTicks = 0;
				} else if (slotOwner[slot] == 1) {
					if (burstCount < 8) {
						if (burstTicks > 4) {
							int target = servedStars[slot];
							int fromX = entityX[slot] + 13;
							int fromY = entityY[slot] - 35;
							int shot = 0;
							while (shot < 8) {
								if (shotActive[shot]) {
									shot++;
									continue;
								}
								shotActive[shot] = true;
								shotX[shot] = fromX;
								shotY[shot] = fromY;
								shotPower[shot] = 100;
								shotTarget[shot] = target;
								shotLifetime[shot] = Engine.unit / 32;
								shotPhase[shot] = 1000;
								break;
							}
							burstCount++;
							burstTicks = 0;
						}
						burstTicks++;
					} else {
						resetSlot(slot);
					}
				} else {
					spawnShot(servedValue[slot], servedStars[slot], entityX[slot] + 13, entityY[slot] - 35);
					resetSlot(slot);
					// Clearing this stage flag stops loadSpecialCustomer from loading this
					// customer's image and, outside chapter 0, disables spawns on level 1 in
					// resetLevel.
					if (slotOwner[slot] == 2) {
						Engine.stageFlags[Engine.stageIndex][chapter] = 0;
						Engine.saveProgress();
						startHelp();
					}
				}
				bubbleSprite.updateFrame(ticks);
				continue;
			case 4:
				// Same as the non-burst part of state 3: wait, then one shot of the served value,
				// a reset and the owner-2 flag handling.
				if (slotWaitTime[slot] > 0) {
					slotWaitTime[slot]--;
					continue;
				}
				spawnShot(servedValue[slot], servedStars[slot], entityX[slot] + 13, entityY[slot] - 35);
				resetSlot(slot);
				if (slotOwner[slot] == 2) {
					Engine.stageFlags[Engine.stageIndex][chapter] = 0;
					Engine.saveProgress();
					startHelp();
				}
				continue;
			case 5:
			case 6:
				// Poor reaction. poseSprite is one sprite shared by every slot in these states.
				// After the wait, owner 1 scores a 0-point shot and other owners their served
				// value.
				if (slotWaitTime[slot] > 0) {
					slotWaitTime[slot]--;
					poseSprite.updateFrame(ticks);
					plateSprites[slot].updateFrame(ticks);
					continue;
				}
				if (slotOwner[slot] == 1) {
					spawnShot(0, servedStars[slot], entityX[slot] + 13, entityY[slot] - 35);
					resetSlot(slot);
					poseSprite.setAnimation(6, 0, false);
					plateSprites[slot].setAnimation(bodyFrame[slot] + 3, 0, false);
					if (slotOwner[slot] != -1) {
						actionSprites[slot].setAnimation(idleFrames[slotOwner[slot]], 0, false);
					}
					continue;
				}
				spawnShot(servedValue[slot], servedStars[slot], entityX[slot] + 13, entityY[slot] - 35);
				resetSlot(slot);
				poseSprite.setAnimation(6, 0, false);
				plateSprites[slot].setAnimation(bodyFrame[slot] + 3, 0, false);
				if (slotOwner[slot] != -1) {
					actionSprites[slot].setAnimation(idleFrames[slotOwner[slot]], 0, false);
				}
				// An owner-0 customer with a poor reaction costs a star: starProgress is set to
				// the threshold just below, and the star-lost popup then lowers chefStars in its
				// step 2.
				if ((slotOwner[slot] == 0) && (chefStars > 0)) {
					starProgress = levelThresholds[chefStars - 1];
					showPopup = true;
					popupWin = false;
					popupStep = 0;
				}
				continue;
			case 9: {
				// A slot on door 1 with a free seat starts walking: 30 ticks, then the seat chosen
				// here. findFreeSeat starts at a random seat each call, so the chosen seat may
				// differ from the one that passed the test.
				if (entityX[slot] == doorXs[chapter][1] && entityY[slot] == doorYs[chapter][1] && findFreeSeat() >= 0) {
					slotState[slot] = 13;
					moveTimer[slot] = 30;
					targetSeat[slot] = findFreeSeat();
				}
				// A slot waiting on door 0 moves up to door 1 once no state-9 or state-13 slot
				// stands there.
				boolean doorTaken = false;
				for (int other = 0; other < 8; other++) {
					if ((slotState[other] == 9 || slotState[other] == 13) && entityX[other] == doorXs[chapter][1] && entityY[other] == doorYs[chapter][1]) {
						doorTaken = true;
						break;
					}
				}
				if (!doorTaken) {
					entityX[slot] = doorXs[chapter][1];
					entityY[slot] = doorYs[chapter][1];
				}
				if (slotOwner[slot] != -1) {
					actionSprites[slot].updateFrame(ticks);
				}
				continue;
			}
			case 10:
				// A picked slot is released back to idle once phase becomes 1. Its index is handed
				// to SpinSlot.variant.
				if (phase == 1) {
					slotState[slot] = 0;
					SpinSlot.variant = slot;
				}
				continue;
			case 11:
				// Every empty slot checks the same rule, but the first spawn raises specialCount,
				// so later slots in the same tick do not spawn again. On chapter 1 level 2 the
				// rule needs spinCount to equal the limits exactly.
				if (spawnEnabled) {
					if ((chapter == 0) && (levelIndex == 1) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[1] == 0)) {
						spawnCustomer(1);
						specialCount[1]++;
					} else if ((chapter == 0) && (levelIndex == 2) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[0] == 0)) {
						spawnCustomer(0);
						specialCount[0]++;
					} else if ((chapter == 1) && (levelIndex == 0) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[1] == 0)) {
						spawnCustomer(1);
						specialCount[1]++;
					} else if ((chapter == 1) && (levelIndex == 1) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[2] == 0)) {
						spawnCustomer(2);
						specialCount[2]++;
					} else if ((chapter == 1) && (levelIndex == 2) && (((SpinSlot.spinCount == spawnLimit) && (specialCount[0] == 0)) ||
							((SpinSlot.spinCount == secondSpawnLimit) && (specialCount[0] == 1)))) {
						spawnCustomer(0);
						specialCount[0]++;
						bonusPending = true;
					} else if ((chapter == 2) && (levelIndex == 1) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[2] == 0)) {
						spawnCustomer(2);
						specialCount[2]++;
					} else if ((chapter == 2) && (levelIndex == 2) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[1] == 0)) {
						spawnCustomer(1);
						specialCount[1]++;
					} else if ((chapter == 3) && (levelIndex == 1) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[2] == 0)) {
						spawnCustomer(2);
						specialCount[2]++;
					} else if ((chapter == 3) && (levelIndex == 2) && (SpinSlot.spinCount >= spawnLimit) && (specialCount[1] == 0)) {
						spawnCustomer(1);
						specialCount[1]++;
					}
				}
				continue;
			case 12:
				leaveSprite.updateFrame(ticks);
				if (slotWaitTime[slot] > 0) {
					slotWaitTime[slot]--;
					continue;
				}
				// After 30 ticks the slot empties and frees the seat whose point it occupies,
				// found by exact coordinates.
				slotState[slot] = 11;
				slotOwner[slot] = -1;
				for (int seat = 0; seat < slotCount[chapter]; seat++) {
					if ((seatX[seat] == entityX[slot]) && (entityY[slot] == seatY[seat])) {
						seatTaken[seat] = false;
						break;
					}
				}
				continue;
			case 13:
				// When the timer runs out the slot jumps onto its seat, becomes idle with fresh
				// counters and marks the seat taken; seatTaken is set only here, on arrival.
				if (moveTimer[slot] <= 0) {
					int seat = targetSeat[slot];
					entityX[slot] = seatX[seat];
					entityY[slot] = seatY[seat];
					slotState[slot] = 0;
					attemptCount[slot] = 0;
					progressCount[slot] = 0;
					seatTaken[seat] = true;
					if (slotOwner[slot] != -1) {
						actionSprites[slot].setAnimation(idleFrames[slotOwner[slot]], 0, false);
					}
				} else {
					moveTimer[slot]--;
				}
				targetSprite.updateFrame(ticks);
				continue;
			default:
				continue;
			}
			// Reached only for slots in state 0 or 1. Once no slot waits in state 10, it grants
			// one more spin if the limit is used up, picks the next slot and clears bonusPending.
			if ((chapter == 0) && (levelIndex == 2) && (slotOwner[slot] == 0) && (bonusPending)) {
				boolean waiting = false;
				for (int other = 0; other < 8; other++) {
					if (slotState[other] == 10) {
						waiting = true;
						break;
					}
				}
				if (!waiting) {
					if (SpinSlot.spinCount >= SpinSlot.maxSpins) {
						SpinSlot.maxSpins++;
					}
					pickNextSlot();
					bonusPending = false;
				}
			}
		}
	}

	private static void updateOrders() {
		for (int i = 0; i < 5; i++) {
			orders[i].update();
		}
	}

	/**
	 * A special customer (owner 0 to 2) leaves through state 12 after being picked once and served
	 * once. An ordinary one needs 99 of each, so it normally returns to idle. The 30 ticks give
	 * the leave animation its time.
	 */
	private static void resetSlot(int slot) {
		int needProgress = 1;
		int needAttempts;
		if (slotOwner[slot] != -1) {
			needAttempts = 1;
		} else {
			needAttempts = 99;
			needProgress = 99;
		}
		if ((progressCount[slot] >= needProgress) && (attemptCount[slot] >= needAttempts)) {
			slotState[slot] = 12;
			slotWaitTime[slot] = 30;
		} else {
			slotState[slot] = 0;
			if (slotOwner[slot] != -1) {
				actionSprites[slot].setAnimation(idleFrames[slotOwner[slot]], 0, false);
			}
		}
	}

	/**
	 * Every score shot moves toward the counter at (182,10). Within 16 pixels it is removed and
	 * its power is added to the score; otherwise it rises, pauses or flies depending on shotPhase
	 * and shotLifetime.
	 */
	private static void updateShots() {
		for (int i5 = 0; i5 < 8; i5++) {
			if (shotActive[i5]) {
				int dx = 182 - shotX[i5];
				int dy = 10 - shotY[i5];
				int dist = Engine.integerSqrt(dx * dx + dy * dy);
				if (dist < 16) {
					shotActive[i5] = false;
					shotPhase[i5] = 0;
					Engine.addScore(shotPower[i5]);
				} else if ((shotPhase[i5] >= 1000) && (shotPhase[i5] < 1008)) {
					shotY[i5] -= Engine.unit / 64;
					shotPhase[i5]++;
				} else if ((shotPhase[i5] < 1000) && (shotLifetime[i5] >= 0)) {
					shotLifetime[i5]--;
					shotY[i5] -= shotLifetime[i5];
				} else if (shotPhase[i5] < 5) {
					shotPhase[i5]++;
				} else {
					// fly towards the score counter
					int speed = Engine.unit / 9;
					// dist is at least 16 here because closer shots were removed above, so it is
					// never zero. The shot moves unit/9 pixels per tick along the direction.
					int stepX = dx * speed / dist;
					int stepY = dy * speed / dist;
					shotX[i5] = stepX + shotX[i5];
					shotY[i5] = stepY + shotY[i5];
					shotPhase[i5]++;
				}
			}
		}
	}

	/**
	 * The level ends on its own only when the spin limit is reached, no order is live, every slot
	 * is idle, empty or at a door, no shot is flying and no popup is showing. Engine.resultCode
	 * 13796 forces a win and 13794 a loss even earlier.
	 */
	private static void evaluateLevelGoal() {
		boolean levelOver = false;
		if (SpinSlot.spinCount >= SpinSlot.maxSpins) {
			boolean idle = true;
			for (int i = 0; i < 5; i++) {
				if (orders[i].selection >= 0) {
					idle = false;
					break;
				}
			}
			if (idle) {
				for (int i = 0; i < 8; i++) {
					if ((slotState[i] != 11) && (slotState[i] != 0) && (slotState[i] != 9)) {
						idle = false;
						break;
					}
				}
				if (idle) {
					for (int i = 0; i < 8; i++) {
						if (shotActive[i]) {
							idle = false;
							break;
						}
					}
					if (idle && !showPopup) {
						levelOver = true;
					}
				}
			}
		}
		if (!levelOver && Engine.resultCode != 13794 && Engine.resultCode != 13796) {
			return;
		}

		// The win rule per chapter and level uses chefStars, Engine.getPoints, tipCount or the
		// number of different items served.
		boolean won = false;
		switch (chapter) {
		case 0:
			switch (levelIndex) {
			case 0: {
				int kinds = 0;
				for (int i = 0; i < 6; i++) {
					if (itemCounts[i] > 0) {
						kinds++;
					}
				}
				won = (kinds >= 3) && (chefStars >= 2);
				break;
			}
			case 1:
				won = Engine.getPoints() >= 3500;
				break;
			case 2:
				won = chefStars >= 5;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (levelIndex) {
			case 0:
				won = Engine.getPoints() >= 1500;
				break;
			case 1:
				won = chefStars >= 5;
				break;
			case 2:
				won = chefStars >= 5;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (levelIndex) {
			case 0:
				won = chefStars >= 3;
				break;
			case 1:
				won = chefStars >= 5;
				break;
			case 2:
				won = tipCount >= 5;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (levelIndex) {
			case 0:
				won = chefStars >= 2;
				break;
			case 1:
				won = chefStars >= 4;
				break;
			case 2:
				won = Engine.getPoints() >= 7500;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		if (Engine.resultCode == 13796) {
			won = true;
		} else if (Engine.resultCode == 13794) {
			won = false;
		}
		// Computed on every evaluation; the overlay changes only on the first move away from 0, so
		// repeated evaluations do not restart it.
		previousResult = resultState;
		resultState = won ? 1 : 2;
		if ((previousResult == 0) && (resultState != previousResult)) {
			Engine.clearOverlay();
			switch (resultState) {
			case 1:
				Engine.showOverlay(popupIcon, tileMap, 3);
				break;
			case 2:
				Engine.showOverlay(popupIcon, tileMap, 4);
				break;
			default:
				break;
			}
		}
		// When GameScene5.tutorialOn is false, update returns before reaching here once resultState
		// is set, so this block runs once per result.
		if (!GameScene5.tutorialOn) {
			idleTicks = 0;
			GameScene5.clearSlots(6000);
			setupDialog(Engine.getString(won ? winTextIds[chapter][levelIndex] : loseTextIds[chapter][levelIndex]));
			// The count is raised only when the won level is the next uncleared one. Chapter 2
			// with count 1 winning level 1 goes to 2 and raises the streak; reaching 3 unlocks
			// another chapter.
			if (won && (levelStars[chapter] < 3) && (levelStars[chapter] == levelIndex)) {
				levelStars[chapter]++;
				// Flags are in blocks of Engine.stageSlots per chapter. Levels 0 and 1 clear one
				// flag at offset 3 or 4 in their own block. Level 2 clears three flags at the
				// start of the unlocked chapter's block, and none for chapter 1.
				int firstFlag = chapter * Engine.stageSlots;
				if (levelStars[chapter] == 3) {
					// a finished chapter unlocks the next one
					switch (chapter) {
					case 0:
						Engine.chapterCursor = 3;
						levelStars[3] = 0;
						break;
					case 2:
						Engine.chapterCursor = 1;
						levelStars[1] = 0;
						break;
					case 3:
						Engine.chapterCursor = 2;
						levelStars[2] = 0;
						break;
					default:
						break;
					}
					if (chapter != 1) {
						Engine.streak = 0;
						Engine.needsRefresh = true;
					}
				} else {
					Engine.streak++;
				}
				int flagCount = 0;
				switch (levelIndex) {
				case 0:
					firstFlag += 3;
					flagCount = 1;
					break;
				case 1:
					firstFlag += 4;
					flagCount = 1;
					break;
				case 2:
					switch (chapter) {
					case 0:
						firstFlag = Engine.stageSlots * 3;
						flagCount = 3;
						break;
					case 1:
						flagCount = 0;
						break;
					case 2:
						firstFlag = Engine.stageSlots * 1;
						flagCount = 3;
						break;
					case 3:
						firstFlag = Engine.stageSlots * 2;
						flagCount = 3;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				for (int i = firstFlag; i < firstFlag + flagCount; i++) {
					Engine.slotFlags[i] = 0;
				}
				Engine.resetStage();
				Engine.saveProgress();
			}
		}
	}

	/**
	 * Picks at most one idle slot to order next while spins remain, and does nothing while a slot
	 * already waits in state 10. The pick must differ from the last pick and be under its attempt
	 * limit: 1 for special owners, 99 for ordinary ones.
	 */
	private static void pickNextSlot() {
		if (SpinSlot.spinCount < SpinSlot.maxSpins) {
			for (int idx = 0; idx < 8; idx++) {
				if (slotState[idx] == 10) {
					return;
				}
			}
			int specialSlot = 0;
			while (true) {
				if (specialSlot >= slotState.length) {
					specialSlot = -1;
					break;
				}
				if ((slotState[specialSlot] == 0) && ((slotOwner[specialSlot] == 0) || (slotOwner[specialSlot] == 1) || (slotOwner[specialSlot] == 2))) {
					break;
				}
				specialSlot++;
			}
			// a waiting special customer is preferred on the first try
			boolean preferSpecial = specialSlot != -1;
			// Scanning i from 0 and using (i + offset) % 8 begins at a random slot and wraps
			// around all eight.
			int offset = Engine.randomRange(1, 8);
			for (int i = 0; i < 8; i++) {
				if (preferSpecial) {
					// Setting offset to 8 makes the pick index (specialSlot + 8) % 8 equal specialSlot,
					// the first idle special slot. If the random neighbour is owner 1, that neighbour is
					// tried instead.
					if (slotOwner[(specialSlot + offset) % 8] != 1) {
						i = specialSlot;
						offset = 8;
					} else {
						i = specialSlot;
					}
				}
				int limit = slotOwner[(i + offset) % 8] != -1 ? 1 : 99;
				int picked = (i + offset) % 8;
				if ((slotState[picked] == 0) && (lastPickedSlot != picked) && (attemptCount[picked] < limit)) {
					slotState[picked] = 10;
					// The roll comes from the tutorial's pending count, from nextRoll for ordinary
					// customers, or from chooseMove for special ones.
					if (GameScene5.tutorialOn) {
						SpinSlot.applyOutcome(GameScene5.pendingCount);
					} else if ((slotOwner[picked] != 0) && (slotOwner[picked] != 2) && (slotOwner[picked] != 1)) {
						SpinSlot.nextRoll();
					} else {
						SpinSlot.chooseMove();
					}
					randomTag[picked] = Engine.randomRange(0, 4);
					lastPickedSlot = picked;
					if ((slotOwner[lastPickedSlot] == 2) && (!GameScene5.tutorialOn)) {
						SpinSlot.pendingSwitch = true;
					} else {
						SpinSlot.pendingSwitch = false;
					}
					SpinSlot.nextOwner = slotOwner[lastPickedSlot];
					attemptCount[picked]++;
					return;
				}
				// If the preferred special slot fails, the scan restarts from index 0 with a new
				// random offset and no preference.
				if (preferSpecial) {
					offset = Engine.randomRange(1, 8);
					preferSpecial = false;
					i = -1;
				}
			}
			// When no slot qualifies, nothing is picked; a later pickNextSlot call tries again.
			return;
		}
		// With no spins left, the pending move and shape are cleared so no further roll is shown.
		SpinSlot.move = -1;
		SpinSlot.shape = -1;
		SpinSlot.pendingSwitch = false;
	}

	private static void startHelp() {
		helpShowing = true;
		helpTicks = 0;
		helpPhase = 0;
	}

	/**
	 * For the order at activeIndex that is live and not yet selected: counts its item, switches
	 * the world to that item and locks it. It returns 46 so update can return 46 at once;
	 * otherwise it returns -1.
	 */
	private static int selectOrder() {
		for (int i = 0; i < 5; i++) {
			if ((orders[i].slot == SpinSlot.activeIndex) && (!orders[i].selected) && (orders[i].selection >= 0)) {
				itemCounts[orders[i].selection]++;
				GameScene5.setWorld(orderItems[chapter][orders[i].selection]);
				GameScene5.orderMode = 0;
				lockActiveOrder();
				return 46;
			}
		}
		return -1;
	}

	@Override
	public final int update(int i2) {
		// When the settings value passes Engine.checkCheat, key 1024 adds 1000 bonus. Key 512
		// adds a star (capped at 5) and fills the counters that the win checks read.
		if (Engine.checkCheat(Engine.midlet.getPropertyOrDefault("Glu-Br-Cheat", null))) {
			if (Engine.isKeyDown(1024)) {
				Engine.addScore(1000);
			}
			if (Engine.isKeyDown(512)) {
				if (++chefStars >= 5) {
					chefStars = 5;
				}
				System.out.println(new StringBuffer().append("starCountOfChef: ").append(chefStars).toString());
				itemCounts[0] = 1;
				itemCounts[1] = 1;
				itemCounts[2] = 1;
				itemCounts[3] = 1;
				incrementTipCount();
				incrementTipCount();
				incrementTipCount();
				incrementTipCount();
				incrementTipCount();
			}
		}
		if (banner != null) {
			banner.updateFrame(i2);
		}
		// Star-gained popup: steps 0 to 3 chain animations and hold for 30 ticks; step 4 slides
		// up. Star-lost popup: the same pattern over steps 0 to 5. With a screen height of 320 the
		// limit is -192, passed after seven moves of 30, so the popup closes on the eighth tick.
		if (showPopup) {
			if (popupWin) {
				switch (popupStep) {
				case 0:
					if (popupStart.isFinished()) {
						popupStart.setAnimation(4, 0, false);
						popupStep++;
						popupBody.setAnimation(chefStars + 8, 0, false);
					}
					popupStart.updateFrame(i2);
					break;
				case 1:
					if (popupBody.isFinished()) {
						popupMid.setAnimation(7, 0, false);
						popupStep++;
					}
					popupBody.updateFrame(i2);
					break;
				case 2:
					if (popupMid.isFinished()) {
						popupMid.setAnimation(7, 0, false);
						// Adding starBonus shows the star count including the star not yet added
						// to chefStars.
						popupBody.setAnimation(chefStars + 8 + starBonus, 0, false);
						popupEnd.setAnimation(14, 0, false);
						popupStep++;
						popupTicks = 0;
					}
					popupMid.updateFrame(i2);
					break;
				case 3:
					if ((popupBody.isFinished()) && (popupTicks > 30)) {
						popupStep++;
						popupOffset = 0;
					}
					popupEnd.updateFrame(i2);
					popupBody.updateFrame(i2);
					popupTicks++;
					break;
				case 4:
					if (popupOffset < -Engine.screenHeight * 3 / 5) {
						popupEnd.setAnimation(14, 0, false);
						popupBody.setAnimation(14, 0, false);
						popupStep = 0;
						showPopup = false;
						popupOffset = 0;
					}
					popupOffset -= popupSpeed;
					break;
				default:
					break;
				}
			} else {
				switch (popupStep) {
				case 0:
					if (popupStart.isFinished()) {
						popupStart.setAnimation(4, 0, false);
						popupStep++;
						popupBody.setAnimation(chefStars + 8, 0, false);
					}
					popupStart.updateFrame(i2);
					break;
				case 1:
					if (popupBody.isFinished()) {
						// Reached only when chefStars was above 0 when the popup began, which
						// keeps the popupOffsets index in range.
						popupMid.setOffset(popupOffsets[chefStars - 1], 138);
						popupMid.setAnimation(6, 0, false);
						popupStep++;
					}
					popupBody.updateFrame(i2);
					break;
				case 2:
					if (popupMid.isFinished()) {
						popupMid.setAnimation(27, 0, false);
						chefStars--;
						// Progress is set to the threshold of the star below the one just lost, or
						// to 0 at no stars.
						starProgress = chefStars > 0 ? levelThresholds[chefStars - 1] : 0;
						popupBody.setAnimation(chefStars + 8, 0, false);
						popupStep++;
						popupTicks = 0;
					}
					popupMid.updateFrame(i2);
					break;
				case 3:
					if (popupMid.isFinished()) {
						popupStep++;
						popupOffset = 0;
					}
					popupMid.updateFrame(i2);
					break;
				case 4:
					if (popupTicks > 20) {
						popupStep++;
					}
					popupTicks++;
					break;
				case 5:
					if (popupOffset < -Engine.screenHeight * 3 / 5) {
						popupEnd.setAnimation(14, 0, false);
						popupBody.setAnimation(14, 0, false);
						popupStep = 0;
						showPopup = false;
						popupOffset = 0;
					}
					popupOffset -= popupSpeed;
					break;
				default:
					break;
				}
			}
			return 101;
		}
		if (helpShowing) {
			switch (helpPhase) {
			case 0:
				if (helpTicks > 30) {
					helpPhase++;
				}
				helpTicks++;
				break;
			case 1:
				if ((Engine.isKeyDown(16)) || (helpTicks > 60)) {
					helpShowing = false;
				}
				helpTicks++;
				break;
			default:
				break;
			}
			return 101;
		}
		// A won result also advances GameScene5's entities; both results advance the overlay.
		if (resultState == 1) {
			GameScene5.updateEntities(i2);
			Engine.updateOverlay(i2);
		} else if (resultState == 2) {
			Engine.updateOverlay(i2);
		}
		footerSprite.updateFrame(i2);
		Engine.updateDialog(i2);
		// After a result, waits 60 ticks and a closed dialog. A loss without a reward shows the
		// retry message, resets the level and returns 33. A win ends the game with 45, and any
		// result with a reward ends it with 37.
		if ((resultState != 0) && (!GameScene5.tutorialOn)) {
			if ((++idleTicks > 60) && (Engine.dialogClosed)) {
				if (!Engine.rewardAvailable) {
					if (resultState == 2) {
						idleTicks = 0;
						resultState = 0;
						Engine.messageText = Engine.getString(570360135);
						Engine.exitMode = 1;
						Engine.exitTimer = 45;
						Engine.prepareRetry();
						resetLevel();
						return 33;
					}
					Engine.endGame(2, 45);
					return 46;
				}
				Engine.endGame(2, 37);
				return 46;
			}
			return 101;
		}
		if (GameScene5.tutorialOn) {
			hintIcon0.updateFrame(i2);
			hintIcon1.updateFrame(i2);
			hintIcon2.updateFrame(i2);
			hintIcon3.updateFrame(i2);
		}
		// While a dialog is open the phase-2 wait keeps restarting and the phase stays at 2.
		if (!Engine.dialogClosed) {
			lastTickTime = System.currentTimeMillis();
			phase = 2;
			if (GameScene5.mode == 9) {
				chefSprite.updateFrame(i2);
			}
			return 101;
		}
		// Tutorial script: each mode waits for its condition, such as a closed dialog, an order
		// moved to a position, a result or enough spins, then opens the next dialog and moves to
		// the next mode.
		if (GameScene5.tutorialOn) {
			switch (GameScene5.mode) {
			case 0:
				if (Engine.dialogClosed) {
					GameScene5.mode = 12;
					setupDialog(Engine.getString(570360087));
				}
				break;
			case 1:
				if (SpinSlot.activeIndex == 4) {
					GameScene5.mode = 2;
					setupDialog(new StringBuffer().append(Engine.getString(570360297)).append(" ").append(Engine.getString(570360145))
							.toString());
				}
				break;
			case 3:
				GameScene5.mode = 15;
				phase = 3;
				break;
			case 4:
				GameScene5.mode = 5;
				setupDialog(Engine.getString(570360098));
				break;
			case 5:
				GameScene5.mode = 6;
				SpinSlot.activeIndex = 3;
				setupDialog(Engine.getString(570360097));
				break;
			case 6:
				if (resultState != 0) {
					if (chefStars > 0) {
						setupDialog(Engine.getString(570360233));
						GameScene5.mode = 7;
						break;
					}
					setupDialog(Engine.getString(570360232));
					GameScene5.mode = 10;
				}
				break;
			case 7:
				if (Engine.dialogClosed) {
					setupDialog(Engine.getString(570360234));
					SpinSlot.spinCount = 0;
					GameScene5.pendingCount = 0;
					GameScene5.mode = 8;
				}
				break;
			case 8:
				if (SpinSlot.spinCount > 5) {
					setupDialog(Engine.getString(570360235));
					GameScene5.mode = 9;
				}
				break;
			case 9:
				if (Engine.dialogClosed) {
					setupDialog(Engine.getString(570360244));
					GameScene5.mode = 11;
				}
				break;
			case 10:
				if (Engine.dialogClosed) {
					// Feeds exactly the first threshold, so a player with no stars earns one and
					// the star-gained popup runs.
					accumulateStars(levelThresholds[0]);
					GameScene5.mode = 14;
				}
				break;
			case 11:
				if (Engine.dialogClosed) {
					GameScene5.tutorialOn = false;
					if (Engine.rewardAvailable) {
						Engine.endGame(2, 37);
					} else {
						Engine.endGame(2, 45);
					}
					return 46;
				}
				break;
			case 12:
				if (Engine.dialogClosed) {
					GameScene5.mode = 13;
					setupDialog(Engine.getString(570360088));
				}
				break;
			case 13:
				SpinSlot.activeIndex = 2;
				if (orders[0].selection != -1) {
					GameScene5.mode = 1;
					setupDialog(Engine.getString(570360296));
				}
				break;
			case 14:
				if ((customerSprites[0].isFinished()) && (lastCustomerSprite.isFinished())) {
					setupDialog(Engine.getString(570360236));
					GameScene5.mode = 7;
				}
				break;
			default:
				break;
			}
		}
		if (GameScene5.tutorialOn) {
			switch (phase) {
			case 1:
				// Phase 1 continues while fewer than five hops have run and either no slot is
				// locked, or the hop count has not passed the locked position and either spins
				// remain or no hop has happened yet.
				if (SpinSlot.hopCount < 5 && (SpinSlot.lockedSlot == -1
						|| SpinSlot.hopCount <= SpinSlot.lockedSlot && (SpinSlot.spinCount != SpinSlot.maxSpins || SpinSlot.hopCount == 0))) {
					break;
				}
				// serveOrder sets loopEnabled, so a served order leads into the phase-3 countdown;
				// otherwise the lock is released and waiting resumes.
				if (SpinSlot.loopEnabled) {
					cooldown = 31;
					phase = 3;
				} else {
					SpinSlot.lockedSlot = -1;
					phase = 2;
					if (GameScene5.mode == 15) {
						GameScene5.mode = 4;
						setupDialog(Engine.getString(570360093));
					}
				}
				SpinSlot.hopCount = 0;
				lastTickTime = System.currentTimeMillis();
				SpinSlot.move = -1;
				SpinSlot.shape = -1;
				pickNextSlot();
				break;
			case 2: {
				// && binds tighter than ||, so modes 8 and 13 start moving at once, while others
				// wait for the delay: 100 ms for the first spins, or 10 s from spin 5 or in mode
				// 6.
				int delay = SpinSlot.spinCount <= 4 && GameScene5.mode != 6 ? 100 : 10000;
				if (System.currentTimeMillis() - lastTickTime > delay
						&& (!GameScene5.tutorialOn || GameScene5.mode < 1 || GameScene5.mode == 6)
						|| GameScene5.mode == 8 || GameScene5.mode == 13) {
					lastTickTime = System.currentTimeMillis();
					phase = 1;
					// Only the order at position 4 gets an exit target when moving starts.
					for (int i5 = 0; i5 < 5; i5++) {
						if (orders[i5].slot == 4) {
							orders[i5].targetX = SpinSlot.exitX[i5];
							orders[i5].targetY = SpinSlot.exitY[i5];
							break;
						}
					}
					if (SpinSlot.spinCount < SpinSlot.maxSpins) {
						bonusActive = 1;
					}
					break;
				}
				if (Engine.isKeyPressed(256) && (GameScene5.mode == 1 || GameScene5.mode == 6)) {
					cycleSelection(true);
					break;
				}
				if (Engine.isKeyPressed(128) && (GameScene5.mode == 1 || GameScene5.mode == 6)) {
					cycleSelection(false);
					break;
				}
				// The select keys switch mode 2 to mode 3 before selecting, and select directly in
				// mode 6. Any other key state or mode keeps the selection inside the live range.
				if (!Engine.isKeyPressed(16) && !Engine.isKeyPressed(32768) && !Engine.isKeyPressed(16777216) || GameScene5.mode != 2) {
					if (!Engine.isKeyPressed(16) && !Engine.isKeyPressed(32768) && !Engine.isKeyPressed(16777216) || GameScene5.mode != 6) {
						clampSelection();
						break;
					}
					if (selectOrder() == 46) {
						return 46;
					}
					break;
				}
				GameScene5.mode = 3;
				if (selectOrder() == 46) {
					return 46;
				}
				break;
			}
			case 3:
				if (cooldown++ == 30) {
					serveOrder(orders[findSelectedIndex()]);
				}
				clampSelection();
				break;
			default:
				break;
			}
		} else {
			switch (phase) {
			case 1:
				if (SpinSlot.hopCount < 5 && (SpinSlot.lockedSlot == -1
						|| SpinSlot.hopCount <= SpinSlot.lockedSlot && (SpinSlot.spinCount != SpinSlot.maxSpins || SpinSlot.hopCount == 0))) {
					break;
				}
				if (SpinSlot.loopEnabled) {
					phase = 4;
				} else {
					SpinSlot.lockedSlot = -1;
					phase = 2;
				}
				SpinSlot.hopCount = 0;
				lastTickTime = System.currentTimeMillis();
				SpinSlot.move = -1;
				SpinSlot.shape = -1;
				pickNextSlot();
				break;
			case 2: {
				// The first spin starts after one second, later ones after timeLimit; difficulty 1
				// gives 8 seconds.
				int delay = SpinSlot.spinCount > 0 ? timeLimit : 1000;
				if (System.currentTimeMillis() - lastTickTime > delay) {
					lastTickTime = System.currentTimeMillis();
					phase = 1;
					for (int i5 = 0; i5 < 5; i5++) {
						if (orders[i5].slot == 4) {
							orders[i5].targetX = SpinSlot.exitX[i5];
							orders[i5].targetY = SpinSlot.exitY[i5];
							break;
						}
					}
					if (SpinSlot.spinCount < SpinSlot.maxSpins) {
						bonusActive = 1;
					}
					break;
				}
				if (Engine.isKeyPressed(256)) {
					cycleSelection(true);
					break;
				}
				if (Engine.isKeyPressed(128)) {
					cycleSelection(false);
					break;
				}
				// Keys 16 and 32768 select the active order, and a successful selection leaves the
				// screen with 46.
				if (!Engine.isKeyPressed(16) && !Engine.isKeyPressed(32768)) {
					clampSelection();
					break;
				}
				if (selectOrder() == 46) {
					return 46;
				}
				break;
			}
			case 3:
				if (cooldown++ == 30) {
					serveOrder(orders[findSelectedIndex()]);
				}
				clampSelection();
				break;
			default:
				break;
			}
		}
		// The goal is checked before orders and slots advance, so this tick's result is judged on
		// the previous tick's state.
		evaluateLevelGoal();
		updateOrders();
		updateSlots(i2);
		switch (bonusActive) {
		case 1:
			if (++bonusTicks > 5) {
				bonusActive = 0;
			}
			break;
		default:
			break;
		}
		scoreSprite.updateFrame(i2);
		cursorSprite.updateFrame(i2);
		chefSprite.updateFrame(i2);
		pointerSprite.updateFrame(i2);
		updateShots();
		if (chapter == 0) {
			if (stoveSprite.isFinished()) {
				stoveSprite.setAnimation(9, 0, true);
			}
			stoveSprite.updateFrame(i2);
		}
		if (chapter == 3) {
			coinSprite.updateFrame(i2);
		}
		if (chapter == 0) {
			ovenSprite.updateFrame(i2);
			ovenDoorSprite.updateFrame(i2);
		}
		if (chapter == 1) {
			cookerSprite.updateFrame(i2);
			cookerLidSprite.updateFrame(i2);
		}
		hitboxSprite.updateFrame(i2);
		progressSprite.updateFrame(i2);
		// Once both star animations finish, the star sprites go back to their start frames and the
		// queued stars are added to chefStars.
		if (starBonus > 0) {
			if ((customerSprites[0].isFinished()) && (lastCustomerSprite.isFinished())) {
				for (int i4 = 0; i4 < 5; i4++) {
					customerSprites[i4].setAnimation(14, 0, false);
				}
				lastCustomerSprite.setAnimation(13, 0, false);
				chefStars += starBonus;
				starBonus = 0;
			} else {
				for (int i4 = 0; i4 < 5; i4++) {
					customerSprites[i4].updateFrame(i2);
				}
				lastCustomerSprite.updateFrame(i2);
			}
		}
		sparkEffect.tick(i2);
		tileMap.tick(i2);
		return 101;
	}

	@Override
	public final void dispose() {
		releaseSprites();
	}

	@Override
	public final void keyPressed(int keys) {
		Engine.handleKey(keys);
	}

	/**
	 * Paints the background and chapter props, the customers in seat order, the flying scores,
	 * tutorial hints, orders, footer, name, stars, score and clock. The popup, help and result
	 * overlays go on top.
	 */
	@Override
	public final void draw(Graphics graphics) {
		backgroundSprite.setOffset(0, 0);
		backgroundSprite.setAnimation(backgroundFrames[chapter], 0, true);
		backgroundSprite.paint(graphics);
		if (chapter == 1) {
			cookerSprite.setOffset(0, 0);
			cookerSprite.paint(graphics);
			cookerLidSprite.setOffset(0, 0);
			cookerLidSprite.paint(graphics);
		}
		if (chapter == 3) {
			coinSprite.setOffset(0, 0);
			coinSprite.paint(graphics);
		}
		starSprite.setPlane(40, 0);
		starSprite.setOffset(0, 0);
		starSprite.setAnimation(Engine.avatar + 20, 0, true);
		starSprite.paint(graphics);
		scoreSprite.setOffset(0, 0);
		scoreSprite.paint(graphics);
		if (chapter == 0) {
			ovenSprite.setOffset(0, 0);
			ovenSprite.paint(graphics);
			ovenDoorSprite.setOffset(0, 0);
			ovenDoorSprite.paint(graphics);
		}
		if (chapter == 1) {
			backgroundSprite.setOffset(0, 0);
			backgroundSprite.setAnimation(11, 0, true);
			backgroundSprite.paint(graphics);
		}
		for (int i1 = 0; i1 < 8; i1++) {
			drawOrder[i1] = -1;
		}
		// sort customers back to front by their seat
		for (int slot = 0; slot < 8; slot++) {
			if (slotState[slot] != 11) {
				for (int seat = 0; seat < slotCount[chapter]; seat++) {
					if (entityX[slot] == seatX[seat] && entityY[slot] == seatY[seat]) {
						drawOrder[slotCount[chapter] - seat - 1] = slot;
					}
				}
				for (int door = 0; door < 2; door++) {
					if (entityX[slot] == doorXs[chapter][door] && entityY[slot] == doorYs[chapter][door]) {
						drawOrder[slotCount[chapter] + door] = slot;
					}
				}
			}
		}
		for (int i1 = 0; i1 < 8; i1++) {
			int slot = drawOrder[i1];
			if (slot != -1) {
				// States 0 and 1 break to the seated pose after the switch; state 1 first paints
				// its flying plate at its fixed-point position.
				switch (slotState[slot]) {
				case 0:
					break;
				case 1:
					partSprite.setPlane(altImageIds[chapter], imageOffsetsX[chapter]);
					partSprite.setOffset(posXFixed[slot] >> 8, posYFixed[slot] >> 8);
					partSprite.setAnimation(plateFrameBase[chapter] + slotOffset[slot], 0, true);
					partSprite.paint(graphics);
					break;
				case 2:
					partSprite.setPlane(altImageIds[chapter], imageOffsetsX[chapter]);
					partSprite.setOffset(entityX[slot] + 15, entityY[slot] - 7);
					partSprite.setAnimation(plateFrameBase[chapter] + slotOffset[slot], 0, true);
					partSprite.paint(graphics);
					if (slotOwner[slot] == -1) {
						bodySprites[slot].setOffset(entityX[slot], entityY[slot]);
						bodySprites[slot].paint(graphics);
						headSprites[slot].setOffset(entityX[slot], entityY[slot]);
						headSprites[slot].paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						continue;
					}
					actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
					actionSprites[slot].paint(graphics);
					continue;
				case 3:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setAnimation(bodyFrame[slot] + 4, 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot] + 2, 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
						bubbleSprite.setOffset(entityX[slot], entityY[slot]);
						bubbleSprite.paint(graphics);
					} else {
						actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
						actionSprites[slot].paint(graphics);
					}
					sparkEffect.paint(graphics);
					partSprite.setPlane(39, 0);
					// slotWaitTime / 3 % 3 cycles 0, 1, 2 as the wait counts down, bobbing the
					// icon by up to two pixels; a wait of 30 gives 1 and 29 gives 0.
					partSprite.setOffset(entityX[slot], entityY[slot] - slotWaitTime[slot] / 3 % 3);
					partSprite.setAnimation(8, 0, true);
					partSprite.paint(graphics);
					continue;
				case 4:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setAnimation(bodyFrame[slot] + 1, 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot] + 2, 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
					} else {
						actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
						actionSprites[slot].paint(graphics);
					}
					partSprite.setPlane(39, 0);
					partSprite.setOffset(entityX[slot], entityY[slot] - slotWaitTime[slot] / 3 % 3);
					partSprite.setAnimation(8, 0, true);
					partSprite.paint(graphics);
					continue;
				case 5:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setAnimation(bodyFrame[slot] + 1, 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
					} else {
						actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
						actionSprites[slot].paint(graphics);
					}
					partSprite.setPlane(39, 0);
					partSprite.setAnimation(9, 0, true);
					partSprite.setOffset(entityX[slot] - slotWaitTime[slot] / 3 % 3, entityY[slot]);
					partSprite.paint(graphics);
					continue;
				case 6:
					if (slotOwner[slot] == -1) {
						plateSprites[slot].setOffset(entityX[slot], entityY[slot]);
						plateSprites[slot].paint(graphics);
						partSprite.setPlane(39, 0);
						poseSprite.setOffset(entityX[slot], entityY[slot]);
						poseSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						continue;
					}
					actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
					actionSprites[slot].paint(graphics);
					continue;
				case 9:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.setAnimation(bodyFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
						continue;
					}
					actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
					actionSprites[slot].paint(graphics);
					continue;
				case 10:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setAnimation(bodyFrame[slot] + 1, 0, true);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
						continue;
					}
					actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
					actionSprites[slot].paint(graphics);
					continue;
				case 12:
					if (slotWaitTime[slot] > 0) {
						partSprite.setPlane(40, 0);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.setAnimation(12, 0, true);
						partSprite.paint(graphics);
						leaveSprite.setOffset(entityX[slot], entityY[slot]);
						leaveSprite.paint(graphics);
					}
					continue;
				case 13:
					if (slotOwner[slot] == -1) {
						partSprite.setPlane(39, 0);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.setAnimation(bodyFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setAnimation(headFrame[slot], 0, true);
						partSprite.paint(graphics);
						partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
						partSprite.setOffset(entityX[slot], entityY[slot]);
						partSprite.setAnimation(faceFrame[slot], 0, true);
						partSprite.paint(graphics);
					} else {
						actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
						actionSprites[slot].paint(graphics);
					}
					// The marker is painted at the target seat and again above the walking
					// customer.
					targetSprite.setOffset(seatX[targetSeat[slot]], seatY[targetSeat[slot]]);
					targetSprite.paint(graphics);
					targetSprite.setOffset(entityX[slot] - 17, entityY[slot] - 27);
					targetSprite.paint(graphics);
					continue;
				default:
					continue;
				}
				if (slotOwner[slot] == -1) {
					partSprite.setPlane(39, 0);
					partSprite.setAnimation(bodyFrame[slot] + 1, 0, true);
					partSprite.setOffset(entityX[slot], entityY[slot]);
					partSprite.paint(graphics);
					partSprite.setAnimation(headFrame[slot], 0, true);
					partSprite.paint(graphics);
					partSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
					partSprite.setAnimation(faceFrame[slot], 0, true);
					partSprite.paint(graphics);
				} else {
					// A special customer in state 0 or 1 has its idle animation set again on every
					// frame.
					actionSprites[slot].setAnimation(idleFrames[slotOwner[slot]], 0, false);
					actionSprites[slot].setOffset(entityX[slot], entityY[slot]);
					actionSprites[slot].paint(graphics);
				}
			}
		}
		for (int i1 = 0; i1 < 8; i1++) {
			if (shotActive[i1]) {
				// Each flying shot shows its power as three digits with a sign.
				drawNumber(graphics, shotPower[i1], 3, shotX[i1], shotY[i1], 10, 17, true);
			}
		}
		if (GameScene5.tutorialOn) {
			switch (GameScene5.mode) {
			// This mode change in draw duplicates tutorial mode 13's check in update and opens the
			// same dialog.
			case 0:
				if (orders[0].selection != -1) {
					GameScene5.mode = 1;
					setupDialog(Engine.getString(570360296));
				}
				break;
			case 1:
				hintIcon0.setOffset(180, 195);
				hintIcon0.paint(graphics);
				break;
			case 2:
				hintIcon3.setOffset(140, 121);
				hintIcon3.paint(graphics);
				hintIcon2.setOffset(172, 121);
				hintIcon2.paint(graphics);
				break;
			case 3:
				hintIcon2.setOffset(173, 130);
				hintIcon2.paint(graphics);
				break;
			case 4:
				hintIcon2.setOffset(173, 169);
				hintIcon2.paint(graphics);
				hintIcon2.setOffset(173, 206);
				hintIcon2.paint(graphics);
				break;
			case 5:
			case 7:
				for (int i1 = 4; i1 >= 0; i1--) {
					orders[i1].draw(graphics);
				}
				hintIcon2.setOffset(145, 50);
				hintIcon2.paint(graphics);
				backgroundSprite.setOffset(0, 0);
				backgroundSprite.setAnimation(13, 0, true);
				backgroundSprite.paint(graphics);
				starSprite.setPlane(40, 0);
				for (int i1 = chefStars - 1; i1 >= 0; i1--) {
					starSprite.setOffset(queueX[i1], queueY[i1]);
					starSprite.setAnimation(15, 0, true);
					starSprite.paint(graphics);
				}
				break;
			case 9:
				for (int i1 = 4; i1 >= 0; i1--) {
					orders[i1].draw(graphics);
				}
				hintIcon2.setOffset(195, 108);
				hintIcon2.paint(graphics);
				break;
			case 12:
				hintIcon2.setOffset(190, 66);
				hintIcon2.paint(graphics);
				break;
			default:
				break;
			}
		}
		// In tutorial modes 5 and 9 the orders were already painted under the hint, so they are
		// not painted again here.
		if ((!GameScene5.tutorialOn || GameScene5.mode != 5) && (!GameScene5.tutorialOn || GameScene5.mode != 9)) {
			for (int i1 = 4; i1 >= 0; i1--) {
				orders[i1].draw(graphics);
			}
		}
		Engine.paintOverlay(graphics);
		footerSprite.setOffset(30, 305);
		footerSprite.paint(graphics);
		overlaySprite.setPlane(10, 0);
		overlaySprite.setAnimation(1, 0, false);
		overlaySprite.setOffset(0, 0);
		overlaySprite.paint(graphics);
		// Name characters sit 12 pixels apart starting at x 6; '\0' entries are skipped but still
		// take their place.
		for (int i1 = 0; i1 < Engine.playerName.length; i1++) {
			if (Engine.playerName[i1] != '\0') {
				graphics.drawChar(Engine.playerName[i1], i1 * 12 + 6, 306, 17);
			}
		}
		GameScene5.iconSprite.setPlane(11, 0);
		GameScene5.iconSprite.setAnimation(2, 0, true);
		GameScene5.iconSprite.setOffset(0, 0);
		GameScene5.iconSprite.paint(graphics);
		// While stars are queued, each owned star shows its animated sprite and the next star
		// position shows lastCustomerSprite, unless the popup covers it; otherwise plain frame-15
		// stars are drawn.
		if (starBonus > 0) {
			for (int i1 = chefStars - 1; i1 >= 0; i1--) {
				customerSprites[i1].setOffset(queueX[i1], queueY[i1]);
				customerSprites[i1].paint(graphics);
			}
			if (!showPopup) {
				lastCustomerSprite.setOffset(queueX[chefStars], queueY[chefStars]);
				lastCustomerSprite.paint(graphics);
			}
		} else {
			starSprite.setPlane(40, 0);
			for (int i1 = chefStars - 1; i1 >= 0; i1--) {
				starSprite.setOffset(queueX[i1], queueY[i1]);
				starSprite.setAnimation(15, 0, true);
				starSprite.paint(graphics);
			}
		}
		if (chapter == 0) {
			stoveSprite.setOffset(0, 0);
			stoveSprite.paint(graphics);
		}
		// Points are drawn as seven digits ending at x 205, with no sign.
		drawNumber(graphics, Engine.getPoints(), 7, 205, 11, 14, 17, false);
		// wall clock showing the real time
		Calendar instance = Calendar.getInstance();
		// Degrees with 90 subtracted so that 0 points up. The hands are 9 and 11 pixels long
		// around (60,18); minute 15 gives angle 0 and a tip at (69,18). Calendar.HOUR runs 0 to
		// 11.
		int minuteAngle = instance.get(Calendar.MINUTE) * 6 - 90;
		int hourAngle = instance.get(Calendar.HOUR) * 30 - 90;
		int minuteX = (Engine.cos(minuteAngle) * 18 / 2 >> 10) + 60;
		int minuteY = (Engine.sin(minuteAngle) * 18 / 2 >> 10) + 18;
		int hourX = (Engine.cos(hourAngle) * 23 / 2 >> 10) + 60;
		int hourY = (Engine.sin(hourAngle) * 23 / 2 >> 10) + 18;
		graphics.setColor(0);
		graphics.drawLine(60, 18, hourX, hourY);
		graphics.drawLine(60, 19, hourX, hourY + 1);
		graphics.drawLine(60, 18, minuteX, minuteY);
		GameScene5.iconSprite.setPlane(11, 0);
		GameScene5.iconSprite.setAnimation(3, 0, true);
		GameScene5.iconSprite.setOffset(0, 0);
		GameScene5.iconSprite.paint(graphics);
		// The banner is skipped for three Engine.platform values.
		if (Engine.platform != 32 && Engine.platform != 33 && Engine.platform != 28) {
			banner.paint(graphics);
		}
		if (showPopup) {
			if (popupWin) {
				switch (popupStep) {
				case 0:
					popupStart.setOffset(0, 0);
					popupStart.paint(graphics);
					break;
				case 1:
					popupBody.setOffset(0, 0);
					popupBody.paint(graphics);
					break;
				case 2:
					popupBody.setOffset(0, 0);
					popupBody.paint(graphics);
					popupMid.setOffset(0, 0);
					popupMid.paint(graphics);
					break;
				case 3:
					popupBody.setOffset(0, 0);
					popupBody.paint(graphics);
					if (!popupEnd.isFinished()) {
						popupEnd.setOffset(0, 0);
						popupEnd.paint(graphics);
					}
					break;
				case 4:
					popupBody.setOffset(0, popupOffset + 0);
					popupBody.paint(graphics);
					break;
				default:
					break;
				}
			} else {
				switch (popupStep) {
				case 0:
					popupStart.setOffset(0, 0);
					popupStart.paint(graphics);
					break;
				case 1:
					popupBody.setOffset(0, 0);
					popupBody.paint(graphics);
					break;
				case 2:
				case 3:
					popupBody.setOffset(0, 0);
					popupBody.paint(graphics);
					popupMid.paint(graphics);
					break;
				case 4:
				case 5:
					popupBody.setOffset(0, popupOffset + 0);
					popupBody.paint(graphics);
					break;
				default:
					break;
				}
			}
		}
		if (helpShowing) {
			switch (helpPhase) {
			case 0:
			case 1: {
				overlaySprite.setPlane(6, 0);
				overlaySprite.setAnimation(1, 0, false);
				overlaySprite.setOffset(0, 0);
				overlaySprite.paint(graphics);
				overlaySprite.computeBounds();
				// computeBounds fills the shared static SpriteLayer.bounds, so the values are read
				// straight after each call, before another sprite overwrites them.
				int centerX = SpriteLayer.bounds[0] + (SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1) / 2;
				int top = SpriteLayer.bounds[1];
				int centerY = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1) / 2 + top;
				if (specialId != -1) {
					overlaySprite.setPlane(specialId, 0);
					overlaySprite.setAnimation(0, 0, true);
					overlaySprite.computeBounds();
					int pictureCenterX = SpriteLayer.bounds[0] + (SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1) / 2;
					int pictureCenterY = SpriteLayer.bounds[1] + (SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1) / 2;
					// Offsets the special picture so its center meets the center of the help
					// frame; the caption goes 38 pixels below that center.
					overlaySprite.setOffset(centerX - pictureCenterX, centerY - pictureCenterY);
					overlaySprite.paint(graphics);
				}
				TextRenderer.Medium.drawStringAligned(graphics, Engine.getString(570360187), centerX, centerY + 38, 17);
				break;
			}
			default:
				break;
			}
		}
		// The result overlay is painted a second time here so it lies above the popup and help
		// layers.
		if (resultState != 0 && !GameScene5.tutorialOn) {
			Engine.paintOverlay(graphics);
		}
		if (resultState == 1) {
			GameScene5.paintSparks(graphics);
		}
	}

	@Override
	public final boolean setUp() {
		hintIcon0 = new SpriteLayer();
		hintIcon0.setPlane(68, 0);
		hintIcon0.setAnimation(0, 0, true);
		hintIcon1 = new SpriteLayer();
		hintIcon1.setPlane(68, 0);
		hintIcon1.setAnimation(1, 0, true);
		hintIcon2 = new SpriteLayer();
		hintIcon2.setPlane(68, 0);
		hintIcon2.setAnimation(2, 0, true);
		hintIcon3 = new SpriteLayer();
		hintIcon3.setPlane(68, 0);
		hintIcon3.setAnimation(3, 0, true);
		if (chapter == 0) {
			ovenSprite = new SpriteLayer();
			ovenSprite.setPlane(37, 0);
			ovenSprite.setAnimation(12, 0, true);
			ovenDoorSprite = new SpriteLayer();
			ovenDoorSprite.setPlane(37, 0);
			ovenDoorSprite.setAnimation(11, 0, true);
		}
		if (chapter == 3) {
			coinSprite = new SpriteLayer();
			coinSprite.setPlane(36, 0);
			coinSprite.setAnimation(1, 0, true);
		}
		GameScene5.iconSprite = new SpriteLayer();
		GameScene5.leftSprite = new SpriteLayer();
		GameScene5.leftSprite.setPlane(10, 0);
		GameScene5.leftSprite.setAnimation(5, 0, false);
		GameScene5.rightSprite = new SpriteLayer();
		GameScene5.rightSprite.setPlane(10, 0);
		if (Engine.useAlt) {
			GameScene5.rightSprite.setAnimation(9, 0, false);
		} else {
			GameScene5.rightSprite.setAnimation(4, 0, false);
		}
		footerSprite = new SpriteLayer();
		footerSprite.setPlane(Engine.footerIds[Engine.avatar], 0);
		footerSprite.setAnimation(0, 0, true);
		scoreSprite = new SpriteLayer();
		scoreSprite.setPlane(40, 0);
		scoreSprite.setAnimation(19, 0, true);
		billSprite = new SpriteLayer();
		billSprite.setPlane(40, 0);
		billSprite.setAnimation(18, 0, false);
		popupStart = new SpriteLayer();
		popupStart.setPlane(11, 0);
		popupStart.setAnimation(4, 0, false);
		popupMid = new SpriteLayer();
		popupMid.setPlane(11, 0);
		popupMid.setAnimation(7, 0, false);
		popupEnd = new SpriteLayer();
		popupEnd.setPlane(11, 0);
		popupEnd.setAnimation(14, 0, false);
		popupBody = new SpriteLayer();
		popupBody.setPlane(11, 0);
		popupIcon = new SpriteLayer();
		popupIcon.setPlane(10, 0);
		leaveSprite = new SpriteLayer();
		leaveSprite.setPlane(40, 0);
		leaveSprite.setAnimation(11, 0, true);
		targetSprite = new SpriteLayer();
		targetSprite.setPlane(40, 0);
		targetSprite.setAnimation(10, 0, true);
		if (chapter == 0) {
			stoveSprite = new SpriteLayer();
			stoveSprite.setPlane(37, 0);
			stoveSprite.setAnimation(9, 0, true);
		}
		if (chapter == 1) {
			cookerSprite = new SpriteLayer();
			cookerSprite.setPlane(38, 0);
			cookerSprite.setAnimation(9, 0, true);
			cookerLidSprite = new SpriteLayer();
			cookerLidSprite.setPlane(38, 0);
			cookerLidSprite.setAnimation(10, 0, true);
		}
		customerSprites = new SpriteLayer[5];
		for (int i1 = 0; i1 < 5; i1++) {
			SpriteLayer star = new SpriteLayer();
			star.setPlane(40, 0);
			star.setOffset(0, 0);
			star.setAnimation(14, 0, false);
			customerSprites[i1] = star;
		}
		lastCustomerSprite = new SpriteLayer();
		lastCustomerSprite.setPlane(40, 0);
		lastCustomerSprite.setAnimation(13, 0, false);
		poseSprite = new SpriteLayer();
		poseSprite.setPlane(39, 0);
		poseSprite.setAnimation(6, 0, false);
		bubbleSprite = new SpriteLayer();
		bubbleSprite.setPlane(39, 0);
		bubbleSprite.setAnimation(10, 0, true);
		wallSprite = new SpriteLayer();
		wallSprite.setPlane(40, 0);
		wallSprite.setAnimation(10, 0, true);
		textSprite = new SpriteLayer();
		textSprite.setPlane(40, 0);
		textSprite.setAnimation(11, 0, true);
		banner = new SpriteLayer();
		banner.setPlane(10, 0);
		if (Engine.useAlt) {
			banner.setAnimation(8, 0, true);
		} else {
			banner.setAnimation(2, 0, true);
		}
		overlaySprite = new SpriteLayer();
		backgroundSprite = new SpriteLayer();
		backgroundSprite.setPlane(imageIds[chapter], imageOffsetsY[chapter]);
		cursorSprite = new SpriteLayer();
		cursorSprite.setPlane(40, 0);
		cursorSprite.setOffset(0, 0);
		cursorSprite.setAnimation(3, 0, true);
		SpinSlot.setOverlay(cursorSprite);
		buttonSprites = new SpriteLayer[4];
		for (int i1 = 0; i1 < 4; i1++) {
			SpriteLayer button = new SpriteLayer();
			buttonSprites[i1] = button;
			button.setPlane(40, 0);
			button.setOffset(0, 0);
			button.setAnimation(i1 + 4, 0, true);
		}
		SpinSlot.setOrbitSprites(buttonSprites);
		chefSprite = new SpriteLayer();
		chefSprite.setPlane(40, 0);
		chefSprite.setOffset(0, 0);
		chefSprite.setAnimation(1, 0, true);
		SpinSlot.setMarker(chefSprite);
		pointerSprite = new SpriteLayer();
		pointerSprite.setPlane(40, 0);
		pointerSprite.setAnimation(18, 0, false);
		SpinSlot.setBonus(pointerSprite);
		starSprite = new SpriteLayer();
		starSprite.setPlane(40, 0);
		hitboxSprite = new SpriteLayer();
		hitboxSprite.setPlane(40, 0);
		hitboxSprite.setAnimation(2, 0, true);
		// hitboxSprite's bounds are computed first but then overwritten by progressSprite's, which
		// are the ones copied into the star box below.
		hitboxSprite.computeBounds();
		progressSprite = new SpriteLayer();
		progressSprite.setPlane(40, 0);
		progressSprite.setAnimation(41, 0, true);
		progressSprite.computeBounds();
		starBoxX = SpriteLayer.bounds[0];
		starBoxY = SpriteLayer.bounds[1];
		starBoxWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
		starBoxHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
		SpinSlot.setMainSprites(starSprite, hitboxSprite);
		partSprite = new SpriteLayer();
		partSprite.setPlane(39, 0);
		headSprites = new SpriteLayer[8];
		for (int i1 = 0; i1 < 8; i1++) {
			headSprites[i1] = new SpriteLayer();
			headSprites[i1].setPlane(39, 0);
			headSprites[i1].setAnimation(headFrame[i1] + 1, 0, false);
		}
		actionSprites = new SpriteLayer[8];
		for (int i1 = 0; i1 < 8; i1++) {
			actionSprites[i1] = new SpriteLayer();
			actionSprites[i1].setPlane(40, 0);
			// Action animations are chosen from each slot's current state, so a re-entered level
			// shows the right pose for every special customer.
			if (slotOwner[i1] != -1) {
				switch (slotState[i1]) {
				case 0:
				case 10:
					actionSprites[i1].setAnimation(idleFrames[slotOwner[i1]], 0, false);
					break;
				case 2:
					actionSprites[i1].setAnimation(doneFrames[slotOwner[i1]], 0, false);
					break;
				case 3:
				case 4:
					actionSprites[i1].setAnimation(cookFrames[slotOwner[i1]], 0, false);
					break;
				case 5:
				case 6:
					actionSprites[i1].setAnimation(waitFrames[slotOwner[i1]], 0, false);
					break;
				case 9:
				case 13:
					actionSprites[i1].setAnimation(dangerFrames[slotOwner[i1]], 0, false);
					break;
				default:
					break;
				}
			}
		}
		bodySprites = new SpriteLayer[8];
		for (int i1 = 0; i1 < 8; i1++) {
			bodySprites[i1] = new SpriteLayer();
			bodySprites[i1].setPlane(39, 0);
			bodySprites[i1].setAnimation(bodyFrame[i1] + 2, 0, false);
		}
		plateSprites = new SpriteLayer[8];
		for (int i1 = 0; i1 < 8; i1++) {
			plateSprites[i1] = new SpriteLayer();
			plateSprites[i1].setPlane(39, 0);
			plateSprites[i1].setAnimation(bodyFrame[i1] + 3, 0, false);
		}
		sparkEffect = new SpritePool(39, 0, 11, 3, 8);
		// The same pool is kept in tileMap and given to SpinSlot; resetLevel hands it to SpinSlot
		// again.
		SpinSlot.setSpriteSet(tileMap = new SpritePool(40, 0, 39, 4, 5));
		GameScene5.createSprites();
		// resetLevel uses the head, body and plate sprites and tileMap, so it must run after
		// they are created. It runs only on first entry.
		if (!started) {
			resetLevel();
		}
		// A tutorial left in mode 3 reopens its dialog on re-entry.
		if (GameScene5.tutorialOn && GameScene5.mode == 3) {
			setupDialog(Engine.getString(570360144));
		}
		if (Engine.soundEnabled) {
			Engine.playSound(musicIds[chapter], true);
		}
		return false;
	}
}
