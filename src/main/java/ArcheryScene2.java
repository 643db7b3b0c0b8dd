/*
 * Runs a gauge-timing minigame with two shots per round. The gauge rises every tick and rises
 * faster while the pump key is held, and a fire press scores a hit only when the gauge level is
 * strictly inside a random zone just below a burst limit. setUp builds the sprites, reads their
 * bounds into gaugeMax, needleOffsetY and the target size, then calls updateRound(0) so STATE_INIT
 * lays out the first round. update runs updateRound while GameScene5.isFinished() is true and time
 * is not up, and spawns particles at a rate set by dangerLevel. draw reads the same fields to
 * order the sprites, and the hit, miss, burst and round counts feed calcTargetScore.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Two-shot gauge minigame. update feeds input into updateRound, which runs one tick of gauge
 * physics and the superiorState machine.
 */
public final class ArcheryScene2 extends GameScene5
{
	private static final int TYPE_ID_GENERAL2 = 48;

	private static final int STATE_INIT = 0;
	private static final int STATE_BALL_CURSOR_IN = 1;
	private static final int STATE_TARGET_CURSOR_IN = 2;
	private static final int STATE_INPUT = 3;
	private static final int STATE_PUMP = 4;
	private static final int STATE_SCORE = 5;
	private static final int STATE_CALC_HIT = 6;
	private static final int STATE_HIT = 7;
	private static final int STATE_TARGET_CURSOR_OUT = 8;

	private static final int STATE_DONE = 100;
	private static final int STATE_TARGET_BOUNCE = 101;
	private static final int STATE_BALL_CURSOR_OUT = 102;
	private static final int STATE_BALL_CURSOR_IN2 = 103;
	private static final int STATE_BALL_SUCCESS = 104;

	/**
	 * Key masks for Engine: pump is tested as held with isKeyDown, and fire as a fresh press with
	 * isKeyPressed.
	 */
	private static final int KEY_PUMP = 16;
	private static final int KEY_FIRE = 128;

	private static final int PLAYER_X = 130;
	private static final int GROUND_Y = 135;
	private static final int PLAYER_LIFT = 15;
	private static final int BALL_REST_X = 190;
	private static final int PUMP_OFFSET_X = 10;
	private static final int GAUGE_X = 44;
	private static final int GAUGE_Y = 145;

	private static final int COLOR_GAUGE_FILL = 10229481;
	private static final int COLOR_GAUGE_BACK = 16339477;
	private static final int COLOR_ZONE = 10747688;
	private static final int COLOR_ZONE_BLINK = 16777215;

	private static final int CURSOR_TREND = 13;
	private static final int WARNING_MIN = 10;
	/**
	 * Added to gaugeValue on each active tick; at 1024 units per level an idle gauge climbs one
	 * level about every 10 ticks.
	 */
	private static final int PUMP_FORCE = 100;
	/**
	 * Added to fallSpeed on each pumping tick, so after n pumping ticks the extra rise is 25·n
	 * units per tick.
	 */
	private static final int FALL_ACCELERATION = 25;
	private static final int BOUNCE_DELAY = 15;
	/**
	 * Negative, so "x += MOVE_SPEED" moves 20 px left and "x -= MOVE_SPEED" moves 20 px right per
	 * tick.
	 */
	private static final int MOVE_SPEED = -20;

	/**
	 * Ticks between particle spawns for dangerLevel 0, 1 and 2–3 respectively.
	 */
	private static final int SPAWN_RATE_SLOW = 20;
	private static final int SPAWN_RATE_FAST = 10;
	private static final int SPAWN_RATE_SUPERIOR = 5;

	/**
	 * Static, so every instance shares the blink phase; drawBall steps it once per frame.
	 */
	private static int blinkCounter = 0;

	private int numHits;
	private int numMiss;
	private int numBursts;
	/**
	 * Counts only rounds that reach STATE_HIT on their second shot; a round that bursts is not
	 * counted.
	 */
	private int numRounds;
	private int numRoundsGoal;

	private SpriteLayer spriteBackground;
	private SpriteLayer spriteBall;
	private SpriteLayer spriteShootWarning;
	private SpriteLayer spriteBallShadow;
	private SpriteLayer spriteBallBase;
	private SpriteLayer spriteCursor;
	private SpriteLayer spriteCursorDrop;
	private SpriteLayer spriteGlow;
	private SpriteLayer spriteCursorClick;

