/*
 * Runs a timing mini-game in which targets are placed in three columns and bounce vertically
 * between y 90 and 160. Pressing key 16 freezes the current target and judges it against the line
 * at y 125. update drives a state machine held in state8: states 0–2 take three shots, and state 8
 * waits. States 3–5 then replay each recorded shot by sweeping pieces across its column while a
 * board rectangle's width follows the sweep; state 7 restarts shooting for a second round and
 * state 6 ends play. Targets and pieces share one fixed-size slots table that spawnSlot fills and
 * drawLayer paints, and setUp must run before update or draw.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class ShooterScreen2 extends GameScene5 {
   private int delay;
   private int leftBound;
   private int rightBound;
   private int originX;
   private int rightX;
   private int originY;
   private int bottomY;
   private int areaWidth;
   private int areaHeight;
   private int spriteWidth;
   private int spriteHeight;
   private int columnSpacing;
   private int moveStep;
   private int hitWindow;
   private int threshold;
   private int hitCount;
   private int missCount;
   private int shotCount;
   private SpriteLayer backdrop;
   /**
    * Handle of the single rectangle added to board in setUp; its width tracks the replay sweep.
    */
   private int handle;
   /**
    * Current step of update's state machine; draw also reads it to decide whether the pointer and
    * targets are visible.
    */
   private int state8;
   private int currentSlot;
   private SpriteLayer cursor;
   private int shotsLeft;
   private int waveIndex;
   private int timer;
   private SpritePool board;
   /**
    * Stays true only while every shot of the current round is a hit, and decides whether the board
    * rectangle is shown.
    */
   private boolean shooting;
   /**
    * A row is free while its slotActive column is 0; only kind 0 and 1 rows are ever freed, when
    * the replay first reaches record 3.
    */
   private int[][] slots;
   private int[] currentCoords;
   /**
    * One row of kind, x and y in whole pixels per shot, in firing order across both rounds; setUp
    * marks unused rows with kind -1.
    */
   private int[][] records;
   private int[] position;
   private boolean firstWave;
   private int recordCount;
   private boolean replayDone;
   // Column indices into a slot row; column 0 holds the x position.
   private int slotY = 1;
   private int slotIndex = 2;
   private int slotSpeed = 3;
   private int slotFlag = 4;
   private int slotFlagTwo = 5;
   private int slotActive = 6;
   private int slotPhase = 7;
   private int slotKind = 8;
   private int slotDir = 9;
   private int slotTicks = 10;
   private int slotCount = 11;
   private int maxSlots = 80;
   /**
    * Target speed range in fixed point per update, so 5120 is 5 pixels; setUp replaces these by
    * difficulty.
    */
   private int randMin = 5120;
   private int randMax = 6144;
   /**
    * Shots the score expects; each one not fired costs 20 points.
    */
   private int totalShots = 6;

   // Positions are stored as fixed point with 10 fractional bits.
   private int spawnSlot(int kind, int x, int y) {
      int result;
      // Takes the first free row and returns its index, or -1 when all maxSlots rows are active.
      for(int index = 0; index < this.slots.length; ++index) {
         if(this.slots[index][this.slotActive] == 0) {
            int[] slot = this.slots[index];
            slot[0] = x << 10;
            this.slots[index][this.slotY] = y << 10;
            this.slots[index][this.slotIndex] = 0;
            this.slots[index][this.slotSpeed] = Engine.randomRange(this.randMin, this.randMax);
            this.slots[index][this.slotDir] = Engine.randomRange(0, 2);
            this.slots[index][this.slotFlag] = 0;
            this.slots[index][this.slotFlagTwo] = 0;
            this.slots[index][this.slotKind] = kind;
            this.slots[index][this.slotPhase] = 0;
            this.slots[index][this.slotActive] = 1;
            result = index;
            return result;
         }
      }

      result = -1;
      return result;
   }

   /**
    * Kinds 2 and up are clipped to the 140 by 70 area at (48, 87), and the full-screen clip is
    * restored afterwards.
    */
   private void drawLayer(Graphics g, int kind) {
      if(kind >= 2) {
         g.setClip(48, 87, 140, 70);
      }

      for(int index = 0; index < this.slots.length; ++index) {
         if(this.slots[index][this.slotActive] != 0 && this.slots[index][this.slotKind] == kind) {
            switch(this.slots[index][this.slotKind]) {
            case 0:
            case 1:
               this.backdrop.setAnimation(3, 0, false);
               break;
            case 2:
               this.backdrop.setAnimation(4, 0, false);
               // Kind 2 draws the frame given by slotTicks, so a piece shows frames 0 to 2 as
               // update ages it.
               this.backdrop.setFrame(this.slots[index][this.slotTicks]);
               break;
            case 3:
               this.backdrop.setAnimation(5, 0, false);
               break;
            case 4:
               this.backdrop.setAnimation(6, 0, false);
            }

            // Shifting by 10 turns fixed point into pixels, e.g. 128000 >> 10 = 125.
            this.backdrop.setOffset(this.slots[index][0] >> 10, this.slots[index][this.slotY] >> 10);
            this.backdrop.paint(g);
         }
      }

      if(kind >= 2) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      }

   }

   /**
    * Example: 5 hits, 1 miss and 6 shots give 100 - 25 + 20 = 95; 2 hits, no miss and 4 shots give
    * 100 + 8 - 40 = 68.
    */
   private int computeScore() {
      int score = 100 - this.missCount * 25 + (this.hitCount << 2);
      if(this.totalShots - this.shotCount > 0) {
         score -= (this.totalShots - this.shotCount) * 20;
      }

      return GameScene5.clamp100(score);
   }

   private void paintPointer(Graphics g) {
      // Animation 2 is the area frame whose bounds set originX, rightX, originY and bottomY in
      // setUp; the cursor is drawn just outside both sides at its vertical middle.
      this.backdrop.setAnimation(2, 0, false);
      this.backdrop.setOffset(0, 0);
      this.backdrop.paint(g);
      this.cursor.setOffset(this.originX - this.spriteWidth / 2, this.originY + this.areaHeight / 2);
      this.cursor.paint(g);
      this.cursor.setOffset(this.rightX + this.spriteWidth / 2, this.originY + this.areaHeight / 2);
      this.cursor.paint(g);
   }

   @Override
   public final int update(int frame) {
      GameScene5.updateStage(frame);
      Engine.updatePopups();
      Engine.updateEffects(frame);
      this.board.tick(frame);
      // Stage, popups, effects and board advance on every call, but the game logic runs only while
      // GameScene5.isFinished() reports true; otherwise 101 is returned.
      if(GameScene5.isFinished()) {
         if(this.state8 != 7 && this.state8 != 8) {
            // The cursor animation pauses during the blinking states 7 and 8.
            this.cursor.updateFrame(frame);
         }

         int index;
         for(index = 0; index < this.slots.length; ++index) {
            if(this.slots[index][this.slotActive] != 0) {
               // Targets in phase 0 bounce between y 90 and 160 at slotSpeed; at 5120 they move 5
               // pixels per update, crossing the range in 14 updates. Phase 1 freezes them.
               if(this.slots[index][this.slotKind] < 2) {
                  switch(this.slots[index][this.slotPhase]) {
                  case 0:
                     if(this.slots[index][this.slotDir] == 0) {
                        this.slots[index][this.slotY] -= this.slots[index][this.slotSpeed];
                        if(this.slots[index][this.slotY] < 90 << 10) {
                           this.slots[index][this.slotY] = 90 << 10;
                           this.slots[index][this.slotDir] = 1;
                        }
                     } else {
                        this.slots[index][this.slotY] += this.slots[index][this.slotSpeed];
                        if(this.slots[index][this.slotY] > 160 << 10) {
                           this.slots[index][this.slotY] = 160 << 10;
                           this.slots[index][this.slotDir] = 0;
                        }
                     }
                  }
               } else {
                  // Other kinds count slotTicks up to 2 and then stop.
                  switch(this.slots[index][this.slotPhase]) {
                  case 0:
                     this.slots[index][this.slotTicks]++;
                     if(this.slots[index][this.slotTicks] == 2) {
                        this.slots[index][this.slotPhase] = 1;
                     }
                  }
               }
            }
         }

         int kind;
         int posX;
         int posY;
         int distance;
         int screenX;
         int screenY;
         switch(this.state8) {
         case 0:
            this.shotsLeft = 3;
            this.shooting = true;
            this.state8 = 1;
            break;
         case 1:
            // shotsLeft is 3, 2, 1 here, so the targets stand one, two and three column spacings
            // right of originX.
            screenX = this.originX + this.columnSpacing * (4 - this.shotsLeft);
            screenY = Engine.randomRange(this.originY, this.bottomY);
            this.currentSlot = this.spawnSlot(0, screenX, screenY);
            --this.shotsLeft;
            this.state8 = 2;
            break;
         case 2:
            if(Engine.isKeyPressed(16)) {
               kind = this.slots[this.currentSlot][this.slotKind];
               posX = this.slots[this.currentSlot][0];
               posY = this.slots[this.currentSlot][this.slotY];
               // Pixel distance from y 125, the midpoint of the bounce range.
               distance = Math.abs(posY - (125 << 10)) >> 10;
               screenX = posX >> 10;
               screenY = posY >> 10;
               // A hit needs the target within hitWindow of the centre. With areaHeight 40 that
               // is 20 pixels, and the miss threshold is then 30 pixels from the nearer bound.
               if(distance <= this.hitWindow) {
                  Engine.spawnEffect(screenX, screenY, 61, 1, 8);
                  Engine.spawnPopup(screenX, screenY, 0, -12, 1, 2);
                  ++this.hitCount;
               } else {
                  // A non-hit is measured against the nearer end of the bounce range; farther ones
                  // add to neither count. Any non-hit clears shooting.
                  if(posY > 125 << 10) {
                     distance = Math.abs(posY - (160 << 10));
                  } else {
                     distance = Math.abs(posY - (90 << 10));
                  }

                  if(distance >> 10 <= this.threshold) {
                     Engine.spawnPopup(screenX, screenY, 0, -12, 1, 1);
                     ++this.missCount;
                  }

                  this.shooting = false;
               }

               posX = posX >> 10;
               posY = posY >> 10;
               // The row index equals shot order, which the replay reads through waveIndex.
               this.records[this.recordCount][0] = kind;
               this.records[this.recordCount][1] = posX;
               this.records[this.recordCount][2] = posY;
               ++this.recordCount;
               // Phase 1 stops this target in the bounce loop above.
               this.slots[this.currentSlot][this.slotPhase] = 1;
               if(this.shotsLeft > 0) {
                  this.state8 = 1;
               } else {
                  // After the third shot, state 8 waits 21 updates (timer 20 counting below 0).
                  this.delay = 0;
                  this.timer = 20;
                  this.state8 = 8;
               }

               ++this.shotCount;
               // Clearing key 16 keeps one press from firing more than one shot.
               Engine.resetKey(16);
            }
            break;
         case 3:
            --this.delay;
            if(this.delay < 0) {
               int wave = this.waveIndex;
               this.currentCoords[0] = this.records[wave][0];
               this.currentCoords[1] = this.records[wave][1];
               this.currentCoords[2] = this.records[wave][2];
               this.position[0] = this.currentCoords[1];
               this.position[1] = this.currentCoords[2];
               // The sweep runs from half a column spacing left of the recorded x to half a
               // spacing right.
               this.leftBound = this.position[0] - this.columnSpacing / 2;
               this.rightBound = this.position[0] + this.columnSpacing / 2;
               // Records 0–2 replay as trails. Reaching record 3 the first time hides the targets,
               // undoes the coming increment so that record is reloaded later, and restarts
               // shooting via state 7. Records 3–5 replay as bursts, then state 6 ends.
               if(this.waveIndex < 3) {
                  this.state8 = 4;
               } else if(this.firstWave && this.waveIndex == 3) {
                  for(index = 0; index < this.slots.length; ++index) {
                     if(this.slots[index][this.slotActive] != 0 && this.slots[index][this.slotKind] < 2) {
                        this.slots[index][this.slotActive] = 0;
                     }
                  }

                  this.firstWave = false;
                  --this.waveIndex;
                  this.board.deactivate(this.handle);
                  this.timer = 20;
                  this.state8 = 7;
               } else if(this.waveIndex < 6) {
                  this.state8 = 5;
               } else {
                  this.board.deactivate(this.handle);
                  this.state8 = 6;
               }

               ++this.waveIndex;
            }
            break;
         case 4:
            --this.delay;
            if(this.delay < 0) {
               // Every third update (delay 2 counted below 0) drops a piece at leftBound and steps
               // by moveStep. Example: areaWidth 160 gives spacing 40 and step 10, so pieces land
               // at x-20, x-10, x, x+10 and x+20.
               this.spawnSlot(2, this.leftBound, this.position[1] + Engine.randomRange(-5, 5));
               this.leftBound += this.moveStep;
               // The rectangle starts at x 48, so its right edge follows leftBound.
               this.board.setWidth(this.handle, this.leftBound - 48);
               if(this.leftBound > this.rightBound) {
                  this.state8 = 3;
               } else {
                  this.delay = 2;
               }
            }
            break;
         case 5:
            --this.delay;
            if(this.delay < 0) {
               // Like state 4, but each step spawns three pieces above, at and below the recorded
               // y, spread by half of spriteHeight.
               this.spawnSlot(Engine.randomRange(3, 5), this.leftBound + Engine.randomRange(-5, 5), this.position[1] + this.spriteHeight / 2 + Engine.randomRange(-5, 5));
               this.spawnSlot(Engine.randomRange(3, 5), this.leftBound + Engine.randomRange(-5, 5), this.position[1] + Engine.randomRange(-5, 5));
               this.spawnSlot(Engine.randomRange(3, 5), this.leftBound + Engine.randomRange(-5, 5), this.position[1] - this.spriteHeight / 2 + Engine.randomRange(-5, 5));
               this.leftBound += this.moveStep;
               this.board.setWidth(this.handle, this.leftBound - 48);
               if(this.leftBound > this.rightBound) {
                  this.state8 = 3;
               } else {
                  this.delay = 2;
               }
            }
            break;
         case 6:
            this.replayDone = true;
            break;
         case 7:
            --this.timer;
            if(this.timer < 0) {
               this.state8 = 0;
            }
            break;
         case 8:
            --this.timer;
            if(this.timer < 0) {
               // The rectangle appears, 1 pixel wide, only after a round of all hits.
               if(this.shooting) {
                  this.board.setWidth(this.handle, 1);
                  this.board.activate(this.handle);
               }

               this.state8 = 3;
            }
         }

         // Unless GameScene5.isLaunched() holds, the rank is chosen from the score. The scene then
         // leaves through nextState on key 16 after timing out or when the bonus is ready.
         if(GameScene5.isTimeUp() || this.replayDone) {
            if(!GameScene5.isLaunched()) {
               GameScene5.selectOption(GameScene5.rankFor(this.computeScore()));
            }

            return GameScene5.isTimedOut() && Engine.isKeyPressed(16) || GameScene5.isBonusReady() ? GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), true)) : 101;
         }
      }

      return 101;
   }

   @Override
   public final void dispose() {
      // draw and update dereference backdrop and cursor, so neither may run after this.
      Engine.releaseSprite(61, 1);
      this.board.clear();
      Engine.clearEffects();
      Engine.clearPopups();
      this.backdrop = null;
      this.cursor = null;
   }

   @Override
   public final void keyPressed(int keys) {
      Engine.handleKey(keys);
   }

   @Override
   public final void draw(Graphics g) {
      // Back to front: background, clipped replay pieces, pointer and targets, board, effects,
      // popups, stage overlay.
      g.setColor(0);
      g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.backdrop.setAnimation(0, 0, false);
      this.backdrop.setOffset(0, 0);
      this.backdrop.paint(g);
      this.drawLayer(g, 2);
      this.drawLayer(g, 3);
      this.drawLayer(g, 4);
      switch(this.state8) {
      case 0:
      case 1:
      case 2:
         this.paintPointer(g);
         this.drawLayer(g, 0);
         this.drawLayer(g, 1);
         break;
      // State 3 is entered with delay 0 from state 8 and below 0 from states 4 and 5, so targets
      // stay hidden during replay.
      case 3:
         if(this.delay > 0) {
            this.paintPointer(g);
            this.drawLayer(g, 0);
            this.drawLayer(g, 1);
         }
         break;
      case 7:
      case 8:
         // Blinks, showing on 3 of every 5 timer values.
         if(this.timer % 5 < 3) {
            this.paintPointer(g);
            this.drawLayer(g, 0);
            this.drawLayer(g, 1);
         }
      }

      this.board.paint(g);
      Engine.paintEffects(g);
      Engine.paintPopups(g);
      GameScene5.paintStage(g);
   }

   @Override
   public final boolean setUp() {
      GameScene5.startLevel(20);
      Engine.setMaxEffects(3);
      Engine.setMaxPopups(3);
      this.board = new SpritePool(61, 1, 7, 4, 2);
      this.backdrop = new SpriteLayer();
      this.backdrop.setPlane(61, 1);
      this.backdrop.setAnimation(2, 0, false);
      // computeBounds writes the static SpriteLayer.bounds, so each read must come before the next
      // computeBounds call overwrites it.
      this.backdrop.computeBounds();
      this.originX = SpriteLayer.bounds[0];
      this.rightX = SpriteLayer.bounds[2];
      this.originY = SpriteLayer.bounds[1];
      this.bottomY = SpriteLayer.bounds[3];
      this.areaWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
      this.areaHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.cursor = new SpriteLayer();
      this.cursor.setPlane(61, 1);
      this.cursor.setAnimation(1, 0, true);
      this.cursor.computeBounds();
      this.spriteWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
      // spriteHeight comes from frame 2 of the animation drawLayer uses for kind 2.
      this.backdrop.setAnimation(4, 2, false);
      this.backdrop.computeBounds();
      this.spriteHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.hitWindow = this.areaHeight / 2;
      // The miss threshold is 1.5 times hitWindow.
      this.threshold = this.hitWindow + (this.hitWindow >> 1);
      this.missCount = 0;
      this.hitCount = 0;
      this.shotCount = 0;
      // Difficulty 1–2 gives 2–3 pixels per update, 3–4 gives 5–6 and 5 gives 5–10; other values
      // keep the current fields.
      switch(GameScene5.getDelay()) {
      case 1:
      case 2:
         this.randMin = 2048;
         this.randMax = 3072;
         break;
      case 3:
      case 4:
         this.randMin = 5120;
         this.randMax = 6144;
         break;
      case 5:
         this.randMin = 5120;
         this.randMax = 10240;
      }

      // Rows start zero-filled, so every slot starts inactive.
      this.slots = (int[][])Array.newInstance(Integer.TYPE, new int[]{this.maxSlots, this.slotCount});
      this.records = (int[][])Array.newInstance(Integer.TYPE, new int[]{this.maxSlots, 3});
      this.currentCoords = new int[3];
      this.position = new int[2];
      this.waveIndex = 0;

      for(int index = 0; index < this.records.length; ++index) {
         this.records[index][0] = -1;
      }

      this.recordCount = 0;
      this.firstWave = true;
      this.columnSpacing = this.areaWidth / 4;
      this.moveStep = this.columnSpacing / 4;
      this.timer = 20;
      this.replayDone = false;
      this.state8 = 0;
      // A rectangle from x 48, centred on y 125 and twice areaHeight tall, kept inactive until a
      // perfect round.
      this.handle = this.board.addRect(48, 125 - this.areaHeight, 1, this.areaHeight << 1, 5, 0, 0, false);
      this.board.deactivate(this.handle);
      return false;
   }
}
