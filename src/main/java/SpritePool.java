import javax.microedition.lcdui.Graphics;

/**
 * 스프라이트 이펙트 풀.
 *
 * SpriteEmitter 객체를 고정 크기 배열로 관리하며,
 * 비활성 항목을 찾아 활성화하는 방식으로 재사용한다.
 * 비활성 항목이 없으면 새 이펙트는 발사되지 않는다(-1 반환).
 */
public final class SpritePool {

    /** 마지막 acquire에서 활성화된 항목의 배열 인덱스 (없으면 -1) */
    private int activeIndex;

    /**
     * Entries become null after clear(), and every method that reads an entry checks for that. The
     * array itself stays non-null from construction on.
     */
    SpriteEmitter[] items;

    /**
     * maxSprites개의 SpriteEmitter를 생성해 각각 설정한다.
     * 초기에는 모두 비활성 상태이다.
     */
    public SpritePool(int layer, int index, int animId, int lastFrame, int maxSprites) {
        // Each emitter gets its own index through configure. A maxSprites of 0 gives a pool where
        // every add returns -1.
        this.items = new SpriteEmitter[maxSprites];
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = new SpriteEmitter();
            this.items[i].configure(layer, index, animId, lastFrame, i);
        }
    }

    /**
     * 비활성 항목을 하나 찾아 활성화한다.
     *
     * @return 찾은 SpriteEmitter 객체, 없으면 null
     */
    private SpriteEmitter acquire() {
        // This is reset first so that a full pool reports -1 through the add methods, which return
        // activeIndex.
        this.activeIndex = -1;
        // The lowest free index is reused first.
        for (int i = 0; i < this.items.length; i++) {
            // 비활성 항목을 찾으면 활성화하고 반환
            if (this.items[i] != null && !this.items[i].active) {
                this.items[i].active = true;
                this.activeIndex = i;
                return this.items[i];
            }
        }
        return null;  // 풀이 가득 찬 경우
    }

    /**
     * 0~360 범위로 고정해 이펙트를 발사한다.
     * radius2, radius3 자리는 0으로 고정되며 startAngle은 사용되지 않는다.
     *
     * @return 발사된 이펙트의 인덱스, 실패 시 -1
     */
    public final int addArc(
        int x, int y, int count, int radius2, int maxRadius, int radius3,
        int startAngle, int minLife, int maxLife, boolean loop
    ) {
        SpriteEmitter e = this.acquire();
        if (e != null) {
            // The emitter starts only if one was free. Otherwise activeIndex is still -1 and is
            // returned as is.
            e.spawnInRing(x, y, count, 0, maxRadius, 0, 360, minLife, maxLife, loop);
        }
        return this.activeIndex;
    }

    /**
     * 주어진 인자 그대로 이펙트를 발사한다.
     *
     * @return 발사된 이펙트의 인덱스, 실패 시 -1
     */
    public final int addRect(int x, int y, int width, int height, int count, int minLife, int maxLife, boolean loop) {
        SpriteEmitter e = this.acquire();
        if (e != null) {
            e.spawnInRect(x, y, width, height, count, minLife, maxLife, loop);
        }
        return this.activeIndex;
    }

    /**
     * 모든 항목을 정리하고 배열에서 제거한다.
     */
    public final void clear() {
        // Emitters are nulled but the array keeps its length. Afterwards, adds return -1 and the
        // index methods do nothing.
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null) {
                    this.items[i].clear();
                    this.items[i] = null;
                }
            }
        }
    }

    /**
     * 모든 활성 이펙트를 갱신한다.
     *
     * @param delta 경과 시간
     */
    public final void tick(int delta) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null && this.items[i].active) {
                this.items[i].update(delta);
            }
        }
    }

    /**
     * 활성 상태인 특정 이펙트의 width 값을 설정한다.
     *
     * @param index 이펙트 인덱스 (음수면 무시)
     * @param width 설정할 값
     */
    public final void setWidth(int index, int width) {
        // Negative indexes, such as -1 from a failed add, are ignored. An index at or above the
        // pool size throws ArrayIndexOutOfBoundsException.
        if (index >= 0 && this.items[index] != null && this.items[index].active) {
            this.items[index].width = width;
        }
    }

    /**
     * 활성화된 이펙트의 기준점을 직접 이동한다.
     *
     * @param index 스프라이트 인덱스 (음수면 무시)
     * @param x     새 기준 X 좌표
     * @param y     새 기준 Y 좌표
     */
    public final void moveSprite(int index, int x, int y) {
        if (index >= 0 && this.items[index] != null && this.items[index].active) {
            this.items[index].setOrigin(x, y);
        }
    }

    /**
     * 모든 활성화된 이펙트를 화면에 그린다.
     *
     * @param g 그래픽 컨텍스트
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null && this.items[i].active) {
                this.items[i].draw(g);
            }
        }
    }

    /**
     * 풀의 모든 활성화된 이펙트를 한 번에 비활성화한다.
     */
    public final void deactivateAll() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] != null && this.items[i].active) {
                    this.items[i].active = false;
                }
            }
        }
    }

    /**
     * 특정 인덱스의 이펙트를 비활성화한다.
     *
     * @param index 스프라이트 인덱스 (음수면 무시)
     */
    public final void deactivate(int index) {
        if (index >= 0 && this.items[index] != null && this.items[index].active) {
            this.items[index].active = false;
        }
    }

    /**
     * 특정 인덱스의 이펙트를 활성화한다.
     *
     * @param index 스프라이트 인덱스 (음수면 무시)
     */
    public final void activate(int index) {
        // Unlike the other index methods, this accepts an entry that is already active and sets
        // only the flag, with no spawn call.
        if (index >= 0 && this.items[index] != null) {
            this.items[index].active = true;
        }
    }
}