	private SpritePool particleSystem;

	private boolean cursorShow;
	private boolean hasFired;
	private boolean isPumping;
	private boolean isWarningEnabled;
	private boolean firstShotHit;
	private boolean secondShotHit;
	private boolean glowActive;

	private int playerX;
	private int playerY;
	private int ballX;
	private int ballY;
	private int targetX;
	private int targetY;
	private int targetWidth;
	private int targetHeight;

	// gauge value in 1/1024 units, gaugeLevel is its integer part
	private int gaugeValue;
	private int gaugeLevel;
	/**
	 * Gauge height in pixels, taken from the shadow sprite's bounds in setUp.
	 */
	private int gaugeMax;
	/**
	 * Level above which the gauge bursts; STATE_INIT also uses it as zoneTop.
	 */
	private int gaugeLimit;
	private int zoneTop;
	private int zoneBottom;
	/**
	 * Random level; passing it sets dangerLevel to 1, and the score label is drawn at this height.
	 */
	private int warningLevel;
	private int needleOffsetY;
	private int boost;
	private int fallSpeed;

	/**
	 * 0 calm, 1 past warningLevel, 2 just burst, 3 burst animation running; it picks the particle
	 * rate and drives STATE_DONE.
	 */
	private int dangerLevel;
	private int bounceDelay;
	private int pushBackCount;
	private int finishDelay;

	private int shotCount;
	/**
	 * 1 for a miss and 2 for a hit; both start at 1, so a shot never scored counts as a miss.
	 */
	private int firstShotResult;
	private int secondShotResult;
	/**
	 * Click animation queued for the second shot: 3 after a hit, 2 after a miss.
	 */
	private int nextTargetAnim;
	private int hitAnim;

	private int superiorState;
	private int spawnDelay;
	private int spawnRate;
	private int timer;

	/**
	 * Builds the final score from the tallies, with the penalties chosen by difficulty. Example at
	 * delay 3 with a goal of 2, 3 rounds, 5 hits, 1 miss and 0 bursts: over=1 and under=0, so
	 * 2+100−10−0+10=102 is passed to clamp100.
	 */
	private int calcTargetScore()
	{
		// over and under are never both non-zero: each round above the goal earns 2 points, and
		// each round short of it costs 20 or 25.
		int over = ((numRounds - numRoundsGoal > 0)?(numRounds - numRoundsGoal):0);
		int under = ((numRounds - numRoundsGoal < 0)?-(numRounds - numRoundsGoal):0);
		int score;
		
		switch(GameScene5.getDelay())
		{
			case 1:
				score = (over << 1) + (100 - numMiss * 10 - numBursts * 20 + (numHits << 1)) - under * 20;
				break;
			case 2:
				score = (over << 1) + (100 - numMiss * 10 - numBursts * 20 + (numHits << 1)) - under * 20;
				break; 				
			case 3:
				score = (over << 1) + (100 - numMiss * 10 - numBursts * 20 + (numHits << 1)) - under * 20;
				break; 
			case 4:
				score = (over << 1) + (100 - numMiss * 10 - numBursts * 25 + (numHits << 1)) - under * 20;
				break; 
			case 5:
				score = (over << 1) + (100 - numMiss * 10 - numBursts * 25 + (numHits << 1)) - under * 25;
				break; 
			// Any delay outside 1–5 gives a flat 100.
			default:
				score = 100;
				break;
		}
		
		return GameScene5.clamp100(score);
	}
	
	/**
	 * Paints the cursor at the player. While cursorShow is true it also paints the drop marker 135
	 * px below it; updateRound resets that marker to frame 0 whenever the gauge is outside the
	 * zone.
	 */
	private void paintPointer(Graphics g)
	{
		spriteCursor.setOffset(playerX, playerY);
		spriteCursor.paint(g);

		if (cursorShow)
		{
			if (CURSOR_TREND < 0)
			{
				g.setColor(41, 255, 222);
			}
			else
			{
				g.setColor(255, 47, 47);
			}
			g.fillRect(playerX - 3, playerY + 135, 7, 0);
					
			spriteCursorDrop.setOffset(playerX + 0, playerY + 135);
			spriteCursorDrop.paint(g);
		}
	}
	
