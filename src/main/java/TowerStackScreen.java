/*
 * Runs a catch-and-stack minigame. A hook circles a pivot at the right screen edge and throws its
 * block with a negative x speed; the player sends a crosshair arm out to grab a flying block, and
 * a second hook carries it to the stack, each place 20 px left of the one before. update advances
 * the carrier, the flying blocks, the crosshair and the swing in that order. draw computes the
 * hook and crosshair-tip positions that the next update reads, so the two must alternate. The
 * round ends when five blocks are placed or time runs out.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Blocks swing on a hook and are thrown. The player extends a crosshair to grab one, which is
 * carried to a stack of at most five. slots is static and shared by every instance; setUp
 * refills it with -1.
 */
public final class TowerStackScreen extends GameScene5 {
   /**
    * Number of placed blocks in the round. The end of update tells advanceLevel whether it is
    * above zero.
    */
   private static int placedCount = 0;
   private static int blockCount = 20;
   /**
    * Smallest difference allowed between the vertical speeds of two throws in a row.
    */
   private static int snapTolerance = 4;
   public static int[] slots = new int[6];
   private int dropX;
   private int dropY;
   private int dropTargetX;
   /**
    * Carrier state: 0 idle, 1 moving right to dropTargetX, 2 lowering.
    */
   private int dropState;
   private int stackHeight;
   private int frameCounter;
   private int swingStep;
   private SpriteLayer background;
   private int anchorX;
   private int anchorY;
   /**
    * Hook angle, running from minSwing to maxSwing. The block is thrown on passing releaseAngle,
    * and a new block hangs after each wrap.
    */
   private int swingAngle;
   private int swingSpeed;
   private int aimX;
   private int aimY;
   private int aimAngle;
   private SpritePool view;
   private TrailSprite[] blocks;
   private MovingSprite currentBlock;
   private MovingSprite targetBlock;
   private MovingSprite fallingBlock;
   private SpriteLayer hookSprite;
   private SpriteLayer crosshair;
   private int centerX;
   private int centerY;
   private int swingRadius;
   private int minSwing;
   private int maxSwing;
   private int releaseAngle;
   private int dropCount;
   private int missCount;
   private boolean released;
   private int aimTargetX;
   private int aimTargetY;
   /**
    * Signed length of the crosshair arm, from -50 to 50. draw halves it, so the tip reaches at
    * most 25 px from the aim base, the same radius used to find a target.
    */
   private int aimOffset;
   private int aimStep;
   private int aimSpeed;
   /**
    * Crosshair state: 0 idle and searching, 1 extending, 2 retracting.
    */
   private int sway;
   private boolean hasTarget;
   private boolean swayDirection;
   private int dropStep;
   private int throwGravity;
   private int throwSpeedYMax;
   private int throwSpeedYMin;
   private int throwSpeedXMax;
   private int throwSpeedXMin;
   private int maxSwingSteps;
   private int lastThrowSpeedY;

   public TowerStackScreen() {
      this.blocks = new TrailSprite[blockCount];
      // The swing pivot is at the right screen edge, at half height.
      this.centerX = Engine.screenWidth;
      this.centerY = Engine.screenHeight / 2;
      this.swingRadius = 80;
      this.minSwing = 90;
      this.maxSwing = 360;
      this.releaseAngle = 180;
      this.dropCount = 0;
      this.missCount = 0;
      this.released = false;
      this.aimTargetX = 20;
      // setUp sets this again, to 160.
      this.aimTargetY = Engine.screenHeight / 2 - 50;
      this.aimOffset = 0;
      this.aimStep = 20;
      this.aimSpeed = 20;
      this.sway = 0;
      this.hasTarget = false;
      this.swayDirection = false;
      this.dropStep = 10;
      this.throwGravity = 2;
      this.throwSpeedYMax = -15;
      this.throwSpeedYMin = -23;
      this.throwSpeedXMax = -9;
      this.throwSpeedXMin = -10;
      this.maxSwingSteps = 5;
      this.lastThrowSpeedY = 0;
   }

