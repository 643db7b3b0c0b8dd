/*
 * Runs a scrolling minigame in which the player drifts left across a track and stops on enemies,
 * and presses of key 16 wear them down. setUp picks the difficulty from getDelay and measures
 * several animations through the shared SpriteLayer.bounds. It then places one enemy per vertical
 * slot of the track. Each update first advances every enemy's state (0 idle, 1 touched, 2 hurt, 3
 * dying) and then the player's phase2 machine. draw paints the enemies by state and the player by
 * phase. setUp must run before update or draw, because it creates the layers and the enemies array
 * that both of them read.
 */
import javax.microedition.lcdui.Graphics;

// ###################################################################
// 런너 미니게임
// - 플레이어가 왼쪽으로 이동 → 방향 키로 위아래 이동
// - 적과 부딪히면 키(16)를 눌러 적을 처치
// - 왼쪽 끝에 닿으면 실패 횟수 증가 후 오른쪽에서 다시 진입
// - 모든 적을 처치하면 종료
// ###################################################################
public final class RunnerScene extends GameScene5 {

    /**
     * Drawn with markerRight only in phase 0, while markerVisible holds; the first move or the
     * 2000 ms timeout clears the flag.
     */
    private SpriteLayer markerLeft;
    private SpriteLayer markerRight;
    /**
     * The bottom of overlay2's bounds, used to lift markerLeft above the player.
     */
    private int overlayBottom;
    private boolean markerVisible;

    /**
     * Drawn beneath an enemy in states 1 and 2.
     */
    private SpriteLayer overlay2;
    private int overlayTop;

    /**
     * playerX and playerY are the player's origin; the four sprite fields are animation 7's bounds
     * relative to that origin and give the player's collision box.
     */
    private SpriteLayer player;
    private int playerX;
    private int playerY;
    private int spriteLeft;
    private int spriteRight;
    private int spriteTop;
    private int spriteBottom;

    /**
     * Painted at offset (57, 117); in setUp a spawn point is retried until hitTest on this layer
     * returns something other than -1.
     */
    private SpriteLayer track;

    /**
     * One layer shared by all enemies for the hurt (5) and death (6) animations.
     */
    private SpriteLayer enemy;
    /**
     * Taken from background animation 3; with the enemy's y as the bottom edge, they form the
     * enemy's hit rectangle.
     */
    private int hitLeftOffset;
    private int hitRightOffset;
    private int hitTopOffset;

    private SpriteLayer background;

    /**
     * Bounds of background animation 4, used to centre overlay2 and the kill popup on an enemy.
     */
    private int groundLeft;
    private int groundRight;
    private int groundBottom;

    /**
     * Animation 1's top and bottom shifted by the track's y offset of 117; playerY is clamped to
     * this range every gameplay frame.
     */
    private int minY;
    private int maxY;

    /**
     * 0 waits for the first move, 1 runs, 2 holds on a touched enemy, 3 respawns, 4 slides in from
     * the right, and 5 exits to the right after a miss; update has no case for 2, so the player
     * stays put until a kill sets 3.
     */
    private int phase2;
    private int playMode;
    private int waitTime = 0;
    private int playerWidth;
    private int scrollSpeed;
    /**
     * 0 is none, 1 is up (y decreasing) and 2 is down; the last direction keeps drifting at
     * slowSpeed while no key is held.
     */
    private int hopDirection;
    private int slowSpeed;
    private int hopDistance;
    private int hitCount;
    private int missCount;
    private int remainingEnemies;
    private int enemyCount;
    private int hitsPerEnemy;

    /**
     * One row per enemy: [0] x, [1] y, [2] state, [3] nonzero while alive, [4] hits left.
     */
    private int[][] enemies;
    /**
     * Marks which vertical slots already hold an enemy; rows and slots are filled independently.
     */
    private int[] spawnedSlots;
    private int spawnRange;

    private int spawnMinX;
    private int spawnMaxX;
    private int spawnY;

    @Override
    public final void dispose() {
        Engine.clearPopups();
        this.background = null;
        this.player = null;
        this.track = null;
        this.markerLeft = null;
        this.markerRight = null;
        this.overlay2 = null;
        this.enemy = null;
    }

    /**
     * With 1 miss and 1 enemy left, 100 - 15 - 30 = 55 goes to clamp100; with 2 misses and none
     * left, 70 does.
     */
    private int computeScore() {
        return clamp100(100 - this.missCount * 15 - this.remainingEnemies * 30);
    }

