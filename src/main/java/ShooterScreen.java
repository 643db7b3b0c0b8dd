/*
 * Runs a timed minigame scene. Waves of objects are flung upward from a layer near the bottom of
 * the play area and fall back under gravity. In each round one object is marked, a tracking shot
 * homes in on it, and the player fires a cannon that sweeps left to catch it. setUp sizes
 * everything from sprite bounds and the difficulty setting. Each frame, update advances a round
 * phase (spawning) and a shot phase (cannon) over the shared objects and shots tables, and draw
 * paints them. Positions in both tables are fixed point with 10 fractional bits, and hits and
 * misses feed getScore when time runs out.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class ShooterScreen extends GameScene5 {
   /**
    * The four cannon offset fields are the cannon sprite's bounding box relative to its anchor,
    * read in setUp and used only for the catch test.
    */
   private int cannonTopOffset;
   private int cannonBottomOffset;
   /**
    * Frames left before held objects are released; set to 15, it releases on the 16th frame
    * because the check is below zero.
    */
   private int countdown;
   private int frameCounter;
   /**
    * Each miss costs 10 points in getScore.
    */
   private int missCount;
   private int hitCount;
   /**
    * Catches needed to avoid the 30-point penalty per shortfall; stays 0 if the delay setting is
    * outside 1 to 5.
    */
   private int targetHits;
   private SpriteLayer background;
   /**
    * Y anchor of the layer sprite, in pixels; startRound puts its bottom edge at 224, and a launch
    * raises it by rowStep for one frame.
    */
   private int layerY;
   /**
    * Height of the layer sprite in pixels.
    */
   private int rowStep;
   private int layerLeft;
   private SpriteLayer enemyLayer;
   private SpriteLayer cannonLayer;
   private SpriteLayer messageLayer;
   /**
    * Round phase: 0 waits for the launch key, 1 launches the second wave on the next frame, and 2
    * lasts until startRound sets it back to 0.
    */
   private int phase;
   /**
    * Marks still allowed this round; startRound sets it to 1, so markTarget marks one object per
    * round.
    */
   private int spawnsLeft;
   /**
    * Falling objects that were never released vanish once their pixel y passes this line.
    */
   private int groundY;
   /**
    * Width of the object sprite, used as the column step in spawnWave.
    */
   private int spawnSpacing;
   private int targetLeftOffset;
   private int targetRightOffset;
   private int targetTopOffset;
   private int targetBottomOffset;
   /**
    * Cannon state: 0 idle, 1 armed, 2 sweeping left, 3 waiting, 4 returning, 5 countdown, 6
    * waiting for the field to empty.
    */
   private int shotPhase;
   /**
    * Cannon position in whole pixels, unlike the fixed-point tables.
    */
   private int cannonX;
   private int cannonY;
   private int cannonHeight;
   private int cannonLeftOffset;
   private int cannonRightOffset;
   private int centerX;
   // Per object: [0] x, [1] y (fixed point, 10 fractional bits), [2] active, [3] x acceleration,
   // [4] y acceleration, [5] max x speed, [6] max y speed, [7] type (3 = marked target),
   // [8] motion kind (2 = drifts to the centre), [9] x speed, [10] y speed,
   // [11] drift started, [12] held by the cannon, [13] released by the cannon.
   private int[][] objects;
   /**
    * Scratch position reused by update, holding either fixed-point or pixel values depending on
    * the step.
    */
   private int[] tmpPos;
   /**
    * Whether the last release carried a caught object; phase 6 turns it into a hit.
    */
   private boolean lastHit;
   // Per shot: [0] active, [1] x, [2] y, [3] target x, [4] target y, [5] speed,
   // [6] locked on, [7] target object index, [8] hidden.
   private int[][] shots;
   private boolean showGuides;
   private int layerRight;
   private boolean showEffects;
   private int layerTop;
   private int layerBottom;
   /**
    * Cannon rest position, leftmost reach and pixels moved per frame; moveStep is overwritten by
    * the difficulty setting.
    */
   private int startX = 210;
   private int minX = 72;
   private int startY = 155;
   private int moveStep = 30;

   /**
    * Example: with targetHits 4, hitCount 2 and missCount 1, the score is 100 - 10 - 60 = 30
    * before clamping.
    */
   private int getScore() {
      int score = 100 - this.missCount * 10;
      if (this.targetHits - this.hitCount > 0) {
         score -= (this.targetHits - this.hitCount) * 30;
      }

      return GameScene5.clamp100(score);
   }

   /**
    * Stops at the first active slot; held and released objects count as active.
    */
   private boolean noActiveObjects() {
      boolean none = true;

      for(int i = 0; i < this.objects.length; ++i) {
         if (this.objects[i][2] != 0) {
            none = false;
            break;
         }
      }

      return none;
   }

   /**
    * Touches neither table, so it can run before they are allocated in setUp.
    */
   private void startRound() {
      this.centerX = Engine.screenWidth / 2;
      this.layerY = 224 - this.layerBottom;
      this.phase = 0;
      this.spawnsLeft = 1;
      this.messageLayer.setAnimation(9, 0, true);
   }

   /**
    * Converts the cannon's pixel position to fixed point, so carried objects stay exactly on it.
    */
   private void moveHeldObjects() {
      for(int i = 0; i < this.objects.length; ++i) {
         if (this.objects[i][2] != 0 && this.objects[i][12] != 0) {
            this.objects[i][0] = this.cannonX << 10;
            this.objects[i][1] = this.cannonY << 10;
         }
      }

   }

   /**
    * Fills columns across the layer's width, three objects per column, starting half a spacing in
    * from each edge. Example: bounds -40..39 and spacing 20 give columns at centre -30, -10 and
    * +10, so 9 objects. Objects that find no free slot among the 40 are dropped. Side 1 draws a
    * stronger upward speed.
    */
   private void spawnWave(int side) {
      int x = this.centerX + this.layerLeft + this.spawnSpacing / 2;

      for(int lastX = this.centerX + this.layerRight - this.spawnSpacing / 2; x <= lastX; x += this.spawnSpacing) {
         for(int n = 0; n < 3; ++n) {
            int posX = x << 10;
            // The shift applies to the whole sum, so the random offset within the layer is in
            // pixels too.
            int posY = this.layerY + Engine.randomRange(this.layerTop, this.layerBottom) << 10;
            int speedY;
            if (side == 0) {
               speedY = Engine.randomRange(-14336, -18432);
            } else {
               speedY = Engine.randomRange(-18432, -20480);
            }

            int type = Engine.randomRange(0, 3);

            // first free slot
            int slot;
            for(slot = 0; slot < this.objects.length && this.objects[slot][2] != 0; ++slot) {
               ;
            }

            if (slot < this.objects.length) {
               this.objects[slot][0] = posX;
               this.objects[slot][1] = posY;
               this.objects[slot][9] = 0;
               this.objects[slot][10] = speedY;
               this.objects[slot][3] = 0;
               // 1024 is one pixel per frame added each frame, pulling downward; 20480 caps both
               // speeds at 20 pixels per frame.
               this.objects[slot][4] = 1024;
               this.objects[slot][5] = 20480;
               this.objects[slot][6] = 20480;
               this.objects[slot][7] = type;
               this.objects[slot][11] = 0;
               // Kind 2 makes the object drift toward the centre in update.
               this.objects[slot][8] = Engine.randomRange(0, 3);
               this.objects[slot][2] = 1;
               this.objects[slot][12] = 0;
               this.objects[slot][13] = 0;
            }
         }
      }

   }

   private void resetCannon() {
      this.cannonLayer.setAnimation(12, 0, false);
      this.cannonX = this.startX;
      this.cannonY = this.startY;
      this.shotPhase = 0;
   }

   /**
    * Needs at least one active, rising, unmarked object, which holds right after spawnWave; the
    * loop ends only when it picks one.
    */
   private void markTarget(int round) {
      if (this.spawnsLeft > 0) {
         // pick a rising object that is not yet a target
         int target;
         do {
            target = Engine.randomRange(0, this.objects.length);
         } while(this.objects[target][2] == 0 || this.objects[target][7] == 3 || this.objects[target][10] >= 0);

         // Gives every marked target the same 16-pixel-per-frame rise.
         this.objects[target][10] = -16384;
         this.objects[target][7] = 3;

         int slot;
         for(slot = 0; slot < this.shots.length && this.shots[slot][0] != 0; ++slot) {
            ;
         }

         if (slot < this.shots.length) {
            this.shots[slot][0] = 1;
            // The shot starts at one of the four screen corners, chosen per axis.
            if (Engine.randomRange(0, 2) == 0) {
               this.shots[slot][1] = Engine.screenWidth << 10;
            } else {
               this.shots[slot][1] = 0;
            }

            if (Engine.randomRange(0, 2) == 0) {
               this.shots[slot][2] = Engine.screenHeight << 10;
            } else {
               this.shots[slot][2] = 0;
            }

            this.shots[slot][7] = target;
            this.shots[slot][6] = 0;
            // 20 pixels per frame on each axis.
            this.shots[slot][5] = 20480;
            this.shots[slot][8] = 0;
         }

         --this.spawnsLeft;
      }

   }

   /**
    * Each frame runs the round phase, object motion and the time-up check, then shot tracking and
    * the cannon phase; the last two stop once time is up.
    */
   @Override
   public final int update(int delta) {
      GameScene5.updateStage(delta);
      ++this.frameCounter;
      Engine.updatePopups();
      if (GameScene5.isFinished()) {
         switch(this.phase) {
            case 0:
               if (!GameScene5.isLaunched()) {
                  this.messageLayer.updateFrame(delta);
                  // Key 256 starts a round; resetting it keeps a held key from firing again.
                  if (Engine.isKeyPressed(256)) {
                     Engine.resetKey(256);
                     this.layerY -= this.rowStep;
                     this.spawnWave(0);
                     // Half the time the target is marked from the first wave; otherwise
                     // spawnsLeft is still 1 and phase 1 marks one from the second wave.
                     if (Engine.randomRange(0, 2) == 0) {
                        this.markTarget(0);
                     }

                     this.phase = 1;
                  }
               }
               break;
            case 1:
               this.layerY += this.rowStep;
               this.spawnWave(1);
               this.markTarget(1);
               this.phase = 2;
               break;
            case 2:
               // Phase 2 calls no markTarget, so this leaves the round with no further marks until
               // startRound.
               this.spawnsLeft = 1;
         }

         // Free objects move by their speed first, then gain their acceleration, and each axis
         // speed is clamped to its maximum either way; held objects are skipped.
         for(int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i][2] != 0 && this.objects[i][12] == 0) {
               this.objects[i][0] += this.objects[i][9];
               this.objects[i][1] += this.objects[i][10];
               this.objects[i][9] += this.objects[i][3];
               this.objects[i][10] += this.objects[i][4];
               if (this.objects[i][9] > 0 && this.objects[i][9] > this.objects[i][5]) {
                  this.objects[i][9] = this.objects[i][5];
               }

               if (this.objects[i][9] < 0 && this.objects[i][9] < -this.objects[i][5]) {
                  this.objects[i][9] = -this.objects[i][5];
               }

               if (this.objects[i][10] > 0 && this.objects[i][10] > this.objects[i][6]) {
                  this.objects[i][10] = this.objects[i][6];
               }

               if (this.objects[i][10] < 0 && this.objects[i][10] < -this.objects[i][6]) {
                  this.objects[i][10] = -this.objects[i][6];
               }

               // Released objects (flag 13) fall past groundY down to 224 before vanishing.
               if (this.objects[i][10] > 0 && this.objects[i][13] == 0 && this.objects[i][1] >> 10 > this.groundY) {
                  this.objects[i][2] = 0;
               }

               if (this.objects[i][10] > 0 && this.objects[i][13] == 1 && this.objects[i][1] >> 10 > 224) {
                  this.objects[i][2] = 0;
               }

               // The first drifting frame sets an x speed that reaches the centre in 40 to 80
               // frames. Example: centre 120 and x 60 with divisor 50 give 61440 / 50 = 1228,
               // about 1.2 pixels per frame; crossing the centre stops the drift.
               if (this.objects[i][8] == 2) {
                  if (this.objects[i][11] == 0) {
                     int targetX = this.centerX << 10;
                     int currentX = this.objects[i][0];
                     this.objects[i][9] = (targetX - currentX) / Engine.randomRange(40, 80);
                     this.objects[i][11] = 1;
                  } else if (this.objects[i][9] > 0 && this.objects[i][0] >= this.centerX << 10) {
                     this.objects[i][9] = 0;
                  } else if (this.objects[i][9] < 0 && this.objects[i][0] <= this.centerX << 10) {
                     this.objects[i][9] = 0;
                  }
               }
            }
         }

         // Objects keep moving after time runs out, but shots and the cannon freeze because of the
         // return below.
         if (GameScene5.isTimeUp()) {
            if (!GameScene5.isLaunched()) {
               GameScene5.selectOption(GameScene5.rankFor(this.getScore()));
            }

            // Leaves the scene once the timeout has passed and key 16 is pressed, or a bonus is
            // ready; otherwise stays with 101.
            return GameScene5.isTimedOut() && Engine.isKeyPressed(16) || GameScene5.isBonusReady() ? GameScene5.nextState(GameScene5.advanceLevel(this.getScore(), true)) : 101;
         }

         // Each axis steps by the shot speed toward the target's current position and is clamped
         // so it never passes it; landing exactly on the target triggers the lock. Example: x 0
         // toward 51200 at speed 20480 goes 20480, 40960, 51200 in three frames.
         for(int i = 0; i < this.shots.length; ++i) {
            if (this.shots[i][0] != 0) {
               int target = this.shots[i][7];
               boolean targetAlive;
               if (this.objects[target][2] != 0) {
                  this.tmpPos[0] = this.objects[target][0];
                  this.tmpPos[1] = this.objects[target][1];
                  targetAlive = true;
               } else {
                  targetAlive = false;
               }

               if (targetAlive) {
                  this.shots[i][3] = this.tmpPos[0];
                  this.shots[i][4] = this.tmpPos[1];
                  if (this.shots[i][1] > this.shots[i][3]) {
                     this.shots[i][1] -= this.shots[i][5];
                     if (this.shots[i][1] < this.shots[i][3]) {
                        this.shots[i][1] = this.shots[i][3];
                     }
                  } else if (this.shots[i][1] < this.shots[i][3]) {
                     this.shots[i][1] += this.shots[i][5];
                     if (this.shots[i][1] > this.shots[i][3]) {
                        this.shots[i][1] = this.shots[i][3];
                     }
                  }

                  if (this.shots[i][2] > this.shots[i][4]) {
                     this.shots[i][2] -= this.shots[i][5];
                     if (this.shots[i][2] < this.shots[i][4]) {
                        this.shots[i][2] = this.shots[i][4];
                     }
                  } else if (this.shots[i][2] < this.shots[i][4]) {
                     this.shots[i][2] += this.shots[i][5];
                     if (this.shots[i][2] > this.shots[i][4]) {
                        this.shots[i][2] = this.shots[i][4];
                     }
                  }

                  // The lock happens once per shot, and any shot locking arms the shared cannon.
                  if (this.shots[i][6] == 0 && this.shots[i][1] == this.shots[i][3] && this.shots[i][2] == this.shots[i][4]) {
                     this.shotPhase = 1;
                     this.shots[i][6] = 1;
                  }
               } else {
                  // A shot whose target is gone is dropped.
                  this.shots[i][0] = 0;
               }
            }
         }

         switch(this.shotPhase) {
            default:
               break;
            case 1:
               if (Engine.isKeyPressed(16)) {
                  Engine.resetKey(16);
                  this.shotPhase = 2;
               } else if (this.noActiveObjects()) {
                  ++this.missCount;
                  Engine.spawnPopup(this.cannonX, this.cannonY - this.cannonHeight, 0, -10, 1, 1);
                  this.startRound();
                  this.resetCannon();
               }
               break;
            case 2:
               // move the cannon left until it catches a marked target or reaches its limit
               boolean caught = false;

               // The cannon moves one pixel at a time, so a fast sweep cannot skip over a target;
               // it covers at most moveStep pixels per frame.
               for(int step = 0; step < this.moveStep; ++step) {
                  --this.cannonX;

                  for(int j = 0; j < this.objects.length; ++j) {
                     if (this.objects[j][2] != 0 && this.objects[j][7] == 3) {
                        this.tmpPos[0] = this.objects[j][0] >> 10;
                        this.tmpPos[1] = this.objects[j][1] >> 10;
                        if (Engine.rectsIntersect(this.tmpPos[0] + this.targetLeftOffset, this.tmpPos[0] + this.targetRightOffset, this.tmpPos[1] + this.targetTopOffset, this.tmpPos[1] + this.targetBottomOffset, this.cannonX + this.cannonLeftOffset, this.cannonX + this.cannonRightOffset, this.cannonY + this.cannonTopOffset, this.cannonY + this.cannonBottomOffset)) {
                           this.objects[j][12] = 1;
                           // Held objects skip the motion loop, and moveHeldObjects keeps them on
                           // the cannon.
                           this.objects[j][1] = this.cannonY << 10;

                           for(int k = 0; k < this.shots.length; ++k) {
                              if (this.shots[k][0] != 0 && j == this.shots[k][7]) {
                                 this.shots[k][8] = 1;
                              }
                           }

                           caught = true;
                           break;
                        }
                     }
                  }

                  if (caught) {
                     this.cannonLayer.setAnimation(13, 0, false);
                     // tmpPos still holds the caught object's pixel position because the loop
                     // broke right after the test, so the cannon snaps onto it.
                     this.cannonX = this.tmpPos[0];
                     this.shotPhase = 3;
                     break;
                  }

                  if (this.cannonX < this.minX) {
                     this.cannonX = this.minX;
                     this.cannonLayer.setAnimation(13, 0, false);
                     this.shotPhase = 3;
                     break;
                  }
               }
               break;
            case 3:
               // The cannon waits until every active object still in play is a marked target,
               // meaning all unmarked objects have fallen away.
               boolean onlyTargetsLeft = true;
               int index = 0;

               while(true) {
                  if (index >= this.objects.length) {
                     break;
                  }

                  if (this.objects[index][2] != 0 && this.objects[index][7] != 3) {
                     onlyTargetsLeft = false;
                     break;
                  }

                  ++index;
               }

               if (onlyTargetsLeft) {
                  this.shotPhase = 4;
               }
               break;
            case 4:
               // Carries held objects right at moveStep pixels per frame, then clamps at startX.
               this.cannonX += this.moveStep;
               this.moveHeldObjects();
               if (this.cannonX > this.startX) {
                  this.cannonX = this.startX;
                  this.moveHeldObjects();
                  this.countdown = 15;
                  this.shotPhase = 5;
               }
               break;
            case 5:
               --this.countdown;
               if (this.countdown < 0) {
                  this.cannonLayer.setAnimation(12, 0, false);
                  boolean released = false;

                  // Only x speed and acceleration are cleared; the y speed saved at the catch
                  // resumes, since held objects skipped the motion loop.
                  for(int i = 0; i < this.objects.length; ++i) {
                     if (this.objects[i][2] != 0 && this.objects[i][12] != 0) {
                        this.objects[i][12] = 0;
                        this.objects[i][0] = this.cannonX << 10;
                        this.objects[i][9] = 0;
                        this.objects[i][3] = 0;
                        this.objects[i][13] = 1;
                        released = true;
                     }
                  }

                  if (released) {
                     this.lastHit = true;
                  } else {
                     this.lastHit = false;
                     ++this.missCount;
                     Engine.spawnPopup(this.cannonX, this.cannonY - this.cannonHeight, 0, -10, 1, 0);
                  }

                  this.shotPhase = 6;
               }
               break;
            case 6:
               // A hit is counted only after the released object has fallen out, then a new round
               // starts.
               if (this.noActiveObjects()) {
                  if (this.lastHit) {
                     ++this.hitCount;
                     Engine.spawnPopup(this.cannonX, this.cannonY - this.cannonHeight, 0, -10, 1, 2);
                  }

                  this.startRound();
                  this.resetCannon();
               }
         }
      }

      return 101;
   }

   /**
    * Releases sprite plane 58 and drops the table rows and layers.
    */
   @Override
   public final void dispose() {
      Engine.releaseSprite(58, 1);
      if (this.objects != null) {
         for(int i = 0; i < this.objects.length; ++i) {
            this.objects[i] = null;
         }
      }

      this.objects = null;

      for(int i = 0; i < this.shots.length; ++i) {
         this.shots[i] = null;
      }

      this.background = null;
      this.enemyLayer = null;
      this.cannonLayer = null;
      this.messageLayer = null;
   }

   @Override
   public final void keyPressed(int keys) {
      Engine.handleKey(keys);
   }

   /**
    * Paints back to front: background, objects, shots, layer, message, cannon, popups, then the
    * stage overlay.
    */
   @Override
   public final void draw(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.background.setOffset(0, 0);
      this.background.setAnimation(0, 0, false);
      this.background.paint(graphics);

      for(int i = 0; i < this.objects.length; ++i) {
         if (this.objects[i][2] != 0) {
            switch(this.objects[i][7]) {
               case 0:
                  this.enemyLayer.setAnimation(4, 0, false);
                  break;
               case 1:
                  this.enemyLayer.setAnimation(5, 0, false);
                  break;
               case 2:
                  this.enemyLayer.setAnimation(6, 0, false);
                  break;
               case 3:
                  this.enemyLayer.setAnimation(2, 0, false);
            }

            if (!GameScene5.isLaunched()) {
               this.enemyLayer.setOffset(this.objects[i][0] >> 10, this.objects[i][1] >> 10);
               this.enemyLayer.paint(graphics);
            } else if (this.objects[i][7] != 3 || this.objects[i][12] == 0 && this.objects[i][13] == 0) {
               this.enemyLayer.setOffset(this.objects[i][0] >> 10, this.objects[i][1] >> 10);
               this.enemyLayer.paint(graphics);
            }
         }
      }

      if (!GameScene5.isLaunched()) {
         // Shot graphics are clipped to the play area above y 224.
         graphics.setClip(0, 0, Engine.screenWidth, 224);

         for(int i = 0; i < this.shots.length; ++i) {
            if (this.shots[i][0] != 0 && this.shots[i][8] == 0) {
               // Draws a line through the shot's x at mid-height and one through its y at
               // mid-width, crossing at the shot.
               if (this.showGuides) {
                  this.background.setAnimation(10, 0, false);
                  this.background.setOffset(this.shots[i][1] >> 10, Engine.screenHeight / 2);
                  this.background.paint(graphics);
                  this.background.setAnimation(11, 0, false);
                  this.background.setOffset(Engine.screenWidth / 2, this.shots[i][2] >> 10);
                  this.background.paint(graphics);
               }

               if (this.showEffects && this.shots[i][6] != 0) {
                  this.background.setOffset(this.shots[i][1] >> 10, this.shots[i][2] >> 10);
                  this.background.setAnimation(7, 0, false);
                  // Alternates two frames on even and odd frames so a locked shot blinks.
                  if (this.frameCounter % 2 == 0) {
                     this.background.setFrame(0);
                  } else {
                     this.background.setFrame(1);
                  }

                  this.background.paint(graphics);
               }
            }
         }

         graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      }

      this.background.setOffset(this.centerX, this.layerY);
      this.background.setAnimation(1, 0, false);
      this.background.paint(graphics);
      if (!GameScene5.isLaunched() && this.phase == 0) {
         this.messageLayer.setOffset(Engine.screenWidth / 2, 80);
         this.messageLayer.paint(graphics);
      }

      if (!GameScene5.isLaunched()) {
         this.cannonLayer.setOffset(this.cannonX, this.cannonY);
         this.cannonLayer.paint(graphics);
         // The prompt sits two cannon heights above the anchor; it switches the message animation,
         // which startRound sets back.
         if (this.shotPhase == 1) {
            this.messageLayer.setAnimation(8, 0, true);
            this.messageLayer.setOffset(this.cannonX, this.cannonY - (this.cannonHeight << 1));
            this.messageLayer.paint(graphics);
         }
      }

      Engine.paintPopups(graphics);
      GameScene5.paintStage(graphics);
   }

   /**
    * Each sprite's bounds must be read before the next computeBounds call. Tables are allocated
    * last, and the method returns false.
    */
   @Override
   public final boolean setUp() {
      GameScene5.startLevel(17);
      this.background = new SpriteLayer();
      this.background.setPlane(58, 1);
      this.background.setAnimation(1, 0, false);
      this.background.computeBounds();
      // computeBounds writes the shared static SpriteLayer.bounds, so each sprite's values must
      // be read right after its own call. The +1 in sizes counts both edge pixels.
      this.rowStep = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.layerLeft = SpriteLayer.bounds[0];
      this.layerRight = SpriteLayer.bounds[2];
      this.layerTop = SpriteLayer.bounds[1];
      this.layerBottom = SpriteLayer.bounds[3];
      this.enemyLayer = new SpriteLayer();
      this.enemyLayer.setPlane(58, 1);
      this.enemyLayer.setAnimation(2, 0, false);
      this.enemyLayer.computeBounds();
      this.spawnSpacing = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
      this.targetLeftOffset = SpriteLayer.bounds[0];
      this.targetRightOffset = SpriteLayer.bounds[2];
      this.targetTopOffset = SpriteLayer.bounds[1];
      this.targetBottomOffset = SpriteLayer.bounds[3];
      this.cannonLayer = new SpriteLayer();
      this.cannonLayer.setPlane(58, 1);
      this.cannonLayer.setAnimation(13, 0, false);
      this.cannonLayer.computeBounds();
      this.cannonHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.cannonLeftOffset = SpriteLayer.bounds[0];
      this.cannonRightOffset = SpriteLayer.bounds[2];
      this.cannonTopOffset = SpriteLayer.bounds[1];
      this.cannonBottomOffset = SpriteLayer.bounds[3];
      this.messageLayer = new SpriteLayer();
      this.messageLayer.setPlane(58, 1);
      // One layer height above the play area's bottom edge at 224.
      this.groundY = 224 - this.rowStep;
      this.tmpPos = new int[2];
      this.missCount = 0;
      this.hitCount = 0;
      // Delay values outside 1 to 5 keep the field defaults, with moveStep 30 and no guides or
      // effects.
      switch(GameScene5.getDelay()) {
         case 1:
         case 2:
            this.targetHits = 3;
            this.showGuides = true;
            this.showEffects = true;
            this.moveStep = 30;
            break;
         case 3:
         case 4:
            this.targetHits = 4;
            this.showGuides = false;
            this.showEffects = true;
            this.moveStep = 20;
            break;
         case 5:
            this.targetHits = 5;
            this.showGuides = false;
            this.showEffects = false;
            this.moveStep = 10;
      }

      this.startRound();
      this.resetCannon();
      int[] dimensions = new int[]{40, 14};
      // 40 object rows of 14 fields and 2 shot rows of 9, all starting at zero, which means
      // inactive.
      this.objects = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      dimensions = new int[]{2, 9};
      this.shots = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      Engine.setMaxPopups(2);
      return false;
   }
}
