/*
 * Runs a stacking minigame: a hook lowers a block to hang near the top centre, key 16 drops it,
 * and it falls under gravity towards a platform that slides left and right below. update drives
 * two small state machines, state2 for the hook and moveMode for the platform, and then steps
 * every active row of blocks. A block lands when it crosses floorY inside the platform's span, and
 * each landing raises floorY so the next block lands on top. draw only reads the fields that
 * update sets. setUp must run first, because it allocates blocks and measures every sprite size
 * the other methods use.
 */
import javax.microedition.lcdui.Graphics;

public final class PlatformScreen extends GameScene5 {
   /**
    * Limits for offsetX, 60 px either side of the screen centre, set in setUp.
    */
   private int leftOffset;
   private int rightOffset;
   private int moveMode;
   private int moveDirection;
   private int minX;
   private int maxX;
   private int bottomY;
   private int topY;
   /**
    * The y that a falling block must cross to land. It starts near the platform top and rises by
    * each landed slice height less 5.
    */
   private int floorY;
   private int landedCount;
   private int missCount;
   private int hitCount;
   private int targetCount;
   private SpriteLayer backdrop;
   private int spriteHeight;
   private int centerX3;
   private int dropY;
   private SpriteLayer hook;
   private int minWobble;
   private int minPos;
   private int maxPos;
   /**
    * Hook state: 0 lowering a new block, 1 holding it, 2 pausing and then lifting after a drop, 3
    * lifting for good once GameScene5.isLaunched() is true.
    */
   private int state2;
   private int swingDir;
   private int initialIndex;
   private int maxIndex;
   /**
    * Frame of the hanging block, cycling from 8 to 12. currentBlock is its row in blocks.
    */
   private int currentIndex;
   private int currentBlock;
   private int blockHeight;
   private int pauseTimer;
   private int offsetX;
   private int offsetY;
   private int swingSpeed;
   private int swingStep;
   private SpritePool view;
   // each row: x, y, vx, vy, ax, ay, active, motion, frame, sub-frame, landed, previous y
   private int[][] blocks;
   private int swaySpeed;
   /**
    * Number of block kinds. Frames 8..12 hang and fall, frames 3..7 are their landed forms, and
    * landing subtracts this count to map one to the other.
    */
   private int sliceCount = 5;
   private int[] sliceHeights;
   private final int halfWidthConst;

   public PlatformScreen() {
      this.sliceHeights = new int[this.sliceCount];
      this.halfWidthConst = Engine.screenWidth / 2;
   }

   /**
    * Claims the first inactive row and places it at (x, y) with zero speed, not landed and motion
    * 0, so the physics loop leaves it alone until it is released. Acceleration and sub-frame keep
    * their old values. Returns -1 when all ten rows are active.
    */
   private int addSprite(int frame, int x, int y) {
      for(int index = 0; index < this.blocks.length; ++index) {
         if(this.blocks[index][6] == 0) {
            this.blocks[index][8] = frame;
            this.blocks[index][0] = x;
            this.blocks[index][1] = y;
            this.blocks[index][2] = 0;
            this.blocks[index][3] = 0;
            this.blocks[index][10] = 0;
            this.blocks[index][7] = 0;
            this.blocks[index][6] = 1;
            return index;
         }
      }

      return -1;
   }

   /**
    * Takes 10 per miss and 20 per block still needed from 100, then clamps. Example: 2 misses with
    * 3 of 5 landed gives 100 - 20 - 40 = 40.
    */
   private int computeScore() {
      int score = 100 - this.missCount * 10;
      if(this.landedCount < this.targetCount) {
         score -= (this.targetCount - this.landedCount) * 20;
      }

      return GameScene5.clamp100(score);
   }

   private void setPosition(int index, int x, int y) {
      this.blocks[index][0] = x;
      this.blocks[index][1] = y;
   }

   /**
    * Once this is true, no further block can land and the platform stops.
    */
   private boolean allLanded() {
      return this.landedCount >= this.targetCount;
   }

