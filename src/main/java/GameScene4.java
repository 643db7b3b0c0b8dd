/*
 * Runs a five-step timing minigame on top of GameScene5's stage flow: setUp measures sprite bounds
 * and picks speeds from GameScene5.getDelay(), update advances one tick, and draw paints the
 * result. Three state machines share the fields: cursorState moves the shadow cursor along Engine
 * paths, bodyState moves the body sprite, and stepIndex with stepPhase sets up and runs the
 * current step. Steps 0–2 are shrinking-ring patterns, step 3 is a timed press and step 4 is an
 * orbit, throw and catch. Positions, velocities and progress are fixed point with 1024 units per
 * pixel. Successes fill the progress meter, misses and unfilled meter lower score(), and a full
 * meter or a fall ends the scene through outcome.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene4 extends GameScene5
{
  // ------------------------------------------------------------------
  // Fields
  // ------------------------------------------------------------------

  private static int[] pathPoint = new int[2];
  private int boundRight;
  private int boundTop;
  /**
   * Top bound of body animation 1, set in setUp; it is the vertical offset for the effect spawned
   * by a late press in step 3.
   */
  private int hitOffsetY;
  private int boundBottom;
  /**
   * Handle returned by bar.addRect; the bar is activated and resized in applyMeterGain and hidden
   * once idleTicks runs out.
   */
  private int barHandle;
  /**
   * 0 means the current step is set up on the next update, then it becomes 1 and the step runs
   * each update.
   */
  private int stepPhase;
  private int stepIndex;
  /**
   * 0 for ring steps, 1 for the timed press, 2 for the throw; it picks the phase-1 logic, what
   * draw shows and which meter gain applies.
   */
  private int spawnMode;
  private int speedLevel;
  /**
   * Sequence slot the cursor deals with next; it runs past sequenceLength by one before case 2
   * ends the step.
   */
  private int pendingIndex;
  private int sequenceLength;
  /**
   * Next sequence slot spawnSlot will turn into a ring.
   */
  private int nextSlot;
  /**
   * Delays ring spawns in step 2 and, in step 4, is the catch window counted down by tickWait.
   */
  private int waitTimer;
  /**
   * Height of effect animation 6. A ring expires once its radius drops below this minus twice
   * speedLevel.
   */
  private int hitWindow;
  private int lane0X, lane0Y; // Up
  private int lane2X, lane2Y; // Left
  private int lane3X, lane3Y; // Right
  private int lane4X, lane4Y; // Down
  private int centerLaneX, centerLaneY; // Centre
  /**
   * Ring steps 0 and 1 spawn the next ring when a decrement lands exactly on -1: 10 after a press
   * gives a spawn 11 updates later, while -1000 from spawnSlot never gets there in practice.
   */
  private int cooldown;
  /**
   * Counts down in step 3 (from startCountdown) and in step 4 (from delayTicks); step 3 keeps
   * counting below zero, which grades later presses against lateLimit and dropLimit.
   */
  private int countdown;
  private SpriteLayer backSprite;
  private int startCountdown;
  private int rotIndex;
  private int baseX;
  private int baseY;
  private int delayTicks;
  private int resetTicks;
  private int trackWidth;
  private int trackHeight;
  /**
   * Meter fill in 1024ths of a pixel, capped at trackWidth << 10.
   */
  private int progress;
  private int scrollSlow;
  private int scrollMid;
  private int scrollFast;
  private int idleTicks;
  private int missCount;
  /**
   * 0 while playing, 1 once the meter is full and the step ends, 2 once the body falls out of the
   * play area; any non-zero value ends the scene.
   */
  private int outcome;
  /**
   * cursorX and cursorY are the shadow cursor position in 1024ths of a pixel.
   */
  private int cursorX;
  private int cursorY;
  private SpriteLayer effectSprite;
  private SpriteLayer bodySprite;
  private SpriteLayer shadowSprite;
  private SpriteLayer meterSprite;
  /**
   * True from the start of step 3 until the countdown reaches lateLimit while the cursor is in
   * state 7; draw shows the press prompt only while it is set.
   */
  private boolean pending;
  private boolean waiting;
  /**
   * Set at the start of step 4 and cleared when the thrown body first drops past its landing
   * height; while set, tickWait does not count down and the catch is refused.
   */
  private boolean holding;
  private boolean done;
  private int bodyX;
  private int bodyY;
  /**
   * velocityY, gravity and maxVelocity are in 1024ths of a pixel per update.
   */
  private int velocityY;
  private int gravity;
  private int maxVelocity;
  private int landingY;
  /**
   * Updates the thrown body hangs still at the top of its arc before falling.
   */
  private int hangTicks;
  /**
   * Frames of white flash left; draw decrements it each frame.
   */
  private int flashTicks;
  /**
   * 0 follows the cursor during slide-in, 1 plays the intro, 2 follows the cursor, 3 flies after
   * the throw, 4 holds still, 5 follows the cursor after the catch, 6 falls after a too-late
   * press.
   */
  private int bodyState;
  private int spreadX;
  private int bodyHeight;
  private int boundLeft;
  private int frameCounter;
  private SpritePool bar;
  private boolean hitTarget;
  /**
   * Lane per slot of the current pattern: 0 up, 2 left, 3 right, 4 down; the patterns contain no
   * lane 1.
   */
  private int[] sequence;
  private boolean redFlash;
  private int slideSpeed;
  private boolean clampLanding;
  /**
   * 0 slides in, 1 is idle, 2–4 visit lanes for ring steps, 5–9 run step 3, 10–17 run step 4.
   */
  private int cursorState;
  private boolean slowMotion;
  private boolean sequenceActive;
  private int cursorTimer;
  private boolean sequenceSpawned;
  private int shadowLeft;
  private boolean started;
  private final int centerX;
  private final int[][] mixedPatterns;
  private final int[][] pairPatterns;
  private final int[][] alternatePatterns;
  // each note: { state, radius, lane, index in sequence }
  private int[][] notes;
  /**
   * Per sequence slot: 0 undecided, 1 pressed, 2 expired.
   */
  private int[] noteResults;
  /**
   * Step 3 grading: countdown equal to lateLimit still counts as on time, below it (-2 to -10)
   * shows a red flash, and below dropLimit (-11 and lower) drops the body.
   */
  private int lateLimit;
  private int dropLimit;
  /**
   * Successive orbit angles the cursor visits in step 4; reaching the 270 entry launches the body.
   */
  private final int[] orbitAngles;
  /**
   * Start and end colours of the meter gradient; their channel differences sum to 444, which draw
   * spreads over the filled width.
   */
  private int meterStartRed;
  private int meterStartGreen;
  private int meterStartBlue;
  private int meterEndRed;
  private int meterEndGreen;
  private int meterEndBlue;

  // ------------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------------

  public GameScene4()
  {
    super();
    centerX = Engine.screenWidth / 2;
    mixedPatterns = new int[][] { { 0, 2, 3, 4 }, { 4, 3, 0, 2 }, { 2, 3, 4 } };
    pairPatterns = new int[][] { { 0, 0, 4, 4 }, { 2, 2, 3, 3 }, { 3, 3, 4, 4 } };
    alternatePatterns = new int[][] { { 0, 4, 0, 4 }, { 2, 3, 2, 3 } };
    notes = new int[20][4];
    noteResults = new int[20];
    lateLimit = -1;
    dropLimit = -10;
    orbitAngles = new int[] { 180, 170, 160, 60, 300, 270, 180 };
    meterStartRed = 33;
    meterStartGreen = 255;
    meterStartBlue = 33;
    meterEndRed = 33;
    meterEndGreen = 33;
    meterEndBlue = 255;
  }

  // ------------------------------------------------------------------
  // Internal methods
  // ------------------------------------------------------------------

  private void setOrbitPoint(final int[] point, final int angle)
  {
    // Places point on a 30-pixel circle around baseX/baseY; the Engine.cos and Engine.sin results
    // are treated as 1024-scaled, so multiplying by 30 and shifting right by 10 gives whole
    // pixels.
    point[0] = baseX + (Engine.cos(angle) * 30 >> 10);
    point[1] = baseY + (Engine.sin(angle) * 30 >> 10);
  }

  private int score()
  {
    // Starts from 100, takes one per miss and two per unfilled meter pixel. Example: trackWidth
    // 80, 70 pixels filled and 3 misses gives 100 - 3 - 20 = 77.
    int m = (100 - missCount) - (((progress >> 10) < trackWidth) ? (trackWidth - (progress >> 10) << 1) : 0);
    if (outcome == 2)
    {
      // A fall costs a further 25, so the example above becomes 52 before clamping.
      m -= 25;
    }
    return GameScene5.clamp100(m);
  }

  private boolean tickWait()
  {
    // The timer only runs once holding is cleared; it returns true on the update it goes negative,
    // closing the catch prompt with a two-frame flash.
    if (!holding && --waitTimer < 0)
    {
      waiting = false;
      flashTicks = 2;
      return true;
    }
    return false;
  }

  private void startCursorRun()
  {
    // Only the first press or expiry of a pattern starts the cursor run; startPattern clears
    // sequenceActive for the next pattern.
    if (!sequenceActive)
    {
      sequenceActive = true;
      cursorState = 2;
    }
  }

  private void advanceStep()
  {
    // stepIndex cycles 0 to 4. setUp starts it at -1, so the first call selects step 0.
    if (++stepIndex > 4)
    {
      stepIndex = 0;
    }
    if (done)
    {
      // A full meter is acted on here, between steps, so the scene ends after the step that filled
      // it completes.
      outcome = 1;
    }
    // Opens the step logic in update; it stays false until the intro animation finishes.
    started = true;
    stepPhase = 0;
  }

  private void markPressed(final int index)
  {
    // The slot index comes from the ring, so the cursor later visits that slot's lane and case 4
    // adds meter gain.
    noteResults[index] = 1;
    startCursorRun();
  }

  private void placeLanes()
  {
    // Lanes sit 30 pixels beyond the body bounds measured in setUp on each side, around the body's
    // current pixel position; spawnHitEffect, spawnMissEffect, the cursor paths and draw all read
    // these points.
    lane0X = bodyX >> 10;
    lane0Y = (bodyY >> 10) + boundTop - 30;
    lane2X = (bodyX >> 10) + boundLeft - 30;
    lane2Y = bodyY >> 10;
    lane3X = (bodyX >> 10) + boundRight + 30;
    lane3Y = bodyY >> 10;
    lane4X = bodyX >> 10;
    lane4Y = (bodyY >> 10) + boundBottom + 30;
    centerLaneX = bodyX >> 10;
    centerLaneY = bodyY >> 10;
  }

  private void startPattern(final int step)
  {
    // Only steps 0–2 come here, so sequence is always replaced.
    switch (step)
    {
      case 0:
        sequence = mixedPatterns[Engine.randomRange(0, mixedPatterns.length)];
        break;
      case 1:
        sequence = pairPatterns[Engine.randomRange(0, pairPatterns.length)];
        break;
      case 2:
        sequence = alternatePatterns[Engine.randomRange(0, alternatePatterns.length)];
        break;
    }
    // In step 2 the first ring spawns when this reaches -1, five updates in.
    waitTimer = 4;
    sequenceSpawned = false;
    nextSlot = 0;
    placeLanes();
    pendingIndex = 0;
    sequenceLength = sequence.length;
    // Only the slots this pattern uses are reset; notes are all freed below.
    for (int i = 0; i < sequenceLength; ++i)
    {
      noteResults[i] = 0;
    }
    sequenceActive = false;
    for (int i = 0; i < notes.length; ++i)
    {
      notes[i][0] = -1;
    }
    // The cursor stays idle until a first press or expiry calls startCursorRun.
    cursorState = 1;
    if (step != 2)
    {
      // Steps 0 and 1 spawn their first ring at once; step 2 waits for waitTimer.
      spawnSlot();
    }
    spawnMode = 0;
  }

  private void spawnSlot()
  {
    if (!sequenceSpawned)
    {
      final int lane = sequence[nextSlot];
      final int slot = nextSlot;
      // Takes the first free entry of the 20; if none is free the ring is lost, but nextSlot still
      // advances.
      for (int i = 0; i < notes.length; ++i)
      {
        if (notes[i][0] == -1)
        {
          notes[i][0] = 1;
          notes[i][2] = lane;
          // Rings start at radius 50 and shrink by speedLevel each update.
          notes[i][1] = 50;
          notes[i][3] = slot;
          break;
        }
      }
      if (++nextSlot >= sequence.length)
      {
        sequenceSpawned = true;
      }
      // Parks cooldown so the next ring waits for a press, which sets it to 10.
      cooldown = -1000;
    }
  }

  private void spawnHitEffect(final int lane)
  {
    int x, y;
    // Puts the popup 2 pixels up and left of the lane point; lanes not in 0, 2, 3 or 4 use the
    // origin.
    switch (lane)
    {
      case 0:
        x = lane0X - 2;
        y = lane0Y - 2;
        break;
      case 2:
        x = lane2X - 2;
        y = lane2Y - 2;
        break;
      case 3:
        x = lane3X - 2;
        y = lane3Y - 2;
        break;
      case 4:
        x = lane4X - 2;
        y = lane4Y - 2;
        break;
      default:
        y = (x = 0);
        break;
    }
    // Last argument 2 is the kind used for good hits; misses use 1 and timeouts use 0.
    Engine.spawnPopup(x, y, 0, -15, 1, 2);
  }

  private void showPrompt()
  {
    // Makes draw show the current effect animation as a prompt while spawnMode is 2; tickWait and
    // the catch clear it.
    waiting = true;
    effectSprite.setAnimation(7, 0, true);
  }

  private void spawnMissEffect(final int lane)
  {
    int x, y;
    switch (lane)
    {
      case 0:
        x = lane0X - 2;
        y = lane0Y - 2;
        break;
      case 2:
        x = lane2X - 2;
        y = lane2Y - 2;
        break;
      case 3:
        x = lane3X - 2;
        y = lane3Y - 2;
        break;
      case 4:
        x = lane4X - 2;
        y = lane4Y - 2;
        break;
      default:
        y = (x = 0);
        break;
    }
    Engine.spawnPopup(x, y, 0, -15, 1, 1);
    // Each miss lowers score by one.
    ++missCount;
  }

  private void applyMeterGain()
  {
    // Example with trackWidth 100: the per-percent step is 102400 / 100 = 1024, so slow adds half
    // a pixel, mid one pixel and fast 1280, a pixel and a quarter.
    switch (spawnMode)
    {
      case 0:
        progress += scrollSlow;
        break;
      case 1:
        progress += scrollMid;
        break;
      case 2:
        progress += scrollFast;
        break;
    }
    // progress is capped at a full track. done takes effect only at the next advanceStep, so the
    // current step finishes first.
    if (progress >= trackWidth << 10)
    {
      progress = trackWidth << 10;
      done = true;
    }
    if (progress >> 10 > 0)
    {
      bar.activate(barHandle);
      bar.setWidth(barHandle, progress >> 10);
      idleTicks = 10;
    }
  }

  // ------------------------------------------------------------------
  // Scene lifecycle
  // ------------------------------------------------------------------

  @Override
  public final int update(final int delta)
  {
    // Stage, effects, bar and popups tick every update, even before play starts and after it ends.
    GameScene5.updateStage(delta);
    Engine.updateEffects(delta);
    bar.tick(delta);
    Engine.updatePopups();
    if (GameScene5.isFinished())
    {
      // The stage ends play on time-up or when outcome is set; the rank from score() is selected
      // until GameScene5 reports a launch.
      if (GameScene5.isTimeUp() || outcome > 0)
      {
        if (!GameScene5.isLaunched())
        {
          GameScene5.selectOption(GameScene5.rankFor(score()));
        }
        // Stays on 101 unless the stage timed out with key 16 down or a bonus is ready, then hands
        // over to nextState with the advanced level.
        if ((!GameScene5.isTimedOut() || !Engine.isKeyDown(16)) && !GameScene5.isBonusReady())
        {
          return 101;
        }
        return GameScene5.nextState(GameScene5.advanceLevel(score(), true));
      }
      else
      {
        // frameCounter drives the pose cycle of the thrown body.
        ++frameCounter;
        switch (cursorState)
        {
          case 0:
            // Slides left by slideSpeed, 30 pixels per update, and snaps to centerX on arrival,
            // which lets bodyState 0 start the intro.
            cursorX -= slideSpeed;
            if (cursorX >> 10 <= centerX)
            {
              cursorX = centerX << 10;
              cursorState = 1;
            }
            break;
          case 2:
            // Trace for four slots: each slot goes 2 to 3 to 4 and back to 2; at pendingIndex 4
            // the cursor heads home and case 3 raises it to 5, so the next pass here ends the
            // step.
            if (pendingIndex > sequenceLength)
            {
              advanceStep();
              cursorState = 1;
              break;
            }
            // A pressed slot sends the cursor to its lane; an undecided slot restarts the path
            // home each update and waits in state 2 until a result arrives.
            if (pendingIndex < sequenceLength && noteResults[pendingIndex] == 1)
            {
              switch (sequence[pendingIndex])
              {
                case 0:
                  Engine.startPath(cursorX >> 10, cursorY >> 10, lane0X, lane0Y, 30);
                  break;
                case 2:
                  Engine.startPath(cursorX >> 10, cursorY >> 10, lane2X, lane2Y, 30);
                  break;
                case 3:
                  Engine.startPath(cursorX >> 10, cursorY >> 10, lane3X, lane3Y, 30);
                  break;
                case 4:
                  Engine.startPath(cursorX >> 10, cursorY >> 10, lane4X, lane4Y, 30);
                  break;
              }
              hitTarget = true;
              cursorState = 3;
            }
            else
            {
              Engine.startPath(cursorX >> 10, cursorY >> 10, centerX, 140, 30);
              hitTarget = false;
              if (pendingIndex == sequenceLength)
              {
                cursorState = 3;
              }
            }
            // An expired slot sends the cursor home without a lane visit. noteResults has 20
            // entries, so reading index sequenceLength stays in bounds.
            if (noteResults[pendingIndex] == 2)
            {
              Engine.startPath(cursorX >> 10, cursorY >> 10, centerX, 140, 30);
              hitTarget = false;
              cursorState = 3;
            }
            break;
          case 3:
            // Engine.stepPath fills the shared pathPoint each update and returns true on the
            // update the path is done; the cursor copies the point either way.
            if (Engine.stepPath(pathPoint))
            {
              cursorState = 4;
              cursorTimer = 4;
              if (hitTarget)
              {
                // Lanes 0 and 4 use body animation 3, lanes 2 and 3 animation 4.
                switch (sequence[pendingIndex])
                {
                  case 0:
                  case 4:
                    bodySprite.setAnimation(3, 0, true);
                    break;
                  case 2:
                  case 3:
                    bodySprite.setAnimation(4, 0, true);
                    break;
                }
              }
              // Advancing here, on arrival, lets case 4 read the slot just finished as
              // pendingIndex - 1.
              ++pendingIndex;
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 4:
            bodySprite.updateFrame(delta);
            // The meter fills for each of the five updates in this state, 4 down to -1, but only
            // after a pressed slot.
            if (noteResults[pendingIndex - 1] == 1)
            {
              applyMeterGain();
            }
            if (--cursorTimer < 0)
            {
              cursorState = 2;
              bodySprite.setAnimation(2, 0, false);
              hitTarget = false;
            }
            break;
          case 5:
            // Step 3 begins when the key tested for lane 0 is pressed; the cursor then travels to
            // lane 0.
            if (Engine.isKeyDown(256))
            {
              Engine.resetKey(256);
              Engine.startPath(cursorX >> 10, cursorY >> 10, lane0X, lane0Y, 30);
              cursorState = 6;
            }
            break;
          case 6:
            if (Engine.stepPath(pathPoint))
            {
              cursorTimer = 4;
              cursorState = 7;
              bodySprite.setAnimation(3, 0, true);
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 7:
            bodySprite.updateFrame(delta);
            // Each further press restarts the 4-update timer and is graded on how far countdown
            // has run. Example with startCountdown 50: countdown hits -1 after 51 updates, presses
            // from -2 to -10 flash red, and from -11 the body drops.
            if (Engine.isKeyDown(256))
            {
              cursorTimer = 4;
              Engine.resetKey(256);
              if (countdown < dropLimit)
              {
                // The cursor goes up 20 pixels and the body down 20 pixels, then the body falls in
                // bodyState 6 from 10 pixels per update with 2 added each update.
                cursorY -= 20480;
                cursorState = 18;
                bodyY += 20480;
                velocityY = 10240;
                gravity = 2048;
                bodySprite.setAnimation(2, 0, false);
                bodyState = 6;
              }
              else if (countdown < lateLimit)
              {
                Engine.spawnEffect((cursorX >> 10) + Engine.randomRange(-spreadX / 2, spreadX / 2), (cursorY >> 10) + hitOffsetY + Engine.randomRange(-5, 5), 56, 1, 19);
                redFlash = true;
              }
              else
              {
                Engine.spawnPopup(lane0X + 50, lane0Y, 0, -15, 1, 2);
              }
            }
            // The meter fills on every update spent in this state, whatever the grading.
            applyMeterGain();
            if (--cursorTimer < 0)
            {
              Engine.startPath(cursorX >> 10, cursorY >> 10, centerX, 140, 30);
              cursorState = 8;
              bodySprite.setAnimation(2, 0, false);
            }
            break;
          case 8:
            if (Engine.stepPath(pathPoint))
            {
              // After lateLimit the step finishes; before it the cursor returns to state 5 for
              // another press.
              if (countdown < lateLimit)
              {
                cursorState = 9;
              }
              else
              {
                cursorState = 5;
              }
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 9:
            if (Engine.stepPath(pathPoint))
            {
              advanceStep();
              cursorState = 1;
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 10:
            // The player must press key 16 before countdown, set from delayTicks, runs out; a
            // press starts the orbit path to the first angle.
            if (Engine.isKeyDown(16))
            {
              rotIndex = 0;
              setOrbitPoint(pathPoint, orbitAngles[rotIndex]);
              Engine.startPath(cursorX >> 10, cursorY >> 10, pathPoint[0], pathPoint[1], 30);
              Engine.resetKey(16);
              cursorState = 11;
              waiting = false;
              break;
            }
            // A timeout counts as a miss and skips to the next step without a throw.
            if (--countdown < 0)
            {
              cursorState = 1;
              Engine.spawnPopup(lane0X + 50, baseY, 0, -15, 1, 0);
              ++missCount;
              advanceStep();
            }
            break;
          case 11:
            if (Engine.stepPath(pathPoint))
            {
              cursorState = 12;
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 12:
            setOrbitPoint(pathPoint, orbitAngles[rotIndex]);
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            // One angle per update; after all seven entries the catch phase starts.
            if (++rotIndex >= orbitAngles.length)
            {
              cursorState = 13;
            }
            else if (orbitAngles[rotIndex] == 270)
            {
              // throw the body upwards from the orbit start point
              setOrbitPoint(pathPoint, 0);
              bodyX = pathPoint[0] << 10;
              bodyY = pathPoint[1] << 10;
              // Launches at 20 pixels per update upward with 2 pixels of gravity: it climbs for 10
              // updates, hangs for 19 once falling, and landingY is 10 pixels above the launch
              // point.
              velocityY = -20480;
              gravity = 2048;
              maxVelocity = 30720;
              landingY = bodyY - 10240;
              bodyState = 3;
              hangTicks = 19;
              clampLanding = true;
            }
            break;
          case 13:
            // The catch needs the window to have opened (holding cleared) and not run out
            // (waitTimer above 0).
            final boolean canCatch = !holding && waitTimer > 0;
            if (canCatch && Engine.isKeyDown(16))
            {
              Engine.startPath(cursorX >> 10, cursorY >> 10, centerX, 140, 30);
              // bodyState 4 has no handler, so the body stays where it was caught while the cursor
              // goes home.
              bodyState = 4;
              Engine.resetKey(16);
              waiting = false;
              flashTicks = 2;
              cursorState = 14;
            }
            break;
          case 14:
            if (Engine.stepPath(pathPoint))
            {
              bodyState = 5;
              cursorState = 15;
              Engine.spawnPopup(lane0X + 50, baseY, 0, -15, 1, 2);
            }
            cursorX = pathPoint[0] << 10;
            cursorY = pathPoint[1] << 10;
            break;
          case 15:
            // Cases 15 and 16 nudge the cursor 2 pixels right on two updates before case 17 snaps
            // it back to centre.
            cursorX += 2048;
            cursorState = 16;
            break;
          case 16:
            cursorX += 2048;
            cursorState = 17;
            break;
          case 17:
            // advanceStep resets stepPhase, so later in this same update the next step's setup
            // replaces cursorState.
            cursorX = centerX << 10;
            advanceStep();
            break;
        }
        switch (bodyState)
        {
          case 0:
            bodyX = cursorX;
            bodyY = cursorY;
            // The body rides with the cursor during the slide-in; when the cursor reaches the
            // centre the intro animation plays.
            if (cursorState == 1)
            {
              bodyState = 1;
            }
            break;
          case 1:
            bodySprite.updateFrame(delta);
            // When the intro ends, play begins with step 0 and the stage paused in setUp resumes.
            if (bodySprite.isFinished())
            {
              bodySprite.setAnimation(2, 0, false);
              bodyState = 2;
              advanceStep();
              GameScene5.resume();
            }
            break;
          case 2:
            bodySprite.updateFrame(delta);
            bodyX = cursorX;
            bodyY = cursorY;
            break;
          case 3:
            // Once the body drops past landingY and the catch window is open, it moves at one
            // hundredth speed; the first pass here also turns holding off and starts the catch
            // window at resetTicks.
            if (velocityY > 0 && landingY <= bodyY && !tickWait())
            {
              if (bodySprite.animId != 2 || bodySprite.flags != 0)
              {
                bodySprite.setAnimation(2, 0, false);
              }
              bodyY += velocityY / 100;
              velocityY += gravity / 100;
              if (velocityY > maxVelocity)
              {
                velocityY = maxVelocity;
              }
              slowMotion = true;
              if (holding)
              {
                waitTimer = resetTicks;
                holding = false;
                showPrompt();
                flashTicks = 2;
              }
            }
            else
            {
              // At normal speed, while the window has not closed and hang time remains, the meter
              // fills and the pose flips through four flag values by frameCounter.
              if (!tickWait() && hangTicks > 0)
              {
                applyMeterGain();
                switch (frameCounter % 4)
                {
                  case 0:
                    bodySprite.setAnimation(2, 0, false);
                    break;
                  case 1:
                    bodySprite.setAnimation(2, 4, false);
                    break;
                  case 2:
                    bodySprite.setAnimation(2, 1, false);
                    break;
                  case 3:
                    bodySprite.setAnimation(2, 7, false);
                    break;
                }
              }
              else if (bodySprite.animId != 2 || bodySprite.flags != 0)
              {
                bodySprite.setAnimation(2, 0, false);
              }
              // Hang freezes the body for hangTicks updates once it starts descending; after that
              // gravity counts double.
              if (velocityY > 0 && hangTicks > 0)
              {
                --hangTicks;
              }
              else
              {
                bodyY += velocityY;
                if (hangTicks > 0)
                {
                  velocityY += gravity;
                }
                else
                {
                  velocityY += gravity << 1;
                }
                if (velocityY > maxVelocity)
                {
                  velocityY = maxVelocity;
                }
              }
              // The first time the body drops past landingY it snaps to it, so the slow-motion
              // branch starts exactly there.
              if (clampLanding && landingY <= bodyY)
              {
                bodyY = landingY;
                clampLanding = false;
              }
              slowMotion = false;
            }
            // outcome 2 ends the scene. It is set once the body is more than 224 px (the clipped
            // play area) past bodyHeight, the body sprite's height.
            if ((bodyY >> 10) - bodyHeight > 224)
            {
              outcome = 2;
            }
            break;
          case 5:
            bodyX = cursorX;
            bodyY = cursorY;
            break;
          case 6:
            // The drop after a too-late press has no speed cap; it ends the scene the same way as
            // a missed catch.
            bodyY += velocityY;
            velocityY += gravity;
            if ((bodyY >> 10) - bodyHeight > 224)
            {
              outcome = 2;
            }
            break;
        }
        if (started)
        {
          // Runs after both state machines, so a step started by advanceStep earlier in this
          // update is set up before draw.
          switch (stepPhase)
          {
            case 0:
              switch (stepIndex)
              {
                case 0:
                  startPattern(stepIndex);
                  break;
                case 1:
                  startPattern(stepIndex);
                  break;
                case 2:
                  startPattern(stepIndex);
                  break;
                case 3:
                  effectSprite.setAnimation(10, 0, true);
                  placeLanes();
                  // Step 3 places the lanes, arms the press prompt and waits in cursor state 5.
                  countdown = startCountdown;
                  pending = true;
                  cursorState = 5;
                  spawnMode = 1;
                  break;
                case 4:
                  effectSprite.setAnimation(6, 0, true);
                  placeLanes();
                  showPrompt();
                  cursorState = 10;
                  // The orbit centre lies 30 pixels left of centre at y 140, so angle 0 sits at
                  // the home point centerX, 140.
                  baseX = (centerX - 30);
                  baseY = 140;
                  rotIndex = 0;
                  holding = true;
                  countdown = delayTicks;
                  spawnMode = 2;
                  break;
              }
              stepPhase = 1;
              break;
            case 1:
              switch (spawnMode)
              {
                case 0:
                  // Step 2 spawns its rings on a timer, one every 9 updates, instead of after each
                  // press.
                  if (--waitTimer < 0 && !sequenceSpawned && stepIndex == 2)
                  {
                    waitTimer = 8;
                    spawnSlot();
                  }
                  int nearestRight = -1, nearestLeft = -1, nearestUp = -1, nearestDown = -1;
                  for (int i = 0; i < notes.length; ++i)
                  {
                    if (notes[i][0] == -1)
                    {
                      continue;
                    }
                    // Each live ring shrinks; rings still in play are sorted per lane so a key
                    // press takes that lane's smallest ring.
                    notes[i][1] -= speedLevel;
                    // Example with speedLevel 1 and a hitWindow of 20: a ring lives until its
                    // radius falls below 18, which is 33 updates after spawning at 50.
                    if (notes[i][1] < hitWindow - (speedLevel << 1))
                    {
                      notes[i][0] = -1;
                      int popupX, popupY;
                      switch (notes[i][2])
                      {
                        case 0:
                          popupX = lane0X - 2;
                          popupY = lane0Y - 2;
                          break;
                        case 2:
                          popupX = lane2X - 2;
                          popupY = lane2Y - 2;
                          break;
                        case 3:
                          popupX = lane3X - 2;
                          popupY = lane3Y - 2;
                          break;
                        case 4:
                          popupX = lane4X - 2;
                          popupY = lane4Y - 2;
                          break;
                        default:
                          popupY = (popupX = 0);
                          break;
                      }
                      Engine.spawnPopup(popupX, popupY, 0, -15, 1, 0);
                      ++missCount;
                      startCursorRun();
                      // An expiry marks the slot the cursor is waiting on, pendingIndex, as
                      // expired; steps 0 and 1 also spawn the next ring at once.
                      if (stepIndex != 2)
                      {
                        spawnSlot();
                        noteResults[pendingIndex] = 2;
                      }
                      else
                      {
                        noteResults[pendingIndex] = 2;
                      }
                    }
                    else
                    {
                      switch (notes[i][2])
                      {
                        case 0:
                          if (nearestUp == -1)
                          {
                            nearestUp = i;
                            break;
                          }
                          if (notes[i][1] < notes[nearestUp][1])
                          {
                            nearestUp = i;
                            break;
                          }
                          break;
                        case 2:
                          if (nearestLeft == -1)
                          {
                            nearestLeft = i;
                            break;
                          }
                          if (notes[i][1] < notes[nearestLeft][1])
                          {
                            nearestLeft = i;
                            break;
                          }
                          break;
                        case 3:
                          if (nearestRight == -1)
                          {
                            nearestRight = i;
                            break;
                          }
                          if (notes[i][1] < notes[nearestRight][1])
                          {
                            nearestRight = i;
                            break;
                          }
                          break;
                        case 4:
                          if (nearestDown == -1)
                          {
                            nearestDown = i;
                            break;
                          }
                          if (notes[i][1] < notes[nearestDown][1])
                          {
                            nearestDown = i;
                            break;
                          }
                          break;
                      }
                    }
                  }
                  // Pressing with no ring in that lane does nothing. A ring above 45 counts as a
                  // miss, 40 or below as a hit, and 41 to 45 gives no popup; in all three cases
                  // the slot is still marked pressed.
                  if (Engine.isKeyDown(256))
                  {
                    if (nearestUp != -1)
                    {
                      notes[nearestUp][0] = -1;
                      if (notes[nearestUp][1] > 45)
                      {
                        spawnMissEffect(0);
                      }
                      else if (notes[nearestUp][1] <= 40)
                      {
                        spawnHitEffect(0);
                      }
                      markPressed(notes[nearestUp][3]);
                      cooldown = 10;
                    }
                    Engine.resetKey(256);
                  }
                  if (Engine.isKeyDown(128))
                  {
                    if (nearestDown != -1)
                    {
                      notes[nearestDown][0] = -1;
                      if (notes[nearestDown][1] > 45)
                      {
                        spawnMissEffect(4);
                      }
                      else if (notes[nearestDown][1] <= 40)
                      {
                        spawnHitEffect(4);
                      }
                      markPressed(notes[nearestDown][3]);
                      cooldown = 10;
                    }
                    Engine.resetKey(128);
                  }
                  if (Engine.isKeyDown(64))
                  {
                    if (nearestLeft != -1)
                    {
                      notes[nearestLeft][0] = -1;
                      if (notes[nearestLeft][1] > 45)
                      {
                        spawnMissEffect(2);
                      }
                      else if (notes[nearestLeft][1] <= 40)
                      {
                        spawnHitEffect(2);
                      }
                      markPressed(notes[nearestLeft][3]);
                      cooldown = 10;
                    }
                    Engine.resetKey(64);
                  }
                  if (Engine.isKeyDown(32))
                  {
                    if (nearestRight != -1)
                    {
                      notes[nearestRight][0] = -1;
                      if (notes[nearestRight][1] > 45)
                      {
                        spawnMissEffect(3);
                      }
                      else if (notes[nearestRight][1] <= 40)
                      {
                        spawnHitEffect(3);
                      }
                      markPressed(notes[nearestRight][3]);
                      cooldown = 10;
                    }
                    Engine.resetKey(32);
                  }
                  // Ten updates after a press, at cooldown -1, the next ring of a step 0 or 1
                  // pattern appears.
                  if (--cooldown == -1)
                  {
                    spawnSlot();
                  }
                  break;
                case 1:
                  effectSprite.updateFrame(delta);
                  // Reaching lateLimit without being at lane 0 is a miss and ends the step; being
                  // there hides the prompt and lets later presses be graded late.
                  if (--countdown == lateLimit)
                  {
                    if (cursorState != 7)
                    {
                      Engine.startPath(cursorX >> 10, cursorY >> 10, centerX, 140, 30);
                      bodySprite.setAnimation(2, 0, false);
                      cursorState = 9;
                      Engine.spawnPopup(lane0X + 50, lane0Y, 0, -15, 1, 0);
                      ++missCount;
                    }
                    else
                    {
                      pending = false;
                    }
                  }
                  break;
                case 2:
                  effectSprite.updateFrame(delta);
                  break;
              }
              break;
            case 2:
              stepPhase = 0;
              break;
          }
        }
        // idleTicks runs down every update, so the bar hides 11 updates after the last meter gain.
        --idleTicks;
        if (idleTicks < 0)
        {
          bar.deactivate(barHandle);
        }
      }
    }
    return 101;
  }

  @Override
  public final void dispose()
  {
    // Releases both variants of sprite plane 56 and clears the shared Engine popups, effects and
    // path, so the next scene starts without leftovers.
    Engine.releaseSprite(56, 1);
    Engine.releaseSprite(56, 2);
    Engine.clearPopups();
    Engine.clearEffects();
    Engine.clearPath();
    bar.clear();
    backSprite = null;
    effectSprite = null;
    bodySprite = null;
    shadowSprite = null;
    meterSprite = null;
  }

  @Override
  public final void keyPressed(final int keys)
  {
    // Key state goes to Engine; update polls it with Engine.isKeyDown and calls Engine.resetKey
    // after acting on a key.
    Engine.handleKey(keys);
  }

  @Override
  public final void draw(final Graphics g)
  {
    g.setColor(0x000000);
    g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    // A red flash lasts one frame and replaces the white flash and background for that frame;
    // flashTicks is consumed by draw frames, not updates.
    if (!redFlash)
    {
      final int remaining = flashTicks - 1;
      flashTicks = remaining;
      if (remaining >= 0)
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, Engine.screenWidth, 224);
      }
      else
      {
        // Background image 2 marks the slow-motion part of the throw.
        if (bodyState == 3 && slowMotion)
        {
          backSprite.index = 2;
        }
        else
        {
          backSprite.index = 1;
        }
        backSprite.paint(g);
      }
    }
    else
    {
      g.setColor(0xFF0000);
      g.fillRect(0, 0, Engine.screenWidth, 224);
      redFlash = false;
    }
    bodySprite.setOffset(bodyX >> 10, bodyY >> 10);
    // The body is clipped to the top 224 rows, the play area the fall check also uses.
    g.setClip(0, 0, Engine.screenWidth, 224);
    bodySprite.paint(g);
    g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
    // The shadow is hidden while the body holds a lane pose in state 4 and during the step 3 press
    // state.
    if ((cursorState != 4 || !hitTarget) && cursorState != 7)
    {
      shadowSprite.setOffset(cursorX >> 10, cursorY >> 10);
      shadowSprite.paint(g);
    }
    // Prompts draw only during stepPhase 1 and stop once the scene has ended and GameScene5
    // reports a launch.
    if (outcome == 0 || !GameScene5.isLaunched())
    {
      switch (stepPhase)
      {
        case 1:
          switch (spawnMode)
          {
            case 0:
              // Each live ring draws a three-pixel-thick circle at its lane; each lane with at
              // least one ring then gets its arrow animation once.
              int downAnim = 0, downShown = 0, rightAnim = 0, rightShown = 0, leftShown = 0, upShown = 0, ringX = 0, ringY = 0, upAnim = 0, leftAnim = 0;
              for (int i = 0; i < notes.length; ++i)
              {
                if (notes[i][0] != -1)
                {
                  switch (notes[i][2])
                  {
                    case 0:
                      ringX = lane0X - 2;
                      ringY = lane0Y - 2;
                      upAnim = 8;
                      upShown = 1;
                      break;
                    case 2:
                      ringX = lane2X - 2;
                      ringY = lane2Y - 2;
                      leftAnim = 11;
                      leftShown = 1;
                      break;
                    case 3:
                      ringX = lane3X - 2;
                      ringY = lane3Y - 2;
                      rightAnim = 13;
                      rightShown = 1;
                      break;
                    case 4:
                      ringX = lane4X - 2;
                      ringY = lane4Y - 2;
                      downShown = 1;
                      downAnim = 15;
                      break;
                  }
                  // red while too early, yellow when close, green inside the hit window
                  final int ringColor = (notes[i][1] > 45) ? 16711680 : ((notes[i][1] > 40) ? 16776960 : 65280);

                  Engine.drawArc(g, ringX, ringY, notes[i][1], ringColor, 0, 360);
                  Engine.drawArc(g, ringX, ringY, notes[i][1] - 1, ringColor, 0, 360);
                  Engine.drawArc(g, ringX, ringY, notes[i][1] - 2, ringColor, 0, 360);
                }
              }
              if (upShown != 0)
              {
                effectSprite.setAnimation(upAnim, 0, false);
                effectSprite.setOffset(lane0X, lane0Y);
                effectSprite.paint(g);
              }
              if (leftShown != 0)
              {
                effectSprite.setAnimation(leftAnim, 0, false);
                effectSprite.setOffset(lane2X, lane2Y);
                effectSprite.paint(g);
              }
              if (rightShown != 0)
              {
                effectSprite.setAnimation(rightAnim, 0, false);
                effectSprite.setOffset(lane3X, lane3Y);
                effectSprite.paint(g);
              }
              if (downShown != 0)
              {
                effectSprite.setAnimation(downAnim, 0, false);
                effectSprite.setOffset(lane4X, lane4Y);
                effectSprite.paint(g);
                break;
              }
              break;
            case 1:
              if (pending && countdown >= 0)
              {
                effectSprite.setOffset(lane0X + 50, lane0Y);
                effectSprite.paint(g);
                break;
              }
              break;
            case 2:
              if (waiting)
              {
                effectSprite.setOffset(centerLaneX + 50, centerLaneY);
                effectSprite.paint(g);
                break;
              }
              break;
          }
          break;
      }
    }
    try
    {
      final int filled = progress >> 10;
      final int spread =
          Math.abs(meterStartRed - meterEndRed)
              +
              Math.abs(meterStartGreen - meterEndGreen)
              +
              Math.abs(meterStartBlue - meterEndBlue);
      // The colour difference is spread over the filled width. Example with 100 filled pixels:
      // step is 444 / 100 = 4, so column 55 has blue 253, and column 60 reaches 273, capped at 255
      // with the 18 overflow taken from green.
      final int step = filled != 0 ? spread / filled : 0;
      for (int column = 0; column < filled; ++column)
      {
        int blue = meterStartBlue + step * column;
        int overflow;
        if (blue > 255)
        {
          overflow = blue - 255;
          blue = 255;
        }
        else
        {
          overflow = 0;
        }
        g.setColor(meterStartRed, overflow > 0 ? meterStartGreen - overflow : meterStartGreen, blue);
        // One-pixel columns start at x 12 and centre on y 20, matching the meter sprite offset and
        // the bar rectangle.
        g.fillRect(column + 12, 20 - trackHeight / 2, 1, trackHeight);
      }
      meterSprite.paint(g);
    }
    catch (final Exception exception)
    {}

    Engine.paintPopups(g);
    bar.paint(g);
    Engine.paintEffects(g);
    GameScene5.paintStage(g);
  }

  @Override
  public final boolean setUp()
  {
    // The stage stays paused until the intro animation finishes in bodyState 1.
    GameScene5.startLevel(15);
    GameScene5.pause();
    backSprite = new SpriteLayer();
    backSprite.setPlane(56, 1);
    backSprite.setAnimation(0, 0, false);
    backSprite.setOffset(0, 0);
    effectSprite = new SpriteLayer();
    effectSprite.setPlane(56, 1);
    effectSprite.setAnimation(6, 0, false);
    effectSprite.computeBounds();
    // The ring expiry radius comes from the height of effect animation 6.
    hitWindow = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
    bodySprite = new SpriteLayer();
    bodySprite.setPlane(56, 1);
    bodySprite.setAnimation(2, 0, true);
    bodySprite.computeBounds();
    // Body animation 2 gives the late-press spread, the height used by the fall check, and the
    // edges placeLanes offsets the lanes from.
    spreadX = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
    bodyHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
    boundTop = SpriteLayer.bounds[1];
    boundBottom = SpriteLayer.bounds[3];
    boundLeft = SpriteLayer.bounds[0];
    boundRight = SpriteLayer.bounds[2];
    bodySprite.setAnimation(1, 0, true);
    bodySprite.computeBounds();
    hitOffsetY = SpriteLayer.bounds[1];
    bodySprite.setAnimation(1, 0, false);
    shadowSprite = new SpriteLayer();
    shadowSprite.setPlane(56, 1);
    shadowSprite.setAnimation(5, 0, false);
    shadowSprite.computeBounds();
    shadowLeft = SpriteLayer.bounds[0];
    meterSprite = new SpriteLayer();
    meterSprite.setPlane(56, 1);
    meterSprite.setAnimation(18, 0, false);
    meterSprite.setOffset(12, 20);
    meterSprite.computeBounds();
    // The usable track is the meter sprite less 8 pixels of width and 3 of height.
    trackWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] - 8;
    trackHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] - 3;
    // Higher levels shrink rings faster and shorten the press and catch windows; scroll gains are
    // the same at every level.
    switch (GameScene5.getDelay())
    {
      case 1:
      case 2:
      {
        speedLevel = 1;
        startCountdown = 50;
        delayTicks = 30;
        resetTicks = 20;
        // Gains are set as fractions of one percent of the track, so 100 mid gains fill it at any
        // track width.
        final int step = (trackWidth << 10) / 100;
        scrollSlow = step / 2;
        scrollMid = step;
        scrollFast = step + (step >> 2);
        break;
      }
      case 3:
      case 4:
      {
        speedLevel = 2;
        startCountdown = 40;
        delayTicks = 30;
        resetTicks = 15;
        final int step = (trackWidth << 10) / 100;
        scrollSlow = step / 2;
        scrollMid = step;
        scrollFast = step + (step >> 2);
        break;
      }
      case 5:
      {
        speedLevel = 3;
        startCountdown = 40;
        delayTicks = 20;
        resetTicks = 10;
        final int step = (trackWidth << 10) / 100;
        scrollSlow = step / 2;
        scrollMid = step;
        scrollFast = step + (step >> 2);
        break;
      }
    }
    Engine.setMaxPopups(15);
    Engine.setMaxEffects(15);
    bar = new SpritePool(56, 1, 20, 4, 2);
    // The bar rectangle overlays the meter columns and stays hidden until the first gain.
    barHandle = bar.addRect(12, 20 - trackHeight / 2, 1, trackHeight, 5, 0, 0, false);
    bar.deactivate(barHandle);
    // The subtraction happens before the shift, so the cursor starts (screenHeight - shadowLeft)
    // pixels across at y 140 (143360 / 1024) and slides left to centerX.
    cursorX = Engine.screenHeight - shadowLeft << 10;
    cursorY = 143360;
    slideSpeed = 30720;
    cursorState = 0;
    hitTarget = false;
    redFlash = false;
    bodyX = cursorX;
    bodyY = cursorY;
    bodyState = cursorState;
    started = false;
    // -1 makes the first advanceStep select step 0.
    stepIndex = -1;
    stepPhase = 0;
    progress = 0;
    done = false;
    idleTicks = 0;
    outcome = 0;
    return false;
  }
}
