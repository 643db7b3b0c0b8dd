/*
 * Runs one timed-press level on a 3x3 grid. Each round spawns, one by one, the cells of a randomly
 * chosen pattern not yet used, and each spawned cell shrinks a ring until its mapped key is
 * pressed or it times out. The press timing is written into results, which a cursor state machine
 * reads in pattern order; for each cell it plays a hit or miss animation and fills or drains a
 * fixed-point bar. The level logic in update runs only while GameScene5.isFinished() reports true,
 * and the level ends once the bar is full or time is up, ranked by computeScore. setUp must run
 * before update or draw, since it builds every sprite layer and picks the pattern set.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel extends GameScene5
{
  /**
   * One entry per row of patterns, set to 1 once that pattern has been drawn, so no pattern
   * repeats within the level.
   */
  private int[] usedFlags;
  /**
   * Either PATTERNS_SHORT or PATTERNS_LONG, chosen in setUp from GameScene5.getDelay(); each row
   * lists grid cells 0 to 8 in spawn order.
   */
  private int[][] patterns;
  /**
   * Nine rows of ROW_LENGTH ints, one per live cell; column 0 is -1 for a free row and 1 for an
   * occupied one.
   */
  private int[][] slots;
  // Column indices into each slots[] row
  private static int STATE_INDEX = 1;
  private static int HEALTH_INDEX = 2;
  private static int ORDER_INDEX = 3;
  private static int X_INDEX = 4;
  private static int Y_INDEX = 5;
  private static int TYPE_INDEX = 6;
  private static int TIMER_INDEX = 7;
  private static int HIT_INDEX = 8;
  private static int FLAG_INDEX = 9;
  private static int ROW_LENGTH = 10;
  /**
   * Spawn state: 0 arms the initial wait, 1 counts it down and picks a pattern, 2 spawns one cell
   * per delay period, 3 idles until inputState 5 sets it back to 0.
   */
  private int spawnPhase;
  /**
   * Countdown shared by spawn phases 1 and 2; it reloads and fires only when it drops below zero,
   * so a delay of 5 means a spawn every 6 updates.
   */
  private int tick;
  private int step;            
  private int initialDelay = 5;    
  private int delay = 5;          
  private int spawnCounter;
  private static final int[][] PATTERNS_SHORT = {
      {0, 4, 8}, {2, 4, 6}, {3, 4, 5}, {1, 4, 7},
			{0, 4, 6}, {2, 4, 8}, {0, 1, 4}, {1, 3, 7, 5}
  };

  private static final int[][] PATTERNS_LONG = {
		{0, 4, 8}, {2, 4, 6}, {0, 1, 2, 4}, {8, 7, 6, 4},
		{1, 3, 7, 5}, {1, 5, 7, 3}, {0, 3, 4, 5}, {4, 1, 0, 3},
		{7, 4, 1, 3}
	};

  private boolean patternDone;
  /**
   * Row of patterns in play, also used by setSlot to map a cell to its results position.
   */
  private int patternIndex;     
  /**
   * Cursor state machine in update: 1 waits for a result, 2 starts the cursor path, 3 moves it and
   * judges, 4 plays the animation and moves the bar, 5 resets for the next round.
   */
  private int inputState;
  private int stepIndex;  
  /**
   * Ring start radius and judging thresholds; setUp overwrites these initial values with 55, 45
   * and 35.
   */
  private int startHealth = 50;
  private int highThreshold = 40;
  private int lowThreshold = 30;   
  private SpriteLayer background;
  private SpriteLayer foreground;
  private SpriteLayer cursor;
  private SpriteLayer hitMarker;
  private SpriteLayer effect;
  /**
   * Outcome per pattern position: 0 pending, 1 miss, 2 hit, 3 bonus hit, and 4 as the marker
   * written one past the last position.
   */
  private int[] results = new int[10];
  /**
   * x,y pairs for cells 0 to 8 in row-major order, three columns 35 pixels apart; cell k uses
   * indices 2k and 2k+1.
   */
  private static int[] CELL_POSITIONS = { 89, 164, 124, 164, 159, 164, 
		89, 199, 124, 199, 159, 199, 
		89, 234, 124, 234, 159, 234 };
  /**
   * x,y pairs for the cursor over each cell, indexed the same way as CELL_POSITIONS.
   */
  private static int[] CURSOR_POSITIONS = { 
    106, 99, 126, 99, 146, 99, 
		106, 119, 126, 119, 146, 119,
    106, 139, 126, 139, 146, 139 };
  private int speedDivisor;      // full bar fill in speedDivisor steps
  private int barWidth = 8;
  private int barColor = 0xff0000;
  /**
   * Subtracted from every active ring's radius on each update; setUp sets it to 1 or 2.
   */
  private int damage = 1;       
  /**
   * Bar fill in fixed point with 10 fractional bits; draw shows position >> 10 pixels.
   */
  private int position;        
  private int barMode;            // 0 idle, 1 filling, 2 draining
  /**
   * Fixed-point distance the bar still has to move in the current barMode; update spends at most
   * 1024 (one pixel) of it per frame.
   */
  private int remaining;
  private int maxPosition;     
  private int targetX;
  private int targetY;
  private int cursorX;
  private int cursorY;
  /**
   * Gradient inputs for draw; only colorStart, colorEnd and colorStep reach setColor, while
   * colorMid, colorAlt and alpha only enter the total span.
   */
  private int colorStart = 0x21;
  private int colorEnd = 0xff;
  private int colorStep = 0x21;
  private int colorMid = 0x21;
  private int colorAlt = 0x21;
  private int alpha = 0xff;
  /**
   * Whether the cell being animated was a hit; it decides fill versus drain and whether hitMarker
   * animates.
   */
  private boolean hitFlag;      
  private int frameCounter;
  /**
   * Reload value for a resolved row's TIMER_INDEX.
   */
  private int countdown = 10;         
  private int width;
  /**
   * Two-int output of Engine.stepPath, copied into cursorX and cursorY on each frame of inputState
   * 3.
   */
  private int[] touchPoint;
  private int missCount;
  private int hitCount;
  private SpritePool effects;

  /**
   * Writes value at the position of cell in the current pattern; no pattern row repeats a cell, so
   * the match is unique, and a cell not in the pattern writes nothing. Example: with pattern {1,
   * 3, 7, 5}, setSlot(7, 3) sets results[2] to 3.
   */
  private void setSlot(int cell, int value) {
    for (int index = 0; index < patterns[patternIndex].length; index++) {
      if (patterns[patternIndex][index] == cell) {
        results[index] = value;
        break;
      }
    }
  }

  /**
   * Starts at 100 and loses 10 if the bar is not full. For delay levels 1 to 5 it then loses 10
   * per miss and gains 1 per bonus hit before GameScene5.clamp100; other delay values skip that
   * step. Example: bar not full, 2 misses and 3 bonus hits give 100 - 10 - 20 + 3 = 73.
   */
  private int computeScore() {
    int value = 100;
    if (position < maxPosition)
      value -= 10;
    switch (GameScene5.getDelay()) {
      case 1:
        value = value - (missCount * 10) + hitCount;
        break;
      case 2:
        value = value - (missCount * 10) + hitCount;
        break;
      case 3:
        value = value - (missCount * 10) + hitCount;
        break;
      case 4:
        value = value - (missCount * 10) + hitCount;
        break;
      case 5:
        value = value - (missCount * 10) + hitCount;
        break;
    }
    return GameScene5.clamp100(value);
  }

  @Override
  public final int update(int ticks) {
    // Advances on every call, so the drain flash in draw keeps its rhythm.
    frameCounter++;
    GameScene5.updateStage(ticks);
    GameScene5.updateInput(ticks);
    effects.tick(ticks);
    // All level logic below runs only while this reports true; otherwise update just returns 101.
    if (GameScene5.isFinished()) {
      // The level ends on time-up or once the bar is within one pixel (1024) of full; this branch
      // returns before the bar, slot and spawn logic, so all of them freeze.
      if (GameScene5.isTimeUp() || Math.abs(position - maxPosition) < 1024) {
        if (Math.abs(position - maxPosition) < 1024)
          position = maxPosition;
        // Until GameScene5.isLaunched() reports true, the rank for the current score is selected
        // and, with a full bar, an arc effect of radius width / 2 is added at the cursor.
        if (!GameScene5.isLaunched()) {
          GameScene5.selectOption(GameScene5.rankFor(computeScore()));
          if (position >= maxPosition)
            effects.addArc(cursorX, cursorY, 10, 0, width / 2, 0, 360, 3, 6, false);
        }
        // Leaving needs GameScene5.isTimedOut() with key 16 held, or GameScene5.isBonusReady();
        // otherwise 101 is returned, as on every other path.
        if ((GameScene5.isTimedOut() && Engine.isKeyDown(16)) || GameScene5.isBonusReady())
          return GameScene5.nextState(GameScene5.advanceLevel(computeScore(), true));
        else
          return 101;
      }
      int amount;
      switch (barMode) {
        case 1:
          // Moves one pixel per frame, and a remainder below 1024 is spent in one step. Example:
          // 11377 remaining moves 1024 for eleven frames, then 113.
          amount = remaining - 1024 >= 0 ? 1024 : remaining;
          remaining -= amount;
          if (remaining < 0) {
            barMode = 0;
            remaining = 0;
          } else {
            position = position + amount;
            // Overshoot is clamped and the fill stops; whatever is still in remaining carries into
            // the next fill or drain.
            if (position > maxPosition) {
              position = maxPosition;
              barMode = 0;
            }
          }
          break;
        case 2:
          if (position <= 0) {
            barMode = 0;
            remaining = 0;
          } else {
            amount = remaining - 1024 >= 0 ? 1024 : remaining;
            remaining -= amount;
            if (remaining < 0) {
              barMode = 0;
              remaining = 0;
            } else {
              position = position - amount;
              if (position <= 0) {
                position = 0;
                barMode = 0;
              }
            }
          }
          break;
      }
      // Slot pass: each active ring shrinks and is tested against its key, and each resolved row
      // counts TIMER_INDEX down and is freed once it drops below zero.
      for (int i = 0; i < slots.length; i++) {
        if (slots[i][0] == -1)
          continue;
        if (slots[i][STATE_INDEX] == 0) {
          // Shrinking comes before the key test, so the first judged radius is startHealth -
          // damage, for example 53 with damage 2.
          slots[i][HEALTH_INDEX] = slots[i][HEALTH_INDEX] - damage;
          // Each cell type 0 to 8 has its own key mask for Engine.isKeyPressed.
          switch (slots[i][TYPE_INDEX]) {
            case 0:
              if (Engine.isKeyPressed(512 * 1024))
                slots[i][STATE_INDEX] = 1;
              break;
            case 1:
              if (Engine.isKeyPressed(256))
                slots[i][STATE_INDEX] = 1;
              break;
            case 2:
              if (Engine.isKeyPressed(128 * 1024))
                slots[i][STATE_INDEX] = 1;
              break;
            case 3:
              if (Engine.isKeyPressed(64))
                slots[i][STATE_INDEX] = 1;
              break;
            case 4:
              if (Engine.isKeyPressed(32768))
                slots[i][STATE_INDEX] = 1;
              break;
            case 5:
              if (Engine.isKeyPressed(32))
                slots[i][STATE_INDEX] = 1;
              break;
            case 6:
              if (Engine.isKeyPressed(8192))
                slots[i][STATE_INDEX] = 1;
              break;
            case 7:
              if (Engine.isKeyPressed(128))
                slots[i][STATE_INDEX] = 1;
              break;
            case 8:
              if (Engine.isKeyPressed(2048))
                slots[i][STATE_INDEX] = 1;
              break;
          }
          if (slots[i][STATE_INDEX] == 1) {
            // Timing windows with the defaults from setUp (55/45/35): pressing above 45 is
            // early and stored as 1 (a miss), 36..45 is stored as 2, and 35 or below is stored as
            // 3 (the bonus case).
            if (slots[i][HEALTH_INDEX] > highThreshold) {
              GameScene5.drawLabel(slots[i][X_INDEX], slots[i][Y_INDEX], 1);
              slots[i][HIT_INDEX] = 1;
              setSlot(slots[i][TYPE_INDEX], 1);
            } else {
              if (slots[i][HEALTH_INDEX] > lowThreshold) {
                GameScene5.drawLabel(slots[i][X_INDEX], slots[i][Y_INDEX], 3);
                setSlot(slots[i][TYPE_INDEX], 2);
              } else {
                GameScene5.drawLabel(slots[i][X_INDEX], slots[i][Y_INDEX], 2);
                setSlot(slots[i][TYPE_INDEX], 3);
              }
            }
            // With countdown 10, the row is freed on the eleventh update after this.
            slots[i][TIMER_INDEX] = countdown;
          } else {
            // An unpressed ring that shrinks below 20 times out as a miss with label 0; FLAG_INDEX
            // -1 makes draw keep animation (type << 1) + 2.
            if (slots[i][HEALTH_INDEX] < 20) {
              GameScene5.drawLabel(slots[i][X_INDEX], slots[i][Y_INDEX], 0);
              slots[i][HIT_INDEX] = 1;
              slots[i][FLAG_INDEX] = -1;
              slots[i][STATE_INDEX] = 1;
              slots[i][TIMER_INDEX] = countdown;
              setSlot(slots[i][TYPE_INDEX], 1);
            }
          }
        } else {
          if (slots[i][STATE_INDEX] == 1) {
            slots[i][TIMER_INDEX]--;
            if (slots[i][TIMER_INDEX] < 0) {
              slots[i][HEALTH_INDEX] = 0;
              slots[i][0] = -1;
            }
          }
        }
      }
      switch (spawnPhase) {
        case 0:
          // Initial wait: phase 1 fires after initialDelay + 1 updates.
          tick = initialDelay;
          spawnPhase = 1;
          break;
        case 1:
          tick--;
          if (tick < 0) {
            tick = delay;
            spawnPhase = 2;
            // pick a pattern that has not been used yet
            do {
              // Draws again until it lands on a pattern whose usedFlags entry is 0.
              patternIndex = Engine.randomRange(0, patterns.length);
            } while (usedFlags[patternIndex] == 1);
            usedFlags[patternIndex] = 1;
            int length = patterns[patternIndex].length;
            // Clears results for the pattern's positions and writes 4 at index length, the marker
            // that inputState 1 reads after the last cell; pattern lengths are 3 or 4, well inside
            // the 10 entries.
            for (int i = 0; i < results.length; i++) {
              if (i == length) {
                results[i] = 4;
                break;
              }
              results[i] = 0;
            }
            step = 0;
          }
          break;
        case 2:
          tick--;
          if (tick < 0) {
            tick = delay;
            int kind = patterns[patternIndex][step];
            for (int i = 0; i < slots.length; i++) {
              // The first row whose column 0 is -1 takes the new cell.
              if (slots[i][0] == -1) {
                slots[i][0] = 1;
                slots[i][STATE_INDEX] = 0;
                // The ring starts at startHealth with HIT_INDEX -1 (no miss mark) and FLAG_INDEX
                // 1, which selects the pressed frame once the row is resolved.
                slots[i][HEALTH_INDEX] = startHealth;
                slots[i][ORDER_INDEX] = spawnCounter;
                slots[i][X_INDEX] = CELL_POSITIONS[kind << 1];
                slots[i][Y_INDEX] = CELL_POSITIONS[(kind << 1) + 1];
                slots[i][TYPE_INDEX] = kind;
                slots[i][HIT_INDEX] = -1;
                slots[i][FLAG_INDEX] = 1;
                spawnCounter++;
                break;
              }
            }
            step++;
            // After the last cell, phase 3 holds spawning until the cursor finishes the round.
            if (step >= patterns[patternIndex].length)
              spawnPhase = 3;
          }
          break;
      }
      switch (inputState) {
        case 1:
          // Nonzero means the ring at this position is resolved, or that stepIndex has reached the
          // 4 marker.
          if (results[stepIndex] != 0) {
            inputState = 2;
          }
          break;
        case 2:
          if (!patternDone) {
            Engine.startPath(cursorX, cursorY,
                CURSOR_POSITIONS[patterns[patternIndex][stepIndex] << 1],
                CURSOR_POSITIONS[(patterns[patternIndex][stepIndex] << 1) + 1],
                5);
          } else {
            // After the last cell, the cursor returns to targetX/targetY, which is cell 4's cursor
            // position (CURSOR_POSITIONS[8], [9]).
            Engine.startPath(cursorX, cursorY, targetX, targetY, 5);
          }
          inputState = 3;
          break;
        case 3:
          // Engine.stepPath writes the next cursor point into touchPoint and returns true when the
          // path is complete; the cursor copies that point every frame either way.
          if (Engine.stepPath(touchPoint)) {
            if (patternDone) {
              inputState = 5;
            } else {
              // Result 1 plays miss animation 22 and counts a miss, 3 counts a bonus hit, and 2
              // plays the same hit animation without counting anything.
              if (results[stepIndex] == 1) {
                cursor.setAnimation(22, 0, false);
                hitMarker.setAnimation(20, 0, false);
                hitFlag = false;
                missCount++;
                Engine.playFeedback();
              } else if (results[stepIndex] == 3) {
                hitCount++;
                Engine.playFeedback();
                cursor.setAnimation(21, 0, false);
                hitMarker.setAnimation(20, 0, false);
                hitFlag = true;
              } else {
                Engine.playFeedback();
                cursor.setAnimation(21, 0, false);
                hitMarker.setAnimation(20, 0, false);
                hitFlag = true;
              }
              inputState = 4;
            }
          }
          cursorX = touchPoint[0];
          cursorY = touchPoint[1];
          break;
        case 4:
          cursor.updateFrame(ticks);
          // On a hit, hitMarker animates too; on a miss only the cursor animates.
          if (hitFlag) {
            hitMarker.updateFrame(ticks);
          }
          if (cursor.isFinished()) {
            stepIndex++;
            cursor.setAnimation(21, 0, false);
            hitMarker.setAnimation(20, 0, false);
            if (hitFlag) {
              // Each judged cell adds maxPosition / speedDivisor to remaining, so about
              // speedDivisor hits fill an empty bar; a miss drains by the same amount.
              remaining = maxPosition / speedDivisor + remaining;
              barMode = 1;
            } else {
              remaining = maxPosition / speedDivisor + remaining;
              barMode = 2;
            }
            // patternDone is set only after the last cell's animation. State 1 then passes on the 4
            // written past the last cell, and state 2 sends the cursor home.
            if (!patternDone && stepIndex == patterns[patternIndex].length)
              patternDone = true;
            inputState = 1;
          }
          break;
        case 5:
          // Round reset once the cursor is home: animations rewind, results are cleared, and
          // spawning restarts from phase 0 if the spawn side is idle in phase 3.
          cursor.setAnimation(21, 0, false);
          hitMarker.setAnimation(20, 0, false);
          inputState = 1;
          stepIndex = 0;
          patternDone = false;
          if (spawnPhase == 3) {
            spawnPhase = 0;
          }
          for (int i = 0; i < results.length; i++) {
            results[i] = 0;
          }
          break;
      }
    }
    return 101;
  }

  @Override
  public final void dispose() {
    Engine.releaseSprite(49, 1);
    GameScene5.release();
    effects.clear();
    background = null;
    foreground = null;
    cursor = null;
    hitMarker = null;
    effect = null;
  }

  @Override
  public final void keyPressed(int keys) {
    Engine.handleKey(keys);
  }

  @Override
  public final void draw(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    background.paint(graphics);
    // Bar height in pixels; the bar grows upward from y 165, centered on x 50, the foreground's
    // offset.
    int height = position >> 10;
    // While draining, the bar flashes in solid barColor for three of every six frames.
    if (barMode == 2 && (frameCounter % 6) < 3) {
      graphics.setColor(barColor);
      graphics.fillRect(50 - (barWidth / 2), 165 - height, barWidth, height);
    } else {
      // Otherwise each one-pixel row gets its own color: red stays colorStart, blue rises by total
      // / height per row, and once blue passes 0xff the overflow is taken from green. With the
      // defaults, total is 0 + 222 + 222 = 444; at height 100 the step is 4, so row 56 gets blue
      // 257, clamped to 255, and green 253.
      int total = Math.abs(colorStart - colorMid) + Math.abs(colorEnd - colorAlt) +
          Math.abs(colorStep - alpha);
      // A zero height draws no rows and skips the division; heights above 444 give a step of 0 and
      // a single color.
      int stepDelta = height != 0 ? total / height : 0;
      for (int i = 0; i < height; i++) {
        int over;
        int blue = colorStep + stepDelta * i;
        if (blue > 0xff) {
          over = blue - 0xff;
          blue = 0xff;
        } else {
          over = 0;
        }
        graphics.setColor(
            colorStart,
            over > 0 ? colorEnd - over : colorEnd,
            blue);
        graphics.fillRect(50 - (barWidth / 2), 165 - i, barWidth, 1);
      }
    }
    foreground.paint(graphics);
    hitMarker.paint(graphics);
    if (!GameScene5.isLaunched()) {
      // The cursor offset is set again every frame from cursorX and cursorY.
      cursor.setOffset(cursorX, cursorY);
      cursor.paint(graphics);
    }
    if (!GameScene5.isLaunched()) {
      for (int i = 0; i < slots.length; i++) {
        if (slots[i][0] == -1)
          continue;
        effect.setOffset(0, 0);
        switch (slots[i][STATE_INDEX]) {
          case 0:
            int arcColor;
            // Ring color follows the thresholds update judges with: red while a press would count
            // as early, yellow for a hit, green for a bonus hit.
            if (slots[i][HEALTH_INDEX] > highThreshold)
              arcColor = 0xff0000;
            else if (slots[i][HEALTH_INDEX] > lowThreshold)
              arcColor = 0xffff00;
            else
              arcColor = 0x00ff00;
            // Three arcs one pixel apart in radius give the ring its thickness; the radius is the
            // slot's HEALTH_INDEX.
            Engine.drawArc(graphics, slots[i][X_INDEX], slots[i][Y_INDEX], slots[i][HEALTH_INDEX], arcColor, 0, 360);
            Engine.drawArc(graphics, slots[i][X_INDEX], slots[i][Y_INDEX], slots[i][HEALTH_INDEX] - 1, arcColor, 0, 360);
            Engine.drawArc(graphics, slots[i][X_INDEX], slots[i][Y_INDEX], slots[i][HEALTH_INDEX] - 2, arcColor, 0, 360);
            effect.setAnimation((slots[i][TYPE_INDEX] << 1) + 2, 0, false);
            effect.paint(graphics);
            break;
          case 1:
            if (slots[i][FLAG_INDEX] == 1) {
              effect.setAnimation((slots[i][TYPE_INDEX] << 1) + 3, 0, false);
            } else {
              effect.setAnimation((slots[i][TYPE_INDEX] << 1) + 2, 0, false);
            }
            effect.paint(graphics);
            // Early presses and time-outs set HIT_INDEX to 1, and they get animation 23 drawn just
            // off the cell position.
            if (slots[i][HIT_INDEX] == 1) {
              effect.setOffset(slots[i][X_INDEX] + 2, slots[i][Y_INDEX] + 1);
              effect.setAnimation(23, 0, false);
              effect.paint(graphics);
            }
            break;
        }
      }
    }
    GameScene5.paintLayer(graphics);
    effects.paint(graphics);
    GameScene5.paintStage(graphics);
  }

  @Override
  public final boolean setUp() {
    GameScene5.startLevel(8);
    Engine.setupStage(126, 45, 0);
    effects = new SpritePool(49, 1, 24, 4, 2);
    // Delay levels below 4 use the short set, mostly three-cell patterns; the long set is mostly
    // four-cell.
    if (GameScene5.getDelay() < 4)
      patterns = PATTERNS_SHORT;
    else
      patterns = PATTERNS_LONG;
    missCount = 0;
    hitCount = 0;
    usedFlags = new int[patterns.length];
    for (int i = 0; i < usedFlags.length; i++)
      usedFlags[i] = 0;
    startHealth = 55;
    highThreshold = 45;
    lowThreshold = 35;
    // speedDivisor sets how many hits fill the bar and damage how fast rings shrink; from 55, a
    // ring drops below 20 after 18 updates with damage 2 or 36 with damage 1.
    switch (GameScene5.getDelay()) {
      case 1:
        speedDivisor = 9;
        damage = 1;
        break;
      case 2:
        speedDivisor = 9;
        damage = 1;
        break;
      case 3:
        speedDivisor = 12;
        damage = 2;
        break;
      case 4:
        speedDivisor = 12;
        damage = 2;
        break;
      case 5:
        speedDivisor = 15;
        damage = 2;
        break;
    }
    background = new SpriteLayer();
    background.setPlane(49, 1);
    background.setAnimation(0, 0, true);
    foreground = new SpriteLayer();
    foreground.setPlane(49, 1);
    foreground.setAnimation(1, 0, true);
    foreground.setOffset(50, 165);
    foreground.computeBounds();
    // Bar length is the foreground sprite's height minus 8, shifted into fixed point; it reads the
    // static SpriteLayer.bounds, so it must come right after computeBounds.
    maxPosition = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] - 8;
    maxPosition <<= 10;
    cursor = new SpriteLayer();
    cursor.setPlane(49, 1);
    cursor.setAnimation(21, 0, false);
    cursor.setOffset(targetX, targetY);
    hitMarker = new SpriteLayer();
    hitMarker.setPlane(49, 1);
    hitMarker.setAnimation(20, 0, false);
    hitMarker.computeBounds();
    // Read the same way from hitMarker's bounds and used as the end arc's radius.
    width = SpriteLayer.bounds[2] - SpriteLayer.bounds[0];
    effect = new SpriteLayer();
    effect.setPlane(49, 1);
    position = 0;
    barMode = 0;
    // The cursor's home is cell 4's cursor position.
    targetX = CURSOR_POSITIONS[8];
    targetY = CURSOR_POSITIONS[9];
    cursorX = targetX;
    cursorY = targetY;
    inputState = 1;
    patternDone = false;
    stepIndex = 0;
    // Every row starts free and unresolved.
    for (int i = 0; i < slots.length; i++) {
      slots[i][0] = -1;
      slots[i][STATE_INDEX] = 0;
    }
    spawnCounter = 0;
    spawnPhase = 0;
    GameScene5.vibrate();
    return false;
  }

  public GameLevel () 
  {
    // touchPoint receives Engine.stepPath output; slots get one row for each of the nine grid
    // cells.
    touchPoint = new int[2];
    slots = new int[9][ROW_LENGTH];
  }
}
