/*
 * Runs one mini-game scene: the player moves at a steady speed across a 6 by 4 grid of 25 px
 * cells, can only turn and never stop, and must reach 8 targets that appear one or two at a time
 * in random cells. update drives a state machine kept in state3: 0 play, 1 wave won, 2 player left
 * the area, 3 intro slide, 4 wait for the first key, 5 walk to the next waypoint. draw follows the
 * same states. setUp picks speeds and par from GameScene5.getDelay and starts the intro. A run
 * ends after maxWaves waves, won or lost, and computeRating turns the counts into a score.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameScene5
{
    /**
     * Total waves per run, cleared or missed; waypoints holds the same number (7) of x, y pairs.
     */
    private int maxWaves = 7;
    /**
     * wave counts every finished wave and missed counts the lost ones, so wave - missed equals
     * clearedWaves.
     */
    private int wave = 0;
    private int missed = 0;
    /**
     * x, y pairs indexed by cleared wave: state 5 walks to pair clearedWaves - 1, and draw marks
     * the first hitCount pairs.
     */
    private int[] waypoints = new int[]{
        0x11, 0x60, 0x21, 0x63, 0x11, 0x6e, 0x21, 0x73,
        0x11, 0x7c, 0x21, 0x83, 0x11, 0x8a};
    /**
     * Play rectangle. In state 0, leaving it (x outside 50..224 or y outside 67..187) loses the
     * wave.
     */
    private int areaX = 50;
    private int areaY = 67;
    private int areaWidth = 174;
    private int areaHeight = 120;
    /**
     * With these sizes the grid is 174 / 25 = 6 columns by 120 / 25 = 4 rows, 24 cells; the right
     * 24 px and the bottom 20 px of the area hold no cell.
     */
    private int cellSize = 25;
    /**
     * Cells barred to new targets. spawnEnemy rebuilds it on every call, with slot 0 holding the
     * player's cell.
     */
    private int[] occupiedCells = new int[2];
    private int cols;
    private int rows;
    private int cells;
    /**
     * Current speed in px per tick. Each wave starts at minStep and speeds up with hits, never
     * above maxDifficulty.
     */
    private int step;
    private int minStep;
    private int maxStep;
    /**
     * A target is taken when the player's centre comes within this distance of it; a quarter of it
     * (4 px) is the aim mark offset.
     */
    private int hitRadius = 16;
    /**
     * Speed gain per hit, with 1024 units per px; set in enterState(3).
     */
    private int speedIncrement;
    /**
     * Targets that may still be spawned in this wave.
     */
    private int spawnBudget;
    private int centerX;
    private int centerY;
    private int minDifficulty = 3;
    private int maxDifficulty = 6;
    /**
     * Targets still to take in this wave; 0 ends the wave.
     */
    private int targetsLeft;
    /**
     * Collects speedIncrement per hit. It is never reset between waves, so part of a step can
     * carry over.
     */
    private int accumulator;
    private int facing;
    /**
     * Last direction passed to setHeading. -1 makes the next call always count as a change.
     */
    private int heading;
    private int playerX;
    private int playerY;
    /**
     * Position of the marker drawn with backdrop: the aim flash in play, and the sliding mark in
     * states 3 and 5.
     */
    private int targetX;
    private int targetY;
    private int flashFrames = 10;
    private int aimDx;
    private int aimDy;
    private int velocityX;
    private int velocityY;
    /**
     * Counts down from flashFrames after a turn. draw shows the aim mark while it is above zero,
     * and update lets it keep falling below zero.
     */
    private int flashTimer;
    private int state3;
    private int clearedWaves;
    private int parWaves;
    private int frameCount2;
    /**
     * Blink countdown in state 2; the wave is lost once it drops below zero.
     */
    private int pauseTimer;
    /**
     * Sub-steps of the state 3 intro and of the state 5 walk.
     */
    private int phase3;
    private int phase5;
    private int startX;
    private int startY;
    private int distance;
    private int angle;
    private int sideFlag;
    private int progress;
    private int hitCount;
    private boolean finished2;
    private SpriteLayer backdrop;
    private SpritePool hud;
    private boolean autoAim;
    private SpriteLayer playerSprite;
    private SpriteLayer aimSprite;
    /**
     * Ten target rows. A row is free when its timer is -1 and its active flag is 0.
     */
    private int[][] enemies;
    private SpriteLayer[] enemySprites2;
    // Column indices into each row of enemies
    private int activeIndex;
    /**
     * Row indices: 0 is x, 1 y, 2 colour, 3 active flag, 4 radius, 5 countdown timer.
     */
    private int yIndex;
    private int colorIndex;
    private int radiusIndex;
    private int timerIndex;
    private int countIndex;
    /**
     * Bounds of the spawn timer passed to spawnEnemy, (1, 3). The second target spawned at
     * targetsLeft 5 uses (4, 6), so it becomes active later.
     */
    private int spawnKind;
    private int spawnCount;


    public PlayScene()
    {

        super();
        int[] outline = new int[]{
            0xa, 0x0, 0xa, 0xa, 0x7, 0xe, -7, 14, -10, 0xa, -10, 0, -7, -14,
            -10, -18, -10, -22, 0xa, -22, 0xa, -18, 7, -14
        };
        // Grid and centre come from the area fields: cols 6, rows 4, cells 24, centre (137, 127).
        cols = areaWidth / cellSize;
        rows = areaHeight / cellSize;
        cells = cols * rows;
        centerX = areaX + areaWidth / 2;
        centerY = areaY + areaHeight / 2;
        targetX = playerX;
        targetY = playerY;
        activeIndex = 3;
        radiusIndex = 4;
        timerIndex = 5;
        countIndex = 6;
        yIndex = 1;
        colorIndex = 2;
        spawnKind = 1;
        spawnCount = 3;

        // Rows are countIndex = 6 ints wide, matching the six row indices; countIndex itself is
        // never used as an index.
        enemies = new int[10][countIndex];


        // The sprites are created in setUp, which must run before spawnEnemy, update or draw use
        // them.
        enemySprites2 = new SpriteLayer[10];
    }

    /**
     * Takes the first free target row, starts its countdown at randomRange(minTimer, maxTimer) and
     * puts it in the centre of a random cell other than the player's. It places at most one target
     * per call and does nothing if no row is free. The target becomes active once update has
     * counted its timer down to -1.
     */
    private void spawnEnemy(int minTimer, int maxTimer)
    {
        // Player's cell in row-major order. Example: player at (137, 104) gives row (104 - 67) /
        // 25 = 1 and column (137 - 50) / 25 = 3, so cell 1 * 6 + 3 = 9.
        int playerCell = ((playerY - areaY) / cellSize) * cols + (playerX - areaX) / cellSize;

        for(int index = 0; index < occupiedCells.length; ++index)
        {
            if(index == 0)
            {
                occupiedCells[index] = playerCell;
            }
            else
            {
                occupiedCells[index] = -1;
            }
        }

        for(int index = 0; index < enemies.length; ++index)
        {
            if(enemies[index][timerIndex] == -1 && enemies[index][activeIndex] == 0)
            {
                enemies[index][timerIndex] = Engine.randomRange(minTimer, maxTimer);
                enemySprites2[index].setAnimation(10, 0, false);
                int[] position = new int[2];

                // Draws cells until one is not barred. Because the array was just reset and the
                // method returns after one placement, only the player's cell can be refused.
                while(true)
                {
                    while(true)
                    {
                        int cell = Engine.randomRange(0, cells - 1);
                        boolean flag = false;

                        for(int probe = 0; probe < occupiedCells.length; ++probe)
                        {
                            if(occupiedCells[probe] != -1 && occupiedCells[probe] == cell)
                            {
                                flag = true;
                                break;
                            }
                        }

                        if(!flag)
                        {
                            for(int slot = 0; slot < occupiedCells.length; ++slot)
                            {
                                if(occupiedCells[slot] == -1)
                                {
                                    occupiedCells[slot] = cell;
                                    break;
                                }
                            }

                            // Cell centre. Example: cell 9 gives x = 50 + 3 * 25 + 12 = 137 and y
                            // = 67 + 1 * 25 + 12 = 104.
                            position[0] = areaX + cell % cols * cellSize + cellSize / 2;
                            position[1] = areaY + cell / cols * cellSize + cellSize / 2;
                            enemies[index][0] = position[0];
                            enemies[index][yIndex] = position[1];
                            enemies[index][colorIndex] = Engine.randomRange(0, 16776960);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * clearedWaves counts cleared waves. Each wave above parWaves adds 5, each wave short of
     * it costs 35, and each missed wave costs 5. Example with limit 3: 5 cleared and 2 missed give
     * 100 - 10 + 10 = 100; 2 cleared and 5 missed give 100 - 25 - 35 = 40. An unknown delay scores
     * 100.
     */
    private int computeRating()
    {
        // Splits the difference into a surplus (delta) and a shortfall (penalty). At most one of
        // them is non-zero, and both are zero when clearedWaves equals parWaves.
        int delta = clearedWaves - parWaves;
        int penalty = 0;
        if(delta > 0)
        {
            penalty = 0;
        }
        else if(delta < 0)
        {
            penalty = -delta;
            delta = 0;
        }
        else
        {
            delta = 0;
            penalty = 0;
        }

        int score;
        // All five delay levels use the same formula.
        switch(GameScene5.getDelay())
        {
        case 1:
            score = 100 - missed * 5 + delta * 5 - penalty * 35;
            break;
        case 2:
            score = 100 - missed * 5 + delta * 5 - penalty * 35;
            break;
        case 3:
            score = 100 - missed * 5 + delta * 5 - penalty * 35;
            break;
        case 4:
            score = 100 - missed * 5 + delta * 5 - penalty * 35;
            break;
        case 5:
            score = 100 - missed * 5 + delta * 5 - penalty * 35;
            break;
        default:
            score = 100;
        }

        return GameScene5.clamp100(score);
    }

    /**
     * Restarts the aim flash when the direction changes. The mark is placed at the given point,
     * and a 4 px offset is chosen for dir 0 to 3. Repeating the current direction has no effect.
     */
    private void setHeading(int px, int py, int dir)
    {
        if(heading != dir)
        {
            heading = dir;
            targetX = px;
            targetY = py;
            switch(dir)
            {
            // Each offset points against the motion the caller pairs with that dir. For example,
            // dir 0 comes with velocityX = -step, so the mark trails 4 px to the right of the
            // player.
            case 0:
                aimDx = hitRadius / 4;
                aimDy = 0;
                break;
            case 1:
                aimDx = -hitRadius / 4;
                aimDy = 0;
                break;
            case 2:
                aimDx = 0;
                aimDy = hitRadius / 4;
                break;
            case 3:
                aimDx = 0;
                aimDy = -hitRadius / 4;
            }

            flashTimer = flashFrames;
        }

    }

    /**
     * Paints the player with a frame that shows how many targets remain, and blinks it in state 2.
     */
    private void paintPointer(Graphics graphics)
    {
        int frame;
        if(velocityX == 0)
        {
            // Two targets share each frame. A stopped horizontal velocity uses frames 1 to 4, and
            // horizontal motion uses 5 to 8. Example: 5 left while moving sideways gives frame 6.
            // A count of 0 or above 8 gives -1, which keeps the current animation.
            switch(targetsLeft)
            {
            case 1:
            case 2:
                frame = 4;
                break;
            case 3:
            case 4:
                frame = 3;
                break;
            case 5:
            case 6:
                frame = 2;
                break;
            case 7:
            case 8:
                frame = 1;
                break;
            default:
                frame = -1;
            }
        }
        else
        {
            switch(targetsLeft)
            {
            case 1:
            case 2:
                frame = 8;
                break;
            case 3:
            case 4:
                frame = 7;
                break;
            case 5:
            case 6:
                frame = 6;
                break;
            case 7:
            case 8:
                frame = 5;
                break;
            default:
                frame = -1;
            }
        }

        // In state 2 the player is hidden whenever pauseTimer % 5 is 4, which is pauseTimer 9 and
        // 4 of the 10..-1 countdown.
        if(state3 != 2 || state3 == 2 && pauseTimer % 5 <= 3)
        {
            // setAnimation is called only when the wanted frame differs from the current one.
            if(frame != -1 && frame != playerSprite.animId)
            {
                playerSprite.setAnimation(frame, 0, true);
            }

            playerSprite.setOffset(playerX, playerY);
            playerSprite.paint(graphics);
        }

        // On the same frames the player is shown, overlay 18 is painted on top of it.
        if(state3 == 2 && pauseTimer % 5 <= 3)
        {
            backdrop.setAnimation(18, 0, false);
            backdrop.setOffset(playerX, playerY);
            backdrop.paint(graphics);
        }

    }

    private boolean waveCleared()
    {
        return targetsLeft <= 0;
    }

    /**
     * Resets the scene for a new wave (3) or for the win walk (any other value). Every target row
     * is cleared, and then state3 is set to the new state.
     */
    private void enterState(int newState)
    {
        if(newState == 3)
        {
            phase3 = 0;
            targetX = -100;
            heading = -1;
            // The player is parked at twice the screen width, off screen, until the intro slide
            // places it at the centre.
            playerX = Engine.screenWidth << 1;
            playerY = centerY;
            targetsLeft = 8;
            spawnBudget = 8;
            step = minStep;
            // Fixed-point gain per hit that takes the speed from minStep to maxStep over 8
            // targets. Example: 3 to 6 gives (6144 - 3072) / 8 = 384, so step rises after the
            // third hit (1152 > 1024).
            speedIncrement = ((maxStep << 10) - (minStep << 10)) / 8;
        }
        else
        {
            phase5 = 0;
            targetX = -100;
        }

        for(int i = 0; i < enemies.length; ++i)
        {
            enemies[i][activeIndex] = 0;
            enemies[i][timerIndex] = -1;
            enemies[i][radiusIndex] = hitRadius;
        }

        // Clears key 16, the key update reads at the end of a run, so a press from before this
        // point is not counted.
        Engine.resetKey(16);
        state3 = newState;
    }

    /**
     * One tick. Nothing here runs until GameScene5.isFinished is true. After that, the end of the
     * run takes priority over the state machine in state3.
     */
    @Override
    public final int update(int delta)
    {
        GameScene5.updateStage(delta);
        hud.tick(delta);
        if(GameScene5.isFinished())
        {
            // End of run: the rating picks an option while the level is not launched. The scene
            // changes on key 16 after the timeout or once the bonus is ready; until then the
            // method returns 101.
            if(finished2 || GameScene5.isTimeUp())
            {
                if(!GameScene5.isLaunched())
                {
                    GameScene5.selectOption(GameScene5.rankFor(computeRating()));
                }

                return (GameScene5.isTimedOut() && Engine.isKeyPressed(16)) || GameScene5.isBonusReady() ? GameScene5.nextState(GameScene5.advanceLevel(computeRating(), true)) : 101;
            }

            switch(state3)
            {
            case 0:
                playerSprite.updateFrame(delta);
                // Only the first key pressed, in the order up, down, left, right, is used per
                // tick. It is reset after reading, so one press gives one turn. The speed is kept,
                // only its axis and sign change.
                if(Engine.isKeyPressed(256))
                {
                    velocityX = 0;
                    velocityY = -step;
                    facing = 2;
                    setHeading(playerX, playerY, facing);
                    Engine.resetKey(256);
                }
                else if(Engine.isKeyPressed(128))
                {
                    velocityX = 0;
                    velocityY = step;
                    facing = 3;
                    setHeading(playerX, playerY, facing);
                    Engine.resetKey(128);
                }
                else if(Engine.isKeyPressed(64))
                {
                    velocityX = -step;
                    velocityY = 0;
                    facing = 0;
                    setHeading(playerX, playerY, facing);
                    Engine.resetKey(64);
                }
                else if(Engine.isKeyPressed(32))
                {
                    velocityX = step;
                    velocityY = 0;
                    facing = 1;
                    setHeading(playerX, playerY, facing);
                    Engine.resetKey(32);
                }

                playerX += velocityX;
                playerY += velocityY;
                // After a turn, the mark follows the player for 4 ticks (flashTimer 9 to 6 after
                // the decrement) and then stays where it is until draw stops showing it at 0.
                if(flashTimer-- > 0 && flashFrames - flashTimer <= 4)
                {
                    targetX = playerX + aimDx;
                    targetY = playerY + aimDy;
                }

                int i;
                for(i = 0; i < enemySprites2.length; ++i)
                {
                    enemySprites2[i].updateFrame(delta);
                }

                // Timers count down each tick. A timer of t makes its target active on the (t +
                // 1)th tick, when it reaches -1.
                for(i = 0; i < enemies.length; ++i)
                {
                    if(enemies[i][timerIndex] != -1)
                    {
                        --enemies[i][timerIndex];
                        if(enemies[i][timerIndex] == -1)
                        {
                            enemies[i][activeIndex] = 1;
                        }
                    }

                    // A target can only be taken after its spawn animation has finished. The
                    // distance is the integer square root of the squared offsets.
                    if(enemies[i][activeIndex] != 0 && enemySprites2[i].isFinished())
                    {
                        boolean collided = Engine.integerSqrt((enemies[i][0] - playerX) * (enemies[i][0] - playerX) + (enemies[i][yIndex] - playerY) * (enemies[i][yIndex] - playerY)) <= hitRadius;
                        if(collided)
                        {
                            enemies[i][activeIndex] = 0;
                            enemies[i][timerIndex] = -1;
                            if(!waveCleared())
                            {
                                --targetsLeft;
                                // Example with speedIncrement 384: hits bring accumulator to 384,
                                // 768 and 1152, and at 1152 step rises by 1 and accumulator
                                // restarts at 0.
                                accumulator += speedIncrement;
                                if(accumulator > 1024)
                                {
                                    ++step;
                                    accumulator = 0;
                                }

                                if(step > maxDifficulty)
                                {
                                    step = maxDifficulty;
                                }

                                // With 8 targets and a budget of 8, hits 1 to 6 spawn
                                // replacements. Hit 3 (targetsLeft 5) spawns two, and the budget
                                // goes 7, 6, 4, 3, 2, 1. Hits 7 and 8 spawn none, so 1 + 7 spawns
                                // give exactly 8 targets.
                                if(spawnBudget > 1)
                                {
                                    if(targetsLeft == 5)
                                    {
                                        spawnEnemy(spawnKind, spawnCount);
                                        spawnEnemy(spawnKind + spawnCount, spawnCount << 1);
                                        spawnBudget -= 2;
                                    }
                                    else
                                    {
                                        spawnEnemy(spawnKind, spawnCount);
                                        --spawnBudget;
                                    }
                                }
                            }
                        }
                    }
                }

                // Leaving the area starts the state 2 blink for 10 ticks and skips the cleared
                // check this tick.
                if(state3 != 2 && (playerX < areaX || playerX > areaX + areaWidth || playerY < areaY || playerY > areaY + areaHeight))
                {
                    state3 = 2;
                    pauseTimer = 10;
                    break;
                }

                if(waveCleared())
                {
                    state3 = 1;
                }
                break;
            // Wave won: resets into the walk state and counts the wave. Setting state3 again
            // repeats what enterState(5) already did.
            case 1:
                enterState(5);
                ++wave;
                // clearedWaves is the cleared-wave count read by computeRating.
                ++clearedWaves;
                state3 = 5;
                break;
            // The wave is lost after 11 ticks (pauseTimer 10 down to -1). Then the next intro
            // starts, unless this was the last wave.
            case 2:
                --pauseTimer;
                if(pauseTimer < 0)
                {
                    enterState(3);
                    ++missed;
                    ++wave;
                    if(wave >= maxWaves)
                    {
                        finished2 = true;
                    }
                }
                break;
            // Intro: the mark slides in from the right edge at 10 px per tick, drops the player at
            // the centre, and slides back out.
            case 3:
                switch(phase3)
                {
                case 0:
                    targetX = Engine.screenWidth;
                    targetY = centerY;
                    phase3 = 1;
                    break;
                case 1:
                    targetX -= 10;
                    if(targetX <= centerX)
                    {
                        targetX = centerX;
                        phase3 = 2;
                        playerX = targetX;
                        playerY = targetY;
                    }
                    break;
                case 2:
                    targetX += 10;
                    if(targetX >= Engine.screenWidth)
                    {
                        // Only the first wave waits in state 4 for a key. Later waves start at
                        // once, moving sideways in a random direction.
                        if(!autoAim)
                        {
                            state3 = 4;
                        }
                        else
                        {
                            velocityY = 0;
                            velocityX = Engine.randomRange(0, 2) == 0 ? -step : step;
                            spawnEnemy(spawnKind, spawnCount);
                            state3 = 0;
                        }
                    }
                }
                break;
            // Waits for the first direction key. Unlike state 0, this sets no aim flash. After a
            // key, the first target spawns and autoAim makes later intros skip this state.
            case 4:
                aimSprite.updateFrame(delta);
                boolean directKey = true;
                if(Engine.isKeyPressed(64))
                {
                    velocityX = -step;
                    velocityY = 0;
                    Engine.resetKey(64);
                }
                else if(Engine.isKeyPressed(32))
                {
                    velocityX = step;
                    velocityY = 0;
                    Engine.resetKey(32);
                }
                else if(Engine.isKeyPressed(256))
                {
                    velocityY = -step;
                    velocityX = 0;
                    Engine.resetKey(256);
                }
                else if(Engine.isKeyPressed(128))
                {
                    velocityY = step;
                    velocityX = 0;
                    Engine.resetKey(128);
                }
                else
                {
                    directKey = false;
                }

                if(directKey)
                {
                    spawnEnemy(spawnKind, spawnCount);
                    state3 = 0;
                    autoAim = true;
                }
                break;
            // Win walk: the mark drops from the top to the player, and then the player walks in a
            // straight line at 10 px per tick to this wave's waypoint.
            case 5:
                int wpIndex;
                int wpX;
                int wpY;
                switch(phase5)
                {
                case 0:
                    targetX = playerX;
                    targetY = 0;
                    phase5 = 1;
                    break;
                case 1:
                    targetY += 10;
                    if(targetY > playerY)
                    {
                        targetY = playerY;
                        phase5 = 2;
                        // wave - missed is the number of cleared waves, so the first cleared wave
                        // goes to pair 0.
                        wpIndex = wave - missed - 1;
                        wpX = waypoints[wpIndex << 1];
                        wpY = waypoints[(wpIndex << 1) + 1];
                        int dx = Math.abs(targetX - wpX);
                        int dy = Math.abs(targetY - wpY);
                        // sideFlag is 1 when the player is below the waypoint. The branches below
                        // then use angle + 180 to move up, or 180 - angle to move down.
                        sideFlag = targetY > wpY ? 1 : 0;
                        distance = Engine.integerSqrt(dx * dx + dy * dy);
                        // dx * 1024 / distance is the cosine of the path angle in 1/1024 units,
                        // fed to acos. Both branches below have a negative cosine, so the walk
                        // always heads left.
                        angle = Engine.acos((dx << 10) / distance);
                        startX = playerX;
                        startY = playerY;
                        progress = 0;
                    }
                    break;
                case 2:
                    progress += 10;
                    int dir = sideFlag == 1 ? angle + 180 : 180 - angle;
                    // The shift by 10 removes the 1024 scale of the cos and sin values, giving px
                    // along the path.
                    targetX = startX + (Engine.cos(dir) * progress >> 10);
                    targetY = startY + (Engine.sin(dir) * progress >> 10);
                    playerY = targetY;
                    playerX = targetX;
                    phase5 = 2;
                    wpIndex = wave - missed - 1;
                    wpX = waypoints[wpIndex << 1];
                    wpY = waypoints[(wpIndex << 1) + 1];
                    // On arrival the player snaps to the waypoint, and hitCount grows so draw
                    // keeps a marker there.
                    if(progress >= distance)
                    {
                        playerX = wpX;
                        playerY = wpY;
                        targetX = wpX;
                        targetY = wpY;
                        ++hitCount;
                        phase5 = 3;
                        hud.addRect(10, 80, 32, 73, 6, 10, 20, true);
                    }
                    break;
                // The mark leaves to the left. Once it passes x 0, the run ends after the last
                // wave; otherwise the next intro starts.
                case 3:
                    targetX -= 10;
                    if(targetX < 0)
                    {
                        if(wave >= maxWaves)
                        {
                            finished2 = true;
                        }
                        else
                        {
                            enterState(3);
                        }
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public final void dispose()
    {
        // Frees the scene's images and sprites. draw and update dereference them, so setUp
        // must run again before either is called.
        hud.clear();
        // Releases both planes of image 45 that setUp binds: 0 for the player, aim, target and hud
        // sprites, and 1 for backdrop.
        Engine.releaseSprite(45, 0);
        Engine.releaseSprite(45, 1);
        backdrop = null;
        playerSprite = null;
        aimSprite = null;
        if(enemySprites2 != null)
        {
            for(int i = 0; i < enemySprites2.length; ++i)
            {
                enemySprites2[i] = null;
            }
        }

    }

    @Override
    public final void keyPressed(int keys)
    {
        // Passes the key to Engine, where update later reads it with isKeyPressed and clears it
        // with resetKey.
        Engine.handleKey(keys);
    }

    /**
     * Paints from back to front: a black fill, the backdrop, the markers of reached waypoints, the
     * sprites of the current state, and then the hud and stage overlay on top.
     */
    @Override
    public final void draw(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        ++frameCount2;
        backdrop.setAnimation(0, 0, false);
        backdrop.setOffset(0, 0);
        backdrop.paint(graphics);
        backdrop.setAnimation(17, 0, false);
        int pos = 0;

        // One marker for each waypoint already reached, in order from the first pair.
        for(int i = 0; i < hitCount; ++i)
        {
            backdrop.setOffset(waypoints[pos], waypoints[pos + 1]);
            backdrop.paint(graphics);
            pos += 2;
        }

        // Once finished2 is set, only the backdrop, the markers and the overlays are painted.
        if(!finished2)
        {
            int i;
            switch(state3)
            {
            case 0:
            case 1:
            case 2:
            case 4:
                for(i = 0; i < enemies.length; ++i)
                {
                    if(enemies[i][activeIndex] != 0)
                    {
                        enemySprites2[i].setOffset(enemies[i][0], enemies[i][yIndex]);
                        enemySprites2[i].paint(graphics);
                    }
                }

                paintPointer(graphics);
                if(state3 == 4)
                {
                    aimSprite.paint(graphics);
                }

                // The aim mark is chosen from the current velocity: 14 right, 13 left, 11 up, 12
                // down, and 0 when standing still.
                if(flashTimer > 0)
                {
                    if(velocityX > 0)
                    {
                        i = 14;
                    }
                    else if(velocityX < 0)
                    {
                        i = 13;
                    }
                    else if(velocityY < 0)
                    {
                        i = 11;
                    }
                    else if(velocityY > 0)
                    {
                        i = 12;
                    }
                    else
                    {
                        i = 0;
                    }

                    backdrop.setAnimation(i, 0, false);
                    backdrop.setOffset(targetX, targetY);
                    backdrop.paint(graphics);
                }
                break;
            case 3:
                // The player is painted only after the intro has started; during phase 1 it is
                // still parked off screen.
                if(phase3 > 0)
                {
                    paintPointer(graphics);
                }

                if(phase3 != 2)
                {
                    backdrop.setAnimation(15, 0, false);
                }
                else
                {
                    backdrop.setAnimation(11, 0, false);
                }

                backdrop.setOffset(targetX, targetY);
                backdrop.paint(graphics);
                break;
            case 5:
                // The player is painted only while the mark drops. In phase 2 the mark is drawn at
                // the player's own position instead.
                if(phase5 == 1)
                {
                    paintPointer(graphics);
                }

                if(phase5 != 3 && phase5 != 1)
                {
                    backdrop.setAnimation(15, 0, false);
                }
                else
                {
                    backdrop.setAnimation(11, 0, false);
                }

                backdrop.setOffset(targetX, targetY);
                backdrop.paint(graphics);
            }
        }

        hud.paint(graphics);
        GameScene5.paintStage(graphics);
    }

    /**
     * Prepares a run. Values set from the delay must be in place before enterState(3), which reads
     * minStep and maxStep, and the target sprites must exist before any spawnEnemy call.
     */
    @Override
    public final boolean setUp()
    {
        GameScene5.startLevel(3);
        clearedWaves = 0;
        // Higher delay levels raise the start and top speeds and the par. Any other delay keeps
        // whatever values these fields already hold.
        switch(GameScene5.getDelay())
        {
        case 1:
            minDifficulty = 2;
            maxDifficulty = 4;
            parWaves = 2;
            break;
        case 2:
            minDifficulty = 3;
            maxDifficulty = 5;
            parWaves = 2;
            break;
        case 3:
            minDifficulty = 3;
            maxDifficulty = 6;
            parWaves = 3;
            break;
        case 4:
            minDifficulty = 4;
            maxDifficulty = 7;
            parWaves = 3;
            break;
        case 5:
            minDifficulty = 5;
            maxDifficulty = 7;
            parWaves = 4;
        }

        backdrop = new SpriteLayer();
        backdrop.setPlane(45, 1);
        playerSprite = new SpriteLayer();
        playerSprite.setPlane(45, 0);
        aimSprite = new SpriteLayer();
        aimSprite.setPlane(45, 0);
        aimSprite.setAnimation(9, 0, true);
        aimSprite.setOffset(centerX, centerY);
        wave = 0;
        missed = 0;
        hitCount = 0;
        finished2 = false;
        autoAim = false;
        hud = new SpritePool(45, 0, 16, 4, 2);

        for(int i = 0; i < enemySprites2.length; ++i)
        {
            enemySprites2[i] = new SpriteLayer();
            enemySprites2[i].setPlane(45, 0);
        }

        // The speed bounds are copied here because enterState and the cap in update read them.
        minStep = minDifficulty;
        maxStep = maxDifficulty;
        enterState(3);
        return true;
    }
}