   /**
    * Marks the first hidden block visible and returns it. Returns null when all 20 blocks are
    * shown.
    */
   private MovingSprite findFreeBlock() {
      for(int index = 0; index < this.blocks.length; ++index) {
         if(!this.blocks[index].visible) {
            this.blocks[index].visible = true;
            return this.blocks[index];
         }
      }

      return null;
   }

   /**
    * Cycles swingStep through 1..maxSwingSteps and maps each step to 4*step-2, giving 2, 6, 10,
    * 14, 18. setUp sets swingStep to 1 before its first call, so the first block gets 6.
    */
   private int nextBlockAnimation() {
      ++this.swingStep;
      if(this.swingStep > this.maxSwingSteps) {
         this.swingStep = 1;
      }

      switch(this.swingStep) {
      case 1:
         return 2;
      case 2:
         return 6;
      case 3:
         return 10;
      case 4:
         return 14;
      case 5:
         return 18;
      default:
         return 2;
      }
   }

   /**
    * Every delay takes 15 per miss, and time up costs 20 at delays 1-2, 30 at 3-4 and 50 at 5.
    * Example: delay 4, 2 misses and time up give 100 - 30 - 30 = 40. Any other delay gives 100.
    */
   private int computeScore() {
      int misses = this.missCount;
      int score = 100;
      switch(GameScene5.getDelay()) {
      case 1:
         score = 100 - misses * 15;
         if(GameScene5.isTimeUp()) {
            score -= 20;
         }
         break;
      case 2:
         score = 100 - misses * 15;
         if(GameScene5.isTimeUp()) {
            score -= 20;
         }
         break;
      case 3:
         score = 100 - misses * 15;
         if(GameScene5.isTimeUp()) {
            score -= 30;
         }
         break;
      case 4:
         score = 100 - misses * 15;
         if(GameScene5.isTimeUp()) {
            score -= 30;
         }
         break;
      case 5:
         score = 100 - misses * 15;
         if(GameScene5.isTimeUp()) {
            score -= 50;
         }
      }

      return GameScene5.clamp100(score);
   }