    private boolean isCleared() {
        return this.remainingEnemies == 0;
    }

    @Override
    public final void keyPressed(int keys) {
        Engine.handleKey(keys);
    }

    @Override
    public final boolean setUp() {
        startLevel(18);

        this.missCount = 0;
        this.hitCount = 0;
        this.hopDirection = 0;

        // Difficulty 1–2 gives 2 enemies at 3 hits each with no drift; 3–4 gives 3 enemies at 4
        // hits; 5 gives 4 enemies at 5 hits with drift 3.
        switch (getDelay()) {
            case 1:
            case 2:
                this.enemyCount = 2;
                this.scrollSpeed = 2;
                this.hitsPerEnemy = 3;
                this.slowSpeed = 0;
                this.hopDistance = 3;
                break;
            case 3:
            case 4:
                this.enemyCount = 3;
                this.scrollSpeed = 4;
                this.hitsPerEnemy = 4;
                this.slowSpeed = 1;
                this.hopDistance = 3;
                break;
            case 5:
                this.enemyCount = 4;
                this.scrollSpeed = 4;
                this.hitsPerEnemy = 5;
                this.slowSpeed = 3;
                this.hopDistance = 3;
                break;
        }

        // Caps the popup count at the number of enemies.
        Engine.setMaxPopups(this.enemyCount);

        // 배경 (플레이어 스프라이트와 동일한 plane 사용)
        this.background = new SpriteLayer();
        // background also serves to measure other animations. Each computeBounds overwrites the
        // shared SpriteLayer.bounds, read as {left, top, right, bottom}, so values are copied into
        // fields before the next call.
        this.background.setPlane(59, 1);
        this.background.setAnimation(1, 0, false);
        // The flag is set only for this measurement and reset right after it.
        this.background.skipBackground = true;
        this.background.computeBounds();
        this.background.skipBackground = false;
        // Inclusive height of animation 1: with a top of 10 and a bottom of 69 it is 60, which
        // setUp divides into enemyCount slots.
        this.spawnRange = SpriteLayer.bounds[3] - SpriteLayer.bounds[1] + 1;
        this.spawnMinX = SpriteLayer.bounds[0];
        this.spawnMaxX = SpriteLayer.bounds[2];
        this.spawnY = SpriteLayer.bounds[1];

        this.background.setAnimation(4, 0, false);
        this.background.computeBounds();
        this.groundLeft = SpriteLayer.bounds[0];
        this.groundRight = SpriteLayer.bounds[2];
        this.groundBottom = SpriteLayer.bounds[3];

        // Animation 1 is measured again because animation 4's bounds overwrote the shared array.
        this.background.setAnimation(1, 0, false);
        this.background.computeBounds();
        this.minY = SpriteLayer.bounds[1] + 117;
        this.maxY = SpriteLayer.bounds[3] + 117;

        // 플레이어 스프라이트
        this.player = new SpriteLayer();
        this.player.setPlane(59, 1);
        this.player.setAnimation(7, 0, false);
        this.player.skipBackground = true;
        this.player.computeBounds();
        this.player.skipBackground = false;
        // Inclusive width, so a left of 0 and a right of 15 give 16; draw uses half of it to
        // centre the markers.
        this.playerWidth = SpriteLayer.bounds[2] - SpriteLayer.bounds[0] + 1;
        this.spriteLeft = SpriteLayer.bounds[0];
        this.spriteRight = SpriteLayer.bounds[2];
        this.spriteTop = SpriteLayer.bounds[1];
        this.spriteBottom = SpriteLayer.bounds[3];

        // 트랙 (적 배치용 히트테스트)
        this.track = new SpriteLayer();
        this.track.setPlane(59, 1);
        this.track.setAnimation(1, 0, false);
        // The +57 and +117 added to spawn coordinates, and the left limit of 57 in update, match
        // this offset.
        this.track.setOffset(57, 117);

        this.background.setAnimation(3, 0, false);
        this.background.computeBounds();
        this.hitLeftOffset = SpriteLayer.bounds[0];
        this.hitRightOffset = SpriteLayer.bounds[2];
        this.hitTopOffset = SpriteLayer.bounds[1];

        // 조작 마커
        this.markerLeft = new SpriteLayer();
        this.markerLeft.setPlane(59, 1);
        this.markerLeft.setAnimation(10, 0, true);

        this.markerRight = new SpriteLayer();
        this.markerRight.setPlane(59, 1);
        this.markerRight.setAnimation(11, 0, true);

        this.overlay2 = new SpriteLayer();
        this.overlay2.setPlane(59, 1);
        this.overlay2.setAnimation(9, 0, true);
        this.overlay2.computeBounds();
        this.overlayTop = SpriteLayer.bounds[1];
        this.overlayBottom = SpriteLayer.bounds[3];

        // 적
        this.enemy = new SpriteLayer();
        this.enemy.setPlane(59, 1);

        this.enemies = new int[this.enemyCount][5];
        this.spawnedSlots = new int[this.enemyCount];
        this.markerVisible = true;
        this.waitTime = 0;
        // The resting entry point; phase 4 slides the player back to x 190, and phase 3 resets y
        // to 113.
        this.playerX = 190;
        this.playerY = 113;
        this.player.setAnimation(7, 0, true);
        this.phase2 = 0;

        // With spawnRange 60 and 3 enemies each slot is 20 pixels tall, so slot 2 gets ey = spawnY
        // + 117 + 40.
        int slotSpan = this.spawnRange / this.enemyCount;
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i][3] = 0;
        }

        // 슬롯별 랜덤 위치에 적 배치 (트랙 위일 때만)
        this.track.skipBackground = true;
        int remaining = this.enemyCount;
        // Draws random slots and skips used ones until every enemy is placed; each placed enemy
        // takes the first free row.
        while (remaining > 0) {
            int slot = Engine.randomRange(0, this.enemies.length);
            if (this.spawnedSlots[slot] != 0) continue;

            int ex;
            int ey;
            // Each slot's y is fixed, so only x is redrawn until the point falls on the track.
            do {
                ex = Engine.randomRange(this.spawnMinX, this.spawnMaxX) + 57;
                ey = this.spawnY + 117 + slotSpan * slot;
            } while (this.track.hitTest(ex, ey, 1) == -1);

            remaining--;
            this.spawnedSlots[slot] = 1;

            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i][3] == 0) {
                    this.enemies[i][0] = ex;
                    this.enemies[i][1] = ey;
                    this.enemies[i][4] = this.hitsPerEnemy;
                    this.enemies[i][2] = 0;
                    this.enemies[i][3] = 1;
                    break;
                }
            }
        }
        this.track.skipBackground = false;

        // The round is cleared when this count reaches zero.
        this.remainingEnemies = this.enemyCount;
        // update handles only playMode 1.
        this.playMode = 1;

        return false;
    }

    @Override
    public final int update(int delta) {
        // Stage timing and popups advance on every frame, before any game-state check.
        updateStage(delta);
        Engine.updatePopups();

        if (isFinished()) {
            // Once time is up or all enemies are gone, the rank is chosen while isLaunched is
            // false; the scene then returns 101 until either isTimedOut holds with key 16 pressed
            // or isBonusReady holds.
            if (isTimeUp() || isCleared()) {
                if (!isLaunched()) selectOption(rankFor(computeScore()));
                return (isTimedOut() && Engine.isKeyPressed(16)) || isBonusReady()
                        ? nextState(advanceLevel(computeScore(), true))
                        : 101;
            }

            switch (this.playMode) {
                case 1:
                    // 적 상태 갱신 (키 입력으로 타격)
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i][3] != 0) {
                            switch (this.enemies[i][2]) {
                                case 1:
                                    // resetKey consumes the press, so each press takes off one
                                    // hit; with 3 hits, two presses each play the hurt animation
                                    // and the third starts the death animation.
                                    if (Engine.isKeyPressed(16)) {
                                        this.enemies[i][4]--;
                                        Engine.resetKey(16);
                                        if (this.enemies[i][4] == 0) {
                                            this.hitCount++;
                                            // Popup at the enemy's x plus half the ground width,
                                            // the same centre draw uses for overlay2.
                                            Engine.spawnPopup(this.enemies[i][0] + (this.groundRight - this.groundLeft) / 2, this.enemies[i][1], 0, -12, 1, 2);
                                            this.enemy.setAnimation(6, 0, false);
                                            this.enemies[i][2] = 3;
                                        } else {
                                            this.enemy.setAnimation(5, 0, false);
                                            this.enemies[i][2] = 2;
                                        }
                                    }
                                    break;

                                case 2:
                                    // Key presses are not checked while the hurt animation plays;
                                    // the enemy goes back to state 1 when it finishes.
                                    this.enemy.updateFrame(delta);
                                    if (this.enemy.isFinished()) this.enemies[i][2] = 1;
                                    break;

                                case 3:
                                    this.enemy.updateFrame(delta);
                                    if (this.enemy.isFinished()) {
                                        // Frees the row and counts the kill; if enemies remain,
                                        // phase 3 brings the player back, otherwise the next
                                        // update shows the result.
                                        this.enemies[i][3] = 0;
                                        this.remainingEnemies--;
                                        if (!isCleared()) this.phase2 = 3;
                                    }
                                    break;
                            }
                        }
                    }

                    // The markers and overlay2 animate in every phase, even while hidden.
                    this.markerLeft.updateFrame(delta);
                    this.markerRight.updateFrame(delta);
                    this.overlay2.updateFrame(delta);

                    switch (this.phase2) {
                        case 0: // 사전 조작 (마커 표시 후 자동 이동)
                            // Phase 0 waits up to 2000 ms for key 256 (up) or 128 (down); on the
                            // timeout the player still hops up by hopDistance, while hopDirection
                            // is chosen at random.
                            this.waitTime += delta;
                            if (this.markerVisible && this.waitTime >= 2000) {
                                this.markerVisible = false;
                                this.playerY -= this.hopDistance;
                                this.hopDirection = Engine.randomRange(0, 2) + 1;
                                this.phase2 = 1;
                            } else if (Engine.isKeyDown(256)) {
                                this.markerVisible = false;
                                this.playerY -= this.hopDistance;
                                this.hopDirection = 1;
                                this.phase2 = 1;
                            } else if (Engine.isKeyDown(128)) {
                                this.markerVisible = false;
                                this.playerY += this.hopDistance;
                                this.hopDirection = 2;
                                this.phase2 = 1;
                            }
                            break;

                        case 1:
                            // A held key moves hopDistance per frame; with no key, the player
                            // drifts slowSpeed in the last direction, which is zero drift on the
                            // easiest setting.
                            if (Engine.isKeyDown(256)) {
                                this.playerY -= this.hopDistance;
                                this.hopDirection = 1;
                            } else if (Engine.isKeyDown(128)) {
                                this.playerY += this.hopDistance;
                                this.hopDirection = 2;
                            } else {
                                switch (this.hopDirection) {
                                    case 1:
                                        this.playerY -= this.slowSpeed;
                                        break;
                                    case 2:
                                        this.playerY += this.slowSpeed;
                                        break;
                                }
                            }

                            this.playerX -= this.scrollSpeed;

                            boolean hit = false;
                            for (int i = 0; i < this.enemies.length; i++) {
                                if (this.enemies[i][3] != 0) {
                                    // Each rectangle is passed as left, right, top, bottom: first
                                    // the enemy's, then the player's.
                                    if (Engine.rectsIntersect(
                                            this.enemies[i][0] + this.hitLeftOffset,
                                            this.enemies[i][0] + this.hitRightOffset,
                                            this.enemies[i][1] + this.hitTopOffset,
                                            this.enemies[i][1],
                                            this.playerX + this.spriteLeft,
                                            this.playerX + this.spriteRight,
                                            this.playerY + this.spriteTop,
                                            this.playerY + this.spriteBottom
                                    )) {
                                        hit = true;
                                        // Only the first overlapping live enemy is marked as
                                        // touched.
                                        this.enemies[i][2] = 1;
                                        break;
                                    }
                                }
                            }

                            if (hit) {
                                this.phase2 = 2;
                            } else if (this.playerX + this.spriteLeft < 57) {
                                this.player.setAnimation(8, 0, true);
                                this.missCount++;
                                Engine.spawnPopup(this.playerX, this.playerY, 0, -12, 1, 1);
                                this.phase2 = 5;
                            }
                            break;

                        case 3: // 적 처치 후 화면 오른쪽에서 재등장
                            // The player restarts off the right edge of the screen, and phase 4
                            // slides them back to x 190.
                            this.playerX = Engine.screenWidth;
                            this.playerY = 113;
                            this.phase2 = 4;
                            break;

                        case 4:
                            // Five times the scroll speed: at speed 4, the player covers 20 pixels
                            // per frame until clamped at 190.
                            this.playerX -= this.scrollSpeed * 5;
                            if (this.playerX < 190) {
                                this.playerX = 190;
                                this.phase2 = 1;
                            }
                            break;

                        case 5: // 실패 퇴장
                            this.player.updateFrame(delta);
                            // Plays the miss animation while moving right at five times the speed;
                            // once the left edge passes the screen width, the player is placed at
                            // the edge and slides back in.
                            this.playerX += this.scrollSpeed * 5;
                            if (this.playerX + this.spriteLeft > Engine.screenWidth) {
                                this.playerX = Engine.screenWidth - this.spriteLeft;
                                this.player.setAnimation(7, 0, false);
                                this.phase2 = 4;
                            }
                            break;
                    }

                    // The clamp runs after every phase, so hops and drift cannot leave the track's
                    // vertical band.
                    if (this.playerY < this.minY) this.playerY = this.minY;
                    if (this.playerY > this.maxY) this.playerY = this.maxY;
                    break;
            }
        }
        return 101;
    }

    @Override
    public final void draw(Graphics graphics) {
        // Clears the whole screen to black before the layers are painted.
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

        // background also paints the enemies, so its offset and animation are reset before each
        // use.
        this.background.setOffset(0, 0);
        this.background.setAnimation(0, 0, false);
        this.background.paint(graphics);

        this.track.setOffset(57, 117);
        this.track.setAnimation(1, 0, false);
        this.track.paint(graphics);

        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][3] != 0) {
                switch (this.enemies[i][2]) {
                    // Idle enemies show animations 2 and 3, touched ones show 2 and 4 plus
                    // overlay2, hurt ones show overlay2 and the shared enemy layer, and dying ones
                    // show the enemy layer only.
                    case 0:
                        this.background.setOffset(this.enemies[i][0], this.enemies[i][1]);
                        this.background.setAnimation(2, 0, false);
                        this.background.paint(graphics);
                        this.background.setAnimation(3, 0, false);
                        this.background.paint(graphics);
                        break;

                    case 1:
                        if (!isLaunched()) {
                            this.background.setOffset(this.enemies[i][0], this.enemies[i][1]);
                            this.background.setAnimation(2, 0, false);
                            this.background.paint(graphics);
                            this.background.setAnimation(4, 0, false);
                            this.background.paint(graphics);
                            // The overlay is centred across the ground animation's width and sits
                            // groundBottom - overlayTop below the enemy's y.
                            this.overlay2.setOffset(this.enemies[i][0] + (this.groundRight - this.groundLeft) / 2, this.enemies[i][1] + this.groundBottom - this.overlayTop);
                            this.overlay2.paint(graphics);
                        }
                        break;

                    case 2:
                        if (!isLaunched()) {
                            this.overlay2.setOffset(this.enemies[i][0] + (this.groundRight - this.groundLeft) / 2, this.enemies[i][1] + this.groundBottom - this.overlayTop);
                            this.overlay2.paint(graphics);
                            this.enemy.setOffset(this.enemies[i][0], this.enemies[i][1]);
                            this.enemy.paint(graphics);
                        }
                        break;

                    case 3:
                        if (!isLaunched()) {
                            this.enemy.setOffset(this.enemies[i][0], this.enemies[i][1]);
                            this.enemy.paint(graphics);
                        }
                        break;
                }
            }
        }

        // Phase 2 has no case, so the player is not drawn while stopped on an enemy.
        if (!isLaunched()) {
            switch (this.phase2) {
                case 0:
                    if (this.markerVisible) {
                        // One marker sits above the player's horizontal centre by twice
                        // overlayBottom, and the other below it by twice overlayTop.
                        this.markerLeft.setOffset(this.playerX + this.spriteLeft + this.playerWidth / 2, this.playerY + this.spriteTop - (this.overlayBottom << 1));
                        this.markerLeft.paint(graphics);
                        this.markerRight.setOffset(this.playerX + this.spriteLeft + this.playerWidth / 2, this.playerY + this.spriteBottom - (this.overlayTop << 1));
                        this.markerRight.paint(graphics);
                    }
                    this.player.setOffset(this.playerX, this.playerY);
                    this.player.paint(graphics);
                    break;

                case 1:
                case 3:
                case 4:
                case 5:
                    this.player.setOffset(this.playerX, this.playerY);
                    this.player.paint(graphics);
                    break;
            }
        }

        // Effects and the stage are painted last, so they sit on top of the scene.
        Engine.drawEffects(graphics);
        paintStage(graphics);
    }
}