	/**
	 * Paints the ball, then the gauge, which grows upward from GAUGE_Y (smaller y is higher): back
	 * bar, blinking zone band, burst strip, shadow and needle, plus the warning sprite when it is
	 * enabled and the player is not pumping.
	 */
	private void drawBall(Graphics g)
	{
		spriteBall.setOffset(ballX, ballY);
		spriteBall.paint(g);
		blinkCounter++;
		
		g.setColor(COLOR_GAUGE_BACK);
		g.fillRect(GAUGE_X - 3, GAUGE_Y - gaugeMax, 5, gaugeMax);
		
		// Even counts reset to 0, so the zone alternates white and its base colour on each call.
		if (blinkCounter % 2 == 0) {
			g.setColor(COLOR_ZONE_BLINK);
			blinkCounter = 0;
		} else {
			g.setColor(COLOR_ZONE);	
		}
		
		// Zone band from level zoneTop down to zoneBottom; e.g. 60 and 40 give a 20 px band.
		g.fillRect(GAUGE_X - 3, GAUGE_Y - zoneTop, 5, zoneTop - zoneBottom);
		g.setColor(COLOR_GAUGE_FILL);
		// Strip from gaugeMax down to gaugeLimit, the region where any level means a burst.
		g.fillRect(GAUGE_X - 3, GAUGE_Y - gaugeMax, 5, gaugeMax - gaugeLimit);
		
		spriteBallShadow.setOffset(GAUGE_X, GAUGE_Y);
		spriteBallShadow.paint(g);
		// The needle sits gaugeLevel px above the gauge base; needleOffsetY, half the needle
		// sprite's height, shifts it down by that half.
		spriteBallBase.setOffset(GAUGE_X, GAUGE_Y - gaugeLevel + needleOffsetY);
		spriteBallBase.paint(g);
		
		if (isWarningEnabled && !isPumping)
		{
			spriteShootWarning.paint(g);
		}
	}

	/**
	 * True while pumping or in any state from STATE_DONE up; it blocks firing and hides the
	 * cursor.
	 */
	private boolean isEnd()
	{
		return isPumping || superiorState >= STATE_DONE;
	}

	private void drawTarget(Graphics g)
	{
		spriteCursorClick.setOffset(targetX, targetY - 9);
		spriteCursorClick.paint(g);
	}

	// moves the ball back to its resting position
	private void returnBall()
	{
		// No effect once the ball is at or right of rest; otherwise it steps 20 px right and
		// clamps, e.g. 180→190.
		if (ballX < BALL_REST_X)
		{
			ballX -= MOVE_SPEED;
			if (ballX >= BALL_REST_X)
			{
				ballX = BALL_REST_X;
			}
		}
	}
	