   @Override
   public final int update(int delta) {
      ++this.frameCounter;
      GameScene5.updateStage(delta);
      // Nothing runs until GameScene5.isFinished() is true, and 101 is returned meanwhile.
      if(GameScene5.isFinished()) {
         this.view.tick(delta);
         int index;
         // The carrier runs outside the play guard below, so a block already caught is still
         // placed after the round ends.
         if(this.dropState != 0) {
            switch(this.dropState) {
            case 1:
               // The carrier moves right 10 px a frame from x 0 to dropTargetX, with the block 15
               // px above its point. Once the block passes x 55 it switches to its base frame plus
               // 3.
               this.dropX += this.dropStep;
               if(this.dropX >= this.dropTargetX) {
                  this.dropX = this.dropTargetX;
                  this.dropState = 2;
                  if(this.stackHeight >= 5) {
                     this.view.addRect(150 - this.stackHeight * 20, 187, 130, 20, 10, 0, 0, false);
                  }
               }

               if(this.fallingBlock.frameIndex != ((TrailSprite)this.fallingBlock).trailLength + 3 && this.fallingBlock.posX > 55) {
                  this.fallingBlock.frameIndex = ((TrailSprite)this.fallingBlock).trailLength + 3;
               }

               this.fallingBlock.posX = this.dropX;
               this.fallingBlock.posY = this.dropY - 15;
               break;
            case 2:
               // Lowers 10 px a frame from y 207 until past screenHeight - 40; the block's frame
               // is then fixed to base + 3 and recorded.
               this.dropY += this.dropStep;
               if(this.dropY > Engine.screenHeight - 40) {
                  this.dropState = 0;
                  if(this.fallingBlock.frameIndex != ((TrailSprite)this.fallingBlock).trailLength + 3) {
                     this.fallingBlock.frameIndex = ((TrailSprite)this.fallingBlock).trailLength + 3;
                  }

                  int placedFrame = this.fallingBlock.frameIndex;

                  // store the placed frame in the last free slot, the final slot is never used
                  for(index = slots.length - 2; index >= 0; --index) {
                     if(slots[index] == -1) {
                        slots[index] = placedFrame;
                        ++placedCount;
                        break;
                     }
                  }

                  // stackHeight sets the next dropTargetX: 150, 130, 110, 90, 70 for the five
                  // places.
                  ++this.stackHeight;
               }
               break;
            default:
            }
         }

         // Play goes on only while fewer than five blocks are placed and time remains; otherwise
         // the else branch scores the round.
         if(this.stackHeight < 5 && !GameScene5.isTimeUp()) {
            for(index = 0; index < this.blocks.length; ++index) {
               if(this.blocks[index].visible) {
                  this.blocks[index].update(delta);
                  // Width is read from the shared SpriteLayer.bounds right after computeBounds. A
                  // block is lost once it is below y 224 or wholly past the left edge, and each
                  // lost block counts one miss.
                  this.blocks[index].sprite.computeBounds();
                  int width = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
                  if(this.blocks[index].posY > 224 || this.blocks[index].posX < -width) {
                     this.blocks[index].visible = false;
                     ++this.missCount;
                  }
               }
            }

            // Keys 128 and 256 move the aim base 8 px down or up, but only while the arm is idle.
            // The base is held to 57..155 so the 25 px grab circle stays within y 32..180.
            // Example: 152 + 8 = 160 and 185 > 180, so it clamps to 155.
            if(this.sway == 0) {
               if(Engine.isKeyDown(128)) {
                  this.aimTargetY += 8;
                  if(this.aimTargetY + 25 > 180) {
                     this.aimTargetY = 155;
                  }
               } else if(Engine.isKeyDown(256)) {
                  this.aimTargetY -= 8;
                  if(this.aimTargetY - 25 < 32) {
                     this.aimTargetY = 57;
                  }
               }
            }

            switch(this.sway) {
            case 0: {
               int[] distance = new int[]{0};
               TrailSprite found = null;

               // first visible block within reach of the aim point, while no block is carried
               for(int candidate = 0; candidate < this.blocks.length; ++candidate) {
                  if(this.blocks[candidate].visible && this.dropState == 0) {
                     int dist = Engine.integerSqrt((this.aimTargetX - this.blocks[candidate].posX) * (this.aimTargetX - this.blocks[candidate].posX) + (this.aimTargetY - this.blocks[candidate].posY) * (this.aimTargetY - this.blocks[candidate].posY));
                     if(dist < 25) {
                        distance[0] = dist;
                        found = this.blocks[candidate];
                        break;
                     }
                  }
               }

               this.targetBlock = found;
               if(this.targetBlock != null) {
                  if(distance[0] != 0) {
                     // The angle comes from the vertical gap over the distance, scaled by 1024; a
                     // block exactly on the base gives angle 0. For a block at or right of the
                     // base the angle is negated and the arm extends with a positive offset.
                     this.aimAngle = Engine.angleFromRatio((this.aimTargetY - this.targetBlock.posY << 10) / distance[0]);
                  } else {
                     this.aimAngle = 0;
                  }

                  this.targetBlock.state = 1;
                  this.hasTarget = true;
                  if(this.targetBlock.posX >= this.aimTargetX) {
                     this.swayDirection = true;
                     this.aimAngle = -this.aimAngle;
                  } else {
                     this.swayDirection = false;
                  }

                  this.aimOffset = 0;
                  this.sway = 1;
                  Engine.playSound(16);
               } else {
                  this.aimAngle = 0;
                  this.swayDirection = true;
               }
               break;
            }
            case 1:
            case 2:
               // The arm grows by 20 of offset per frame up to ±50, which is 25 px of reach. A
               // touch within 10 px of the tip snaps the block onto it and starts the return.
               if(this.sway == 1) {
                  if(this.swayDirection) {
                     this.aimOffset += this.aimStep;
                     if(this.aimOffset > 50) {
                        this.aimOffset = 50;
                        this.sway = 2;
                     }
                  } else {
                     this.aimOffset -= this.aimStep;
                     if(Math.abs(this.aimOffset) > 50) {
                        this.aimOffset = -50;
                        this.sway = 2;
                     }
                  }

                  if(this.targetBlock != null && this.targetBlock.visible && Engine.integerSqrt((this.aimX - this.targetBlock.posX) * (this.aimX - this.targetBlock.posX) + (this.aimY - this.targetBlock.posY) * (this.aimY - this.targetBlock.posY)) < 10) {
                     this.targetBlock.posX = this.aimX;
                     this.targetBlock.posY = this.aimY;
                     this.sway = 2;
                     this.view.addArc(this.aimX, this.aimY, 6, 0, 20, 0, 360, 10, 20, true);
                  }
               } else {
                  // The return shrinks the offset by 20 a frame and ends when its sign flips.
                  // Example: 50, 30, 10, -10 ends on the third step.
                  if(this.swayDirection) {
                     this.aimOffset -= this.aimSpeed;
                  } else {
                     this.aimOffset += this.aimSpeed;
                  }

                  if(this.swayDirection && this.aimOffset < 0 || !this.swayDirection && this.aimOffset > 0) {
                     // A held block goes to the carrier at x 0, y 207 and heads for the next stack
                     // place; the arm then resets to the base.
                     if(this.hasTarget && this.targetBlock != null) {
                        this.targetBlock.sprite.reset();
                        this.aimOffset = 0;
                        if(this.targetBlock != null) {
                           MovingSprite caught = this.targetBlock;
                           this.dropX = 0;
                           this.dropY = 207;
                           this.fallingBlock = caught;
                           this.dropState = 1;
                           this.dropTargetX = 150 - this.stackHeight * 20;
                           this.targetBlock = null;
                        }
                     }

                     this.aimX = this.aimTargetX;
                     this.aimY = this.aimTargetY;
                     this.aimAngle = 0;
                     this.sway = 0;
                     this.hasTarget = false;
                     break;
                  }
               }

               // While retracting, the target found by the search follows the tip, even when the
               // tip reached full length without touching it, so every block that was found is
               // brought back.
               if(this.sway == 2 && this.targetBlock != null) {
                  this.targetBlock.posX = this.aimX;
                  this.targetBlock.posY = this.aimY;
               }
               break;
            default:
            }

            // swingSpeed is halved at release and doubled at the wrap, so the hook carries a block
            // at full speed from 90 to 180 and returns empty at half speed. Example at delays 1-2:
            // 6 per frame for 15 frames to 180, then 3 per frame until past 360.
            this.swingAngle += this.swingSpeed;
            if(this.swingAngle > this.maxSwing) {
               this.swingAngle = this.minSwing;
               this.swingSpeed <<= 1;
               this.released = false;
               // A new block hangs 15 px above the hook point. Its frame from nextBlockAnimation
               // is kept in trailLength as the base frame that placement later adds 3 to.
               this.currentBlock = this.findFreeBlock();
               this.currentBlock.posX = this.anchorX;
               this.currentBlock.posY = this.anchorY - 15;
               int frame = this.nextBlockAnimation();
               ((TrailSprite)this.currentBlock).trailLength = frame;
               this.currentBlock.sprite.setAnimation(frame, 0, false);
               this.currentBlock.frameIndex = frame;
               this.currentBlock.state = 1;
            } else if(this.swingAngle >= this.releaseAngle && !this.released) {
               if(this.currentBlock != null) {
                  this.currentBlock.posX = this.anchorX;
                  this.currentBlock.posY = this.anchorY - 15;
                  // The throw takes random x and y speeds from the throwSpeed limits and uses
                  // throwGravity as speed.
                  this.currentBlock.originX = Engine.randomRange(this.throwSpeedXMin, this.throwSpeedXMax);
                  this.currentBlock.velocityY = Engine.randomRange(this.throwSpeedYMin, this.throwSpeedYMax);
                  int gap = Math.abs(this.lastThrowSpeedY - this.currentBlock.velocityY);
                  // keep two throws in a row from getting nearly the same vertical speed
                  if(this.lastThrowSpeedY < 0 && gap < snapTolerance) {
                     // throwSpeedYMax - throwSpeedYMin is 8, so it stays in -22..-15. Example: -19
                     // gives |(-23) % 8| = 7, so -15 - 7 = -22. lastThrowSpeedY starts at 0, so the
                     // first throw is never adjusted.
                     this.currentBlock.velocityY = this.throwSpeedYMax - Math.abs((this.currentBlock.velocityY - snapTolerance) % (this.throwSpeedYMax - this.throwSpeedYMin));
                  }

                  this.currentBlock.speed = this.throwGravity;
                  this.currentBlock.state = 0;
                  this.currentBlock.reset();
                  ++this.dropCount;
               }

               // released blocks a second throw in the same swing, and clearing currentBlock stops
               // draw from pinning the thrown block to the hook.
               this.released = true;
               this.swingSpeed /= 2;
               this.lastThrowSpeedY = this.currentBlock.velocityY;
               this.currentBlock = null;
            }

            return 101;
         } else {
            // Until launched, the rank follows the current score. The next state is returned only
            // after isTimedOut together with key 16, or after isBonusReady, and advanceLevel is
            // told whether any block was placed.
            if(!GameScene5.isLaunched()) {
               GameScene5.selectOption(GameScene5.rankFor(this.computeScore()));
            }

            return GameScene5.isTimedOut() && Engine.isKeyDown(16) || GameScene5.isBonusReady()?(placedCount > 0?GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), true)):GameScene5.nextState(GameScene5.advanceLevel(this.computeScore(), false))):101;
         }
      } else {
         return 101;
      }
   }

   @Override
   public final void dispose() {
      // Frees both sprite planes and the block entries, so setUp must run before the next update
      // or draw.
      Engine.releaseSprite(41, 0);
      Engine.releaseSprite(41, 1);

      for(int index = 0; index < this.blocks.length; ++index) {
         this.blocks[index] = null;
      }

      this.view.clear();
   }

   @Override
   public final void keyPressed(int keys) {
      Engine.handleKey(keys);
   }

   @Override
   public final void draw(Graphics g) {
      // Besides painting, draw sets the hook and crosshair-tip positions each frame.
      g.setColor(0);
      g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      this.background.setAnimation(0, 0, false);
      this.background.paint(g);
      this.background.setAnimation(1, 0, false);
      this.background.paint(g);
      if(!GameScene5.isLaunched()) {
         // The trig values carry a scale of 1024 that the shift removes, so the hook sits
         // swingRadius/2 = 40 px from (centerX, centerY). update reads anchorX/anchorY from here.
         int hookX = this.centerX + (Engine.cos(this.swingAngle) * this.swingRadius / 2 >> 10);
         int hookY = this.centerY + (Engine.sin(this.swingAngle) * this.swingRadius / 2 >> 10);
         this.hookSprite.setOffset(hookX, hookY);
         this.anchorX = hookX;
         this.anchorY = hookY;
         // Before the release angle, the hanging block is kept 15 px above the hook point.
         if(this.swingAngle < this.releaseAngle && this.currentBlock != null) {
            this.currentBlock.posX = this.anchorX;
            this.currentBlock.posY = this.anchorY - 15;
         }

         // Animation 24 is used before release and 26 after. Animation 25 is drawn over the
         // hanging block and over the carrier after the blocks, so each block sits between two
         // hook layers.
         if(this.swingAngle < this.releaseAngle) {
            this.hookSprite.setAnimation(24, 0, false);
         } else {
            this.hookSprite.setAnimation(26, 0, false);
         }

         this.hookSprite.paint(g);
      }

      if(this.dropState != 0) {
         this.hookSprite.setOffset(this.dropX, this.dropY);
         this.hookSprite.setAnimation(24, 0, false);
         this.hookSprite.paint(g);
      }

      for(int index = 0; index < this.blocks.length; ++index) {
         if(this.blocks[index].visible) {
            this.blocks[index].paint(g);
         }
      }

      if(!this.released && this.currentBlock != null && this.swingAngle <= this.releaseAngle) {
         this.hookSprite.setOffset(this.anchorX, this.anchorY);
         this.hookSprite.setAnimation(25, 0, false);
         this.hookSprite.paint(g);
      }

      if(this.dropState != 0) {
         this.hookSprite.setOffset(this.dropX, this.dropY);
         this.hookSprite.setAnimation(25, 0, false);
         this.hookSprite.paint(g);
      }

      if(!GameScene5.isLaunched()) {
         // The arm tip uses the same 1024-scaled trig as the hook, with half of aimOffset, so it
         // is at most 25 px from the base.
         int crossX = this.aimTargetX + (Engine.cos(this.aimAngle) * this.aimOffset / 2 >> 10);
         int crossY = this.aimTargetY + (Engine.sin(this.aimAngle) * this.aimOffset / 2 >> 10);
         this.crosshair.setOffset(crossX, crossY);
         this.aimX = crossX;
         this.aimY = crossY;
         // Animation 23 is set only when it is not already set, so setAnimation is not called
         // again on every retracting frame.
         if(this.sway != 2) {
            this.crosshair.setAnimation(22, 0, false);
         } else if(this.crosshair.animId != 23) {
            this.crosshair.setAnimation(23, 0, false);
         }

         this.crosshair.paint(g);
      }

      this.view.paint(g);
      GameScene5.paintStage(g);
   }

   @Override
   public final boolean setUp() {
      // Swing speed is 6, doubled to 12 at delays 3-4 and tripled to 18 at delay 5; each value
      // halves exactly at release.
      GameScene5.startLevel(1);
      this.swingSpeed = 6;
      switch(GameScene5.getDelay()) {
      case 3:
         this.swingSpeed <<= 1;
         break;
      case 4:
         this.swingSpeed <<= 1;
         break;
      case 5:
         this.swingSpeed *= 3;
      }

      this.stackHeight = 0;
      this.swingStep = 1;
      this.aimTargetX = 20;
      this.aimTargetY = 160;
      this.dropCount = 0;
      this.missCount = 0;
      this.background = new SpriteLayer();
      this.background.setPlane(41, 1);
      this.background.setOffset(0, 0);

      int index;
      // Twenty blocks, each with its own layer on plane 41, 0.
      for(index = 0; index < this.blocks.length; ++index) {
         SpriteLayer blockSprite = new SpriteLayer();
         blockSprite.setPlane(41, 0);
         blockSprite.setOffset(0, 0);
         this.blocks[index] = new TrailSprite(blockSprite, 0);
      }

      this.swingAngle = this.minSwing;
      this.hookSprite = new SpriteLayer();
      this.hookSprite.setPlane(41, 0);
      this.hookSprite.setOffset(0, 0);
      this.released = false;
      this.currentBlock = this.findFreeBlock();
      int frame = this.nextBlockAnimation();
      this.currentBlock.sprite.setAnimation(frame, 0, false);
      ((TrailSprite)this.currentBlock).trailLength = frame;
      this.currentBlock.frameIndex = frame;
      // The first block takes anchorX and anchorY as they stand, and draw moves it to the hook
      // before the release angle.
      this.currentBlock.posX = this.anchorX;
      this.currentBlock.posY = this.anchorY;
      this.currentBlock.state = 1;
      this.aimOffset = 0;
      this.aimX = this.aimTargetX;
      this.aimY = this.aimTargetY;
      this.aimOffset = 0;
      this.aimAngle = 0;
      this.sway = 0;
      this.crosshair = new SpriteLayer();
      this.crosshair.setPlane(41, 0);
      this.view = new SpritePool(41, 0, 27, 4, 2);

      // The shared slots and placedCount are reset here for every round.
      for(index = 0; index < slots.length; ++index) {
         slots[index] = -1;
      }

      placedCount = 0;
      Engine.playSound(16);
      return true;
   }
}