   @Override
   public final int update(int delta) {
      GameScene5.updateStage(delta);
      Engine.updatePopups();
      this.view.tick(delta);
      // Game logic runs only while GameScene5.isFinished() is true; otherwise only the stage,
      // popups and pool advance, and 101 is returned.
      if(GameScene5.isFinished()) {
         this.hook.updateFrame(delta);
         // Once launched, the hook is forced into state 3 and only rises, whatever it was doing.
         if(GameScene5.isLaunched() && this.state2 != 3) {
            this.state2 = 3;
         }

         int index;
         switch(this.state2) {
         case 0:
            // Lowers the hook 20 px a frame from just above the screen to y 70, and the block is
            // moved with it.
            this.dropY += 20;
            if(this.dropY > 70) {
               this.dropY = 70;
               this.state2 = 1;
            }

            this.setPosition(this.currentBlock, this.centerX3, this.dropY);
            break;
         case 1:
            // The block sways between center ± 20 at swaySpeed, which is always minWobble. At
            // delays 1-4 that is 0, so the block hangs still; at delay 5 it moves 3 px per frame.
            if(this.swingDir == 0) {
               this.centerX3 += this.swaySpeed;
               if(this.centerX3 > this.maxPos) {
                  this.swaySpeed = this.minWobble;
                  this.swingDir = 1;
               }
            } else {
               this.centerX3 -= this.swaySpeed;
               if(this.centerX3 < this.minPos) {
                  this.swaySpeed = this.minWobble;
                  this.swingDir = 0;
               }
            }

            this.setPosition(this.currentBlock, this.centerX3, this.dropY);
            // Key 16 releases the block. Zero vertical speed, downward acceleration 2 and motion 1
            // hand it to the physics loop below, and the hook then waits out pauseTimer.
            if(Engine.isKeyDown(16)) {
               index = this.currentBlock;
               this.blocks[index][3] = 0;
               this.blocks[index][5] = 2;
               this.blocks[index][7] = 1;
               Engine.playSound(16);
               this.pauseTimer = 15;
               this.state2 = 2;
            }
            break;
         case 2:
            // After 16 frames the empty hook rises 20 px a frame. Once it is wholly above the
            // screen, the next frame index (8 to 12, then back to 8) is spawned at the hook and
            // lowered again.
            --this.pauseTimer;
            if(this.pauseTimer < 0) {
               this.dropY -= 20;
               if(this.dropY + this.blockHeight < 0) {
                  ++this.currentIndex;
                  if(this.currentIndex > this.maxIndex) {
                     this.currentIndex = this.initialIndex;
                  }

                  this.currentBlock = this.addSprite(this.currentIndex, this.centerX3, this.dropY);
                  this.state2 = 0;
               }
            }
            break;
         case 3:
            // The hook keeps rising; nothing moves state2 out of 3.
            this.dropY -= 20;
         }

         // Mode 0 slides the platform by swingSpeed between leftOffset and rightOffset, clamping
         // and reversing at each end. Mode 1, set once enough blocks have landed, leaves the
         // platform still.
         switch(this.moveMode) {
         case 0:
            if(this.moveDirection == 0) {
               this.offsetX += this.swingSpeed;
               if(this.offsetX > this.rightOffset) {
                  this.offsetX = this.rightOffset;
                  this.swingSpeed = -this.swingStep;
                  this.moveDirection = 1;
               }
            } else {
               this.offsetX += this.swingSpeed;
               if(this.offsetX < this.leftOffset) {
                  this.offsetX = this.leftOffset;
                  this.swingSpeed = this.swingStep;
                  this.moveDirection = 0;
               }
            }
         }

         for(index = 0; index < this.blocks.length; ++index) {
            if(this.blocks[index][6] != 0) {
               // The y from before this frame's move lets the landing and miss tests detect a
               // crossing rather than a position, so each event is counted once.
               this.blocks[index][11] = this.blocks[index][1];
               switch(this.blocks[index][7]) {
               case 1:
                  // Position is updated before speed. With vy 0 and ay 2 the block falls 0, 2, 4,
                  // 6 px on successive frames, which is 90 px after ten frames.
                  this.blocks[index][0] += this.blocks[index][2];
                  this.blocks[index][1] += this.blocks[index][3];
                  this.blocks[index][2] += this.blocks[index][4];
                  this.blocks[index][3] += this.blocks[index][5];
                  // landed on the platform: crossed the stack top within its horizontal span
                  if(!this.allLanded() && this.blocks[index][10] == 0 && this.blocks[index][11] < this.floorY && this.blocks[index][1] >= this.floorY && this.blocks[index][0] > this.offsetX + this.minX && this.blocks[index][0] < this.offsetX + this.maxX) {
                     // Snaps the block to sit on floorY and raises floorY by the slice height less
                     // 5, so stacked slices overlap by 5 px. Example: with floorY 240 and a slice
                     // height of 30, the block goes to y 210 and floorY becomes 215. Frames 8..12
                     // use sliceHeights 0..4.
                     switch(this.blocks[index][8]) {
                     case 8:
                        this.blocks[index][1] = this.floorY - this.sliceHeights[0];
                        this.floorY = this.floorY - this.sliceHeights[0] + 5;
                        break;
                     case 9:
                        this.blocks[index][1] = this.floorY - this.sliceHeights[1];
                        this.floorY = this.floorY - this.sliceHeights[1] + 5;
                        break;
                     case 10:
                        this.blocks[index][1] = this.floorY - this.sliceHeights[2];
                        this.floorY = this.floorY - this.sliceHeights[2] + 5;
                        break;
                     case 11:
                        this.blocks[index][1] = this.floorY - this.sliceHeights[3];
                        this.floorY = this.floorY - this.sliceHeights[3] + 5;
                        break;
                     case 12:
                        this.blocks[index][1] = this.floorY - this.sliceHeights[4];
                        this.floorY = this.floorY - this.sliceHeights[4] + 5;
                     }

                     ++this.landedCount;
                     if(this.allLanded()) {
                        // The platform area gets one effect as the last needed block lands, and
                        // mode 1 freezes the platform.
                        this.view.addRect(this.offsetX + this.minX, this.offsetY + this.topY, this.maxX - this.minX, this.bottomY - this.topY, 5, 0, 0, false);
                        this.moveMode = 1;
                     }

                     // The landed block is centred on the platform and its frame drops by 5 to the
                     // landed form whose height was measured into sliceHeights. Motion 2 then
                     // keeps it following offsetX.
                     this.blocks[index][0] = this.offsetX;
                     this.blocks[index][8] -= this.sliceCount;
                     this.blocks[index][10] = 1;
                     this.blocks[index][7] = 2;
                     Engine.spawnPopup(this.blocks[index][0], this.blocks[index][1], 0, -12, 1, 2);
                     ++this.hitCount;
                  } else if(this.blocks[index][11] < 224 && this.blocks[index][1] > 224) {
                     Engine.spawnPopup(this.blocks[index][0], this.blocks[index][1], 0, -12, 1, 0);
                     ++this.missCount;
                  } else if(this.blocks[index][1] > 264) {
                     this.blocks[index][6] = 0;
                  }
                  break;
               case 2:
                  this.blocks[index][0] = this.offsetX;
               }
            }
         }

         // The round ends on time up or once targetCount blocks have landed. Until launched, the
         // rank follows the score. The next state is returned only after isTimedOut together with
         // key 16, or after isBonusReady.
         if(GameScene5.isTimeUp() || this.allLanded()) {
            if(!GameScene5.isLaunched()) {
               GameScene5.selectOption(GameScene5.rankFor(this.computeScore()));
            }

            return GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady()?GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), true)):101;
         } else {
            return 101;
         }
      } else {
         return 101;
      }
   }

   @Override
   public final void dispose() {
      // Releases sprite plane 62 and drops the references, so setUp must run again before the next
      // update or draw.
      Engine.releaseSprite(62, 0);
      Engine.clearPopups();
      this.view.clear();
      this.blocks = null;
      this.backdrop = null;
      this.hook = null;
   }

   @Override
   public final void keyPressed(int keys) {
      Engine.handleKey(keys);
   }

   @Override
   public final void draw(Graphics g) {
      // Paint order is animation 0 across the screen, hook animation 14 or 16, platform animation
      // 1, the blocks, hook animation 15, platform animation 2, then pool, popups and stage. The
      // blocks therefore sit between two hook layers and between two platform layers.
      g.setColor(0);
      g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.backdrop.setAnimation(0, 0, false);
      this.backdrop.setOffset(0, 0);
      this.backdrop.paint(g);
      switch(this.state2) {
      case 0:
      case 1:
         this.backdrop.setOffset(this.centerX3, this.dropY);
         this.backdrop.setAnimation(14, 0, false);
         this.backdrop.paint(g);
         if(this.state2 == 1) {
            // The hook is drawn above the block, offset by both heights measured in setUp.
            this.hook.setOffset(this.centerX3, this.dropY - this.blockHeight - this.spriteHeight);
            this.hook.paint(g);
         }
         break;
      case 2:
         this.backdrop.setOffset(this.centerX3, this.dropY);
         this.backdrop.setAnimation(16, 0, false);
         this.backdrop.paint(g);
      }

      this.backdrop.setOffset(this.offsetX, this.offsetY);
      this.backdrop.setAnimation(1, 0, false);
      this.backdrop.paint(g);
      // Blocks are clipped at y 224, the line where a miss is counted, so a missed block vanishes
      // there.
      g.setClip(0, 0, Engine.screenWidth, 224);

      for(int index = 0; index < this.blocks.length; ++index) {
         if(this.blocks[index][6] != 0) {
            this.backdrop.setOffset(this.blocks[index][0], this.blocks[index][1]);
            this.backdrop.setAnimation(this.blocks[index][8], this.blocks[index][9], false);
            this.backdrop.paint(g);
         }
      }

      g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      switch(this.state2) {
      case 0:
      case 1:
         this.backdrop.setOffset(this.centerX3, this.dropY);
         this.backdrop.setAnimation(15, 0, false);
         this.backdrop.paint(g);
      }

      this.backdrop.setOffset(this.offsetX, this.offsetY);
      this.backdrop.setAnimation(2, 0, false);
      this.backdrop.paint(g);
      this.view.paint(g);
      Engine.paintPopups(g);
      GameScene5.paintStage(g);
   }

   @Override
   public final boolean setUp() {
      GameScene5.startLevel(21);
      this.backdrop = new SpriteLayer();
      this.backdrop.setPlane(62, 0);
      this.backdrop.setAnimation(17, 0, true);
      this.backdrop.computeBounds();
      this.blockHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.hook = new SpriteLayer();
      this.hook.setPlane(62, 0);
      this.hook.setAnimation(17, 0, true);
      this.hook.computeBounds();
      this.spriteHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
      this.backdrop.setAnimation(2, 0, true);
      this.backdrop.computeBounds();
      // The platform's left, top and bottom come from animation 2, and its right from animation 1
      // less 6. update tests landings against offsetX + minX .. offsetX + maxX.
      this.minX = SpriteLayer.bounds[0];
      this.bottomY = SpriteLayer.bounds[3];
      this.topY = SpriteLayer.bounds[1];
      this.backdrop.setAnimation(1, 0, true);
      this.backdrop.computeBounds();
      this.maxX = SpriteLayer.bounds[2] - 6;

      // Heights of the landed forms, frames 3..7, in the same order as the hanging frames 8..12.
      for(int index = 0; index < this.sliceCount; ++index) {
         this.backdrop.setAnimation(index + 3, 0, true);
         this.backdrop.computeBounds();
         this.sliceHeights[index] = SpriteLayer.bounds[3] - SpriteLayer.bounds[1];
      }

      this.missCount = 0;
      this.hitCount = 0;
      // Delays 1-2 use a platform step of 4 and 4 blocks, delays 3-4 a step of 8 and 5 blocks, and
      // delay 5 adds a sway of 3. Any other value leaves these fields as they were.
      switch(GameScene5.getDelay()) {
      case 1:
      case 2:
         this.minWobble = 0;
         this.swingStep = 4;
         this.targetCount = 4;
         break;
      case 3:
      case 4:
         this.minWobble = 0;
         this.swingStep = 8;
         this.targetCount = 5;
         break;
      case 5:
         this.minWobble = 3;
         this.swingStep = 8;
         this.targetCount = 5;
      }

      Engine.setMaxPopups(10);
      this.view = new SpritePool(62, 0, 13, 5, 2);
      this.blocks = new int[10][12];
      this.centerX3 = this.halfWidthConst;
      // The first block starts just above the top edge.
      this.dropY = 0 - this.blockHeight;
      this.minPos = this.halfWidthConst - 20;
      this.maxPos = this.halfWidthConst + 20;
      this.initialIndex = 8;
      this.maxIndex = 12;
      this.currentIndex = this.initialIndex;
      this.currentBlock = this.addSprite(this.currentIndex, this.centerX3, this.dropY);
      this.swingDir = Engine.randomRange(0, 2);
      this.swaySpeed = this.minWobble;
      this.state2 = 0;
      this.offsetX = Engine.screenWidth / 2;
      this.offsetY = 200;
      this.leftOffset = this.offsetX - 60;
      this.rightOffset = this.offsetX + 60;
      this.moveMode = 0;
      // The platform starts in a random direction, and swingSpeed is signed to match it below.
      this.moveDirection = Engine.randomRange(0, 2);
      // The first landing line is 3 px above the bottom bound of animation 2 as placed at the
      // platform.
      this.floorY = this.offsetY + this.bottomY - 3;
      this.landedCount = 0;
      if(this.moveDirection == 0) {
         this.swingSpeed = this.swingStep;
      } else {
         this.swingSpeed = -this.swingStep;
      }

      return false;
   }
}