	/**
	 * One tick of the round: advance animations, apply gauge physics in the aiming states, check
	 * for a burst or a fire press, then run the superiorState case.
	 */
	private void updateRound(int deltaTime)
	{
		spriteBall.updateFrame(deltaTime);
		spriteCursorClick.updateFrame(deltaTime);
		spriteShootWarning.updateFrame(deltaTime);

		// Physics runs in states 2, 3, 4, 5, 8 and all states from 100 up, and is skipped during
		// setup (0, 1) and hit playback (6, 7).
		if (superiorState > 1 && superiorState != 6 && superiorState != 7)
		{
			// The base rise and boost stop while scoring (5) and in every burst or exit state (100
			// and up).
			if (superiorState != 5 && superiorState < 100)
			{
				gaugeValue += PUMP_FORCE;
				// Boost is applied only while pump is released and drops 40 per tick: 400+360+…+40
				// adds 2200 units over 10 ticks.
				if (boost > 0 && !Engine.isKeyDown(KEY_PUMP))
				{
					gaugeValue += boost;
					boost -= 40;
				}
			}
			if (isPumping)
			{
				fallSpeed += FALL_ACCELERATION;
				gaugeValue += fallSpeed;
			}
			// Drops the 10 fractional bits, e.g. 5300>>10 = 5.
			gaugeLevel = gaugeValue >> 10;
			if (gaugeLevel > warningLevel && superiorState < 100)
			{
				dangerLevel = 1;
			}
			if (gaugeLevel >= zoneTop || gaugeLevel <= zoneBottom)
			{
				spriteCursorDrop.setFrame(0);
			}
			// A level past gaugeLimit is a burst; the level is clamped to gaugeMax so the needle
			// stays on the bar.
			if (gaugeLevel > gaugeLimit)
			{
				if (gaugeLevel > gaugeMax)
				{
					gaugeLevel = gaugeMax;
				}
				// The state guard makes a burst count only once, because the state is then
				// STATE_DONE.
				if (superiorState < 100)
				{
					dangerLevel = 2;
					superiorState = STATE_DONE;
					cursorShow = false;
					isWarningEnabled = false;
					bounceDelay = BOUNCE_DELAY;
					pushBackCount = 2;
					numBursts++;
					if (spriteCursorClick.animId != 4)
					{
						spriteCursorClick.setAnimation(4, 0, false);
					}
				}
			}
			if (isEnd())
			{
				cursorShow = false;
			}
			else
			{
				cursorShow = true;
			}
			// STATE_SCORE scores the fired shot from gaugeLevel, whether it is a hit or a miss.
			if (!isEnd() && Engine.isKeyPressed(KEY_FIRE))
			{
				// Firing is refused while pumping and in states 100 and up, because isEnd() is
				// checked first.
				hasFired = true;
				superiorState = STATE_SCORE;
				cursorShow = false;
				isWarningEnabled = false;
			}
		}
		
		switch(superiorState)
		{
			case STATE_INIT:
			{
				int zoneDivisions;
				switch (GameScene5.getDelay())
				{
				case 1:
					zoneDivisions = 3;
					break;
				case 2:
					zoneDivisions = 3;
					break;
				case 3:
					zoneDivisions = 4;
					break;
				case 4:
					zoneDivisions = 4;
					break;
				case 5:
					zoneDivisions = 5;
					break;
				default:
					zoneDivisions = 3;
					break;
				}
				// Example: gaugeMax=100 gives step=20; a random 2 gives gaugeLimit=60, and 3
				// divisions give zoneHeight=20, so the zone is 40..60 just under the burst limit.
				int step = gaugeMax / 5;
				int zoneHeight = (gaugeLimit = gaugeMax - step * Engine.randomRange(1, 3)) / zoneDivisions;
				zoneTop = gaugeLimit;
				zoneBottom = zoneTop - zoneHeight;
				// Clears latched keys so a press from the last round does not pump or fire at
				// once.
				Engine.resetKey(KEY_PUMP);
				Engine.resetKey(KEY_FIRE);
				playerX = PLAYER_X;
				playerY = GROUND_Y;
				cursorShow = false;
				// Ball and target start off-screen right and slide in during STATE_BALL_CURSOR_IN.
				ballX = Engine.screenWidth + targetWidth;
				ballY = GROUND_Y;
				isPumping = false;
				isWarningEnabled = false;
				gaugeLevel = 0;
				gaugeValue = 0;
				fallSpeed = 0;
				// The upper bound stays 6 below gaugeMax.
				warningLevel = Engine.randomRange(WARNING_MIN, gaugeMax - 6);
				targetX = Engine.screenWidth + targetWidth;
				targetY = GROUND_Y;
				dangerLevel = 0;
				spriteCursorClick.setAnimation(2, 0, false);
				shotCount = 0;
				firstShotHit = false;
				secondShotHit = false;
				firstShotResult = 1;
				secondShotResult = 1;
				superiorState = STATE_BALL_CURSOR_IN;
				spawnRate = SPAWN_RATE_SLOW;
				spawnDelay = spawnRate;
				glowActive = false;
				break;
			}
			case STATE_BALL_CURSOR_IN:
				// Ball and target move left together until the target reaches playerX; both are
				// then snapped there.
				ballX += MOVE_SPEED;
				targetX += MOVE_SPEED;
				if (targetX <= playerX)
				{
					targetX = playerX;
					ballX = playerX;
					superiorState = STATE_TARGET_CURSOR_IN;
				}
				break;
			
			case STATE_TARGET_CURSOR_IN:
				if (spriteCursor.animId != 1)
				{
					spriteCursor.setAnimation(1, 0, true);
				}
				// The ball goes back right to BALL_REST_X; the warning shows only if the gauge is
				// already outside the zone.
				ballX -= MOVE_SPEED;
				if (ballX >= BALL_REST_X)
				{
					ballX = BALL_REST_X;
					superiorState = STATE_INPUT;
					isWarningEnabled = true;
					if (gaugeLevel < zoneTop && gaugeLevel > zoneBottom)
					{
						isWarningEnabled = false;
					}
					cursorShow = true;
				}
				break;
			
			case STATE_INPUT:
				// Pumping starts only while fire is not held; only delay 5 adds a boost of 400.
				if (!Engine.isKeyDown(KEY_FIRE) && Engine.isKeyDown(KEY_PUMP))
				{
					isPumping = true;
					if (GameScene5.getDelay() == 5)
					{
						boost = PUMP_FORCE << 2;
					}
					superiorState = STATE_PUMP;
					break;
				}
				returnBall();
				if (gaugeLevel < zoneTop && gaugeLevel > zoneBottom)
				{
					isWarningEnabled = false;
				}
				isPumping = false;
				break;
			
			case STATE_PUMP:
			{
				if (Engine.isKeyDown(KEY_PUMP))
				{
					// While pump is held, the ball slides left to PLAYER_X+PUMP_OFFSET_X (140) and
					// switches to animation 14 when it arrives.
					if (PUMP_OFFSET_X + PLAYER_X < ballX)
					{
						ballX += MOVE_SPEED;
						if (ballX <= PUMP_OFFSET_X + PLAYER_X)
						{
							ballX = PUMP_OFFSET_X + PLAYER_X;
							spriteBall.setAnimation(14, 0, true);
						}
					}
					isPumping = true;
					break;
				}
				// Releasing pump goes back to STATE_INPUT and restores the ball's idle animation
				// 13.
				isPumping = false;
				superiorState = STATE_INPUT;
				spriteBall.setAnimation(13, 0, true);
				break;
			}
			
			case STATE_SCORE:
				returnBall();
				// Lifts the player 15 px and moves the target onto the player during scoring.
				playerY = GROUND_Y - PLAYER_LIFT;
				targetX = playerX;
				targetY = playerY;
				hitAnim = 25;
				// Skipped while dangerLevel is 2, so a burst is never scored as a shot.
				if (dangerLevel != 2)
				{
					nextTargetAnim = spriteCursorClick.animId;
					if (hasFired)
					{
						shotCount++;
						int level = gaugeLevel;
						int result;
						// Strict bounds: with zone 40..60 only levels 41–59 hit, and levels 40 and
						// 60 miss.
						if (level < zoneTop && level > zoneBottom)
						{
							numHits++;
							result = 2;
						}
						else
						{
							numMiss++;
							result = 1;
						}
						GameScene5.drawLabel(GAUGE_X, GAUGE_Y - warningLevel, result);
						if (shotCount == 1)
						{
							firstShotResult = result;
						}
						else
						{
							secondShotResult = result;
						}
						if (result != 1)
						{
							nextTargetAnim = 3;
						}
						else
						{
							nextTargetAnim = 2;
						}
						if (result != 1)
						{
							switch (shotCount)
							{
								case 1:
									firstShotHit = true;
									break;
								case 2:
									secondShotHit = true;
									break;
								default:
									break;
							}
						}
						// First shot: 6 on a hit, else 25. Second shot: 8 when both hit, 6 when
						// only the second hit, else 25.
						if (shotCount == 1)
						{
							if (firstShotHit)
							{
								hitAnim = 6;
							}
							else
							{
								hitAnim = 25;
							}
						}
						else if (shotCount == 2)
						{
							if (firstShotHit && secondShotHit)
							{
								hitAnim = 8;
							}
							else if (!firstShotHit && secondShotHit)
							{
								hitAnim = 6;
							}
							else
							{
								hitAnim = 25;
							}
						}
					}
					else if (shotCount <= 1)
					{
						if (firstShotHit)
						{
							hitAnim = 9;
						}
						else
						{
							hitAnim = 7;
						}
					}
					else if (shotCount == 2)
					{
						if (firstShotHit)
						{
							hitAnim = 9;
						}
						else
						{
							hitAnim = 7;
						}
					}
					superiorState = STATE_CALC_HIT;
				}
				break;
			
			case STATE_CALC_HIT:
			{
				returnBall();
				// Starts the chosen hit animation, drops the player back and raises the target 15
				// px.
				spriteCursorClick.setAnimation(hitAnim, 0, false);
				playerY = GROUND_Y;
				targetY = playerY - 15;
				superiorState = STATE_HIT;
				break;
			}
			
			case STATE_HIT:
				// When the animation ends, the first shot leads to the setup for shot two; the
				// second shot ends the round and counts it.
				if (spriteCursorClick.isFinished())
				{
					targetX = playerX;
					targetY = playerY;
					if (shotCount != 2)
					{
						superiorState = STATE_TARGET_CURSOR_OUT;
					}
					else
					{
						superiorState = STATE_BALL_CURSOR_IN2;
						numRounds++;
					}
				}
				// After the second shot the ball slides left to the player; after the first it
				// returns to rest.
				if (shotCount == 2)
				{
					ballX += MOVE_SPEED;
					if (ballX <= playerX)
					{
						ballX = playerX;
					}
					break;
				}
				returnBall();
				break;
			
			case STATE_TARGET_CURSOR_OUT:
			{
				// Sets up the second shot: it plays the queued click animation and zeroes the
				// gauge so the shot starts from empty.
				spriteCursor.setAnimation(24, 0, false);
				spriteCursorClick.setAnimation(nextTargetAnim, 0, false);
				superiorState = STATE_TARGET_CURSOR_IN;
				isWarningEnabled = true;
				cursorShow = true;
				gaugeLevel = 0;
				gaugeValue = 0;
				fallSpeed = 0;
				break;
			}
			
			case STATE_DONE:
				ballX -= MOVE_SPEED;
				if (ballX >= BALL_REST_X)
				{
					ballX = BALL_REST_X;
				}
				// Two waits of 16 ticks each (15 counted down past 0): the first starts burst
				// animation 5 and the second leads to STATE_TARGET_BOUNCE.
				if (--bounceDelay < 0)
				{
					switch (dangerLevel)
					{
						case 2:
							bounceDelay = BOUNCE_DELAY;
							dangerLevel = 3;
							if (spriteCursorClick.animId != 5)
							{
								spriteCursorClick.setAnimation(5, 0, false);
							}
							break;
						case 3:
							playerY = GROUND_Y;
							targetY = playerY;
							superiorState = STATE_TARGET_BOUNCE;
							break;
						default:
							break;
					}
				}
				break;
			
			case STATE_TARGET_BOUNCE:
			{
				// Ball settles beside the target: with targetWidth 40, stopX=160, and from 190 the
				// ball goes 170, 150, then passes 160 and exits.
				int stopX = playerX + targetWidth / 2 + 10;
				if (ballX < stopX)
				{
					ballX -= MOVE_SPEED;
					if (ballX > stopX)
					{
						ballX = stopX;
					}
					break;
				}
				if (ballX > stopX)
				{
					ballX += MOVE_SPEED;
					if (ballX < stopX)
					{
						superiorState = STATE_BALL_CURSOR_IN2;
					}
					break;
				}
				superiorState = STATE_BALL_CURSOR_IN2;
				break;
			}
			
			case STATE_BALL_CURSOR_OUT:
				// Ball and target slide right until the target leaves the screen, then STATE_INIT
				// starts a new round.
				ballX -= MOVE_SPEED;
				targetX -= MOVE_SPEED;
				if (targetX > Engine.screenWidth + targetWidth)
				{
					superiorState = STATE_INIT;
				}
				break;
			
			case STATE_BALL_CURSOR_IN2:
				// When the ball reaches the player, two hits give a particle burst over the target
				// bounds and no glow; otherwise a burst turns on the glow.
				ballX += MOVE_SPEED;
				if (ballX <= playerX)
				{
					ballX = playerX;
					superiorState = STATE_BALL_SUCCESS;
					finishDelay = 15;
					if (firstShotResult >= 2 && secondShotResult >= 2)
					{
						particleSystem.addRect(targetX - targetWidth / 2, targetY - targetHeight / 2, targetWidth, targetHeight, 8, 7, 15, true);
						break;
					}
					if (dangerLevel >= 2)
					{
						glowActive = true;
					}
				}
				break;
			
			case STATE_BALL_SUCCESS:
				// After a burst the target moves back 2 px on each of two ticks, 4 px in all.
				if (dangerLevel >= 2 && --pushBackCount >= 0)
				{
					targetX -= 2;
				}
				// Holds for 16 ticks before the exit slide.
				if (--finishDelay < 0)
				{
					superiorState = STATE_BALL_CURSOR_OUT;
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	public final int update(int deltaTime)
	{
		// Advances the shared stage, input and particle systems on every tick, even when the round
		// is not running.
		timer++;
		
		GameScene5.updateStage(deltaTime);
		GameScene5.updateInput(deltaTime);
		Engine.updateParticles(deltaTime);
		
		particleSystem.tick(deltaTime);
		spriteCursorDrop.updateFrame(deltaTime);
		
		if (GameScene5.isFinished())
		{
			spriteCursor.updateFrame(deltaTime);
			
			if (GameScene5.isTimeUp())
			{
				if (!GameScene5.isLaunched())
				{
					// The rank is picked only once, before the scene is launched.
					GameScene5.selectOption(GameScene5.rankFor(calcTargetScore()));
				}
				
				// Leaves the scene when the time-out plus held pump or a ready bonus is seen;
				// otherwise it stays in the scene by returning 101.
				return GameScene5.isTimedOut() && Engine.isKeyDown(KEY_PUMP) || GameScene5.isBonusReady()
						? GameScene5.nextState(GameScene5.advanceLevel(calcTargetScore(), true)) : 101;
			}
			updateRound(deltaTime);
			
			// Spawns particles only in states 3 through 101, once spawnDelay has counted below
			// zero.
			if (--spawnDelay < 0 && superiorState > 2 && superiorState < 102) 
			{
				spawnDelay = spawnRate;
				
				int spawnLevel;
				if (gaugeLevel < gaugeMax / 4)
				{
					spawnLevel = 1;
				} 
				else if (gaugeLevel < gaugeMax / 4 << 1) 
				{
					spawnLevel = 2;
				} 
				else if (gaugeLevel < gaugeMax / 4 * 3) 
				{
					spawnLevel = 3;
				} 
				else 
				{
					spawnLevel = 4;
				}
				switch (dangerLevel) 
				{
					case 0:
						spawnRate = SPAWN_RATE_SLOW;
						Engine.spawnParticle(targetX + Engine.randomRange(-targetWidth / 2, targetWidth / 2), targetY - Engine.randomRange(-targetHeight / 2, targetHeight / 2), 90, -5, (Engine.randomRange(0, 2) == 1) ? 10 : -10, 15);
						break;
					
					case 1:
						spawnRate = SPAWN_RATE_FAST;
						Engine.spawnParticle(targetX + Engine.randomRange(-targetWidth / 2, targetWidth / 2), targetY - Engine.randomRange(-targetHeight / 2, targetHeight / 2), 90, -5, (Engine.randomRange(0, 2) == 1) ? 10 : -10, 15);
						break;
					
					case 2:
					case 3: 
					{
						spawnRate = SPAWN_RATE_SUPERIOR;
						// A burst emits 2–5 particles per spawn, drawn with a longer last argument
						// (19) than the calm cases (15).
						int numSpawn = Engine.randomRange(2, 5);
						for (int i = 0; i < numSpawn; i++)
						{
							Engine.spawnParticle(targetX + Engine.randomRange(-targetWidth / 2, targetWidth / 2), targetY - Engine.randomRange(-targetHeight / 2, targetHeight / 2), 90, -5,
									(Engine.randomRange(0, 2) == 1) ? 10 : -10, 19);
						}
						break;
					}

					default:
						break;
				}
			}
		}
		
		return 101;
	}

	@Override
	public final void dispose()
	{
		// Releases the shared sheet and particles, then drops the sprite references; draw and
		// update must not run after this.
		Engine.releaseSprite(TYPE_ID_GENERAL2, 1);	
		GameScene5.release();
		Engine.clearParticles();
		
		particleSystem.clear();
		spriteBackground = null;
		spriteBall = null;
		spriteShootWarning = null;
		spriteBallShadow = null;
		spriteBallBase = null;
		spriteCursorClick = null;
		spriteCursor = null;
		spriteCursorDrop = null;
		spriteGlow = null;
	}
	
	@Override
	public final void keyPressed(int keys)
	{
		Engine.handleKey(keys);
	}
	
	@Override
	public final void draw(Graphics g)
	{
		// Clears to black first because the background sprite may not cover the whole screen.
		g.setColor(0);
		g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		
		spriteBackground.paint(g);
		
		switch(superiorState)
		{
			// In setup, hit playback and exit states the target is drawn on top of the gauge;
			// elsewhere the gauge is drawn over the target.
			case 0: case 1: case 2: case 7: case 102: case 103: case 104:
				paintPointer(g);
				drawBall(g);
				drawTarget(g);
				
				// Blinks the glow 3 frames on and 3 off while the round is finishing after a
				// burst.
				if (superiorState == STATE_BALL_SUCCESS && glowActive && (timer % 6) < 3)
				{
					spriteGlow.setOffset(targetX, targetY - targetHeight / 4);
					spriteGlow.paint(g);
				}
				break;
				
			default:
				paintPointer(g);
				drawTarget(g);
				drawBall(g);
				break;
		}
		Engine.paintParticles(g);
		GameScene5.paintLayer(g);
		
		particleSystem.paint(g);
		
		GameScene5.paintStage(g);
	}
	
	@Override
	public final boolean setUp()
	{
		GameScene5.startLevel(7);
		GameScene5.vibrate();
		numMiss = 0;
		numHits = 0;
		numBursts = 0;
		numRounds = 0;
		numRoundsGoal = 0;
	
		// The round goal rises with difficulty (1, 1, 2, 2, 3); any other delay leaves it at 0, so
		// every round scores as over.
		switch(GameScene5.getDelay())
		{
			case 1:
				numRoundsGoal = 1;
				break;
			case 2:
				numRoundsGoal = 1;
				break;
			case 3:
				numRoundsGoal = 2;
				break;
			case 4:
				numRoundsGoal = 2;
				break;
			case 5:
				numRoundsGoal = 3;
				break;
			default:
				break;
		}

		Engine.setGroundLevel(TYPE_ID_GENERAL2, 1, Engine.screenHeight);

		particleSystem = new SpritePool(TYPE_ID_GENERAL2, 1, 23, 4, 2);	
		
		spriteBackground = new SpriteLayer();
		spriteBackground.setPlane(TYPE_ID_GENERAL2, 1);
		spriteBackground.setAnimation(0, 0, true);
		spriteCursor = new SpriteLayer();
		spriteCursor.setPlane(TYPE_ID_GENERAL2, 1);
		spriteCursor.setAnimation(1, 0, true);
		spriteCursorDrop = new SpriteLayer();
		spriteCursorDrop.setPlane(TYPE_ID_GENERAL2, 1);
		spriteCursorDrop.setAnimation(28, 0, true);
		
		spriteBall = new SpriteLayer();
		spriteBall.setPlane(TYPE_ID_GENERAL2, 1);
		spriteBall.setAnimation(13, 0, true);
		spriteShootWarning = new SpriteLayer();
		spriteShootWarning.setPlane(TYPE_ID_GENERAL2, 1);
		spriteShootWarning.setAnimation(10, 0, true);
		spriteBallShadow = new SpriteLayer();
		spriteBallShadow.setPlane(TYPE_ID_GENERAL2, 1);
		spriteBallShadow.setAnimation(11, 0, true);
		spriteBallBase = new SpriteLayer();
		spriteBallBase.setPlane(TYPE_ID_GENERAL2, 1);
		spriteBallBase.setAnimation(12, 0, true);
		// computeBounds writes the static SpriteLayer.bounds, so each read must come right after
		// its own sprite's call.
		spriteBallBase.computeBounds();
		needleOffsetY = (SpriteLayer.bounds[3] - SpriteLayer.bounds[1]) / 2;
		spriteBallShadow.computeBounds();
		// Uses the shadow sprite's top extent above its anchor, less 5 px, as the gauge height.
		gaugeMax = -SpriteLayer.bounds[1] - 5;
		spriteCursorClick = new SpriteLayer();
		spriteCursorClick.setPlane(TYPE_ID_GENERAL2, 1);
		spriteCursorClick.setAnimation(2, 0, true);
		spriteCursorClick.computeBounds();
		// Width and height are inclusive bounds, hence the +1.
		targetWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
		targetHeight = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
		spriteGlow = new SpriteLayer();
		spriteGlow.setPlane(TYPE_ID_GENERAL2, 1);
		spriteGlow.setAnimation(27, 0, false);
		// STATE_INIT needs gaugeMax and targetWidth, so this must stay after the bounds reads.
		// updateRound(0) sets up the first round at once.
		superiorState = STATE_INIT;
		updateRound(0);
		
		return false;
	}
}
