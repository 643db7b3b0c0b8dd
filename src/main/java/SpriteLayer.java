/*
 * Draws, hit-tests and measures an animated sprite whose current frame is a list of modules, each
 * a list of pieces, all read from Engine tables for the chosen layer. paint, hitTest and
 * computeBounds each call traverse, which positions every piece and acts per mode. paint
 * translates the Graphics by the offset around the walk, hitTest fills the shared hitResult, and
 * computeBounds fills the shared bounds. These static buffers are shared by every instance and
 * reallocated by each constructor, so results are read right after the call that fills them.
 * setPlane comes before setAnimation, because animation lengths are looked up by layer.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
    private static Graphics currentGraphics;
    private static short[][] scratchVertices;
    private static int[] hitResult;
    static int[] bounds;
    private int layer;
    int index;
    private int offsetX;
    private int offsetY;
    int animId;
    /**
     * Animation state created by Engine; slot 8 is the frame index that traverse reads within the
     * current animation.
     */
    private int[][] animState;
    /**
     * Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps axes in traverse; the flags are also merged
     * into each image piece's transform.
     */
    int flags;
    /**
     * When set, hit tests only consider pieces whose color is -1, and bounds skip image pieces.
     */
    boolean skipBackground;

    public SpriteLayer() {
        // the shared scratch buffers are reallocated by every new layer
        SpriteLayer.scratchVertices = new short[1][3];
        SpriteLayer.hitResult = new int[4];
        SpriteLayer.bounds = new int[4];
        this.animId = -1;
        this.animState = Engine.createAnimState();
    }

    /**
     * Writes the piece id with zero x and y offsets into the single scratch vertex.
     */
    private static void setVertex(short[] vertex, short id, short x, short y) {
        vertex[0] = id;
        vertex[1] = 0;
        vertex[2] = 0;
    }

    // mode 0 draws, mode 1 hit-tests against hitResult, mode 2 accumulates bounds
    private void traverse(int mode) {
        if (this.animId == -1) {
            return;
        }
        short frame = Engine.animFrames[this.layer][this.animId][this.animState[0][8]];
        // Modules and pieces are walked last to first, so in mode 0 the first-listed ones are
        // drawn last and appear on top.
        for (int moduleIndex = Engine.frameModuleCounts[this.layer][frame] - 1; moduleIndex >= 0; moduleIndex--) {
            short module = Engine.frameModules[this.layer][frame][moduleIndex];
            // Offsets pack x in the high 16 bits and a signed y in the low 16; for example,
            // 0x0003FFFE gives x 3 and y -2.
            int moduleX = Engine.frameModuleOffsets[this.layer][frame][moduleIndex] >> 16;
            int moduleY = (short)Engine.frameModuleOffsets[this.layer][frame][moduleIndex];
            for (int pieceIndex = Engine.modulePieceCounts[this.layer][module] - 1; pieceIndex >= 0; pieceIndex--) {
                short[][] vertices2D;
                short piece = Engine.modulePieces[this.layer][module][pieceIndex];
                // A palette for this index swaps pieces: a piece found among its sorted keys is
                // replaced by the value at the same position, and any other piece is kept.
                int palette = Engine.paletteIndices[this.layer][this.index];
                if (palette != -1) {
                    int found = -1;
                    int left = 0;
                    int right = Engine.paletteKeys[palette].length - 1;
                    int mid;
                    // binary search for the piece in the palette's sorted keys
                    while (left <= right) {
                        mid = (left + right) >> 1;
                        int key = (int)Engine.paletteKeys[palette][mid];
                        if (key == piece) {
                            found = mid;
                            break;
                        }
                        if (piece < key) {
                            right = mid - 1;
                            continue;
                        }
                        if (piece <= key) continue;
                        left = mid + 1;
                    }
                    if (found == -1) {
                        SpriteLayer.setVertex(SpriteLayer.scratchVertices[0], piece, (short)0, (short)0);
                        vertices2D = SpriteLayer.scratchVertices;
                    } else {
                        mid = Engine.paletteValues[palette][found];
                        SpriteLayer.setVertex(SpriteLayer.scratchVertices[0], (short)mid, (short)0, (short)0);
                        vertices2D = SpriteLayer.scratchVertices;
                    }
                } else {
                    SpriteLayer.setVertex(SpriteLayer.scratchVertices[0], piece, (short)0, (short)0);
                    vertices2D = SpriteLayer.scratchVertices;
                }
                for (int vertex = 0; vertex < vertices2D.length; vertex++) {
                    int drawPiece = vertices2D[vertex][0];
                    int pieceOffset = Engine.modulePieceOffsets[this.layer][module][pieceIndex];
                    int x = (pieceOffset >> 16) + moduleX + vertices2D[vertex][1];
                    int y = (short)pieceOffset + moduleY + vertices2D[vertex][2];
                    // pieceSize packs the width in the high 16 bits and the height in the low 16.
                    int size = Engine.pieceSize(drawPiece);
                    int width = size >>> 16;
                    int height = size & 0xFFFF;
                    // Mirroring reflects the whole rectangle, not just its corner: x 5 with width
                    // 10 becomes -15, so the piece covers -15 to -5.
                    if ((this.flags & 2) != 0) {
                        x = -(x + width);
                    }
                    if ((this.flags & 1) != 0) {
                        y = -(y + height);
                    }
                    int drawX = x;
                    int drawY = y;
                    int drawWidth = width;
                    int drawHeight = height;
                    // Swapping axes also swaps width and height for fills, hit tests and bounds.
                    if ((this.flags & 4) != 0) {
                        drawX = y;
                        drawY = x;
                        drawWidth = height;
                        drawHeight = width;
                    }
                    if (mode == 0) {
                        // Ids below 1485 are image pieces; the rest index pieceColors and are
                        // filled as rectangles, and a color of -1 draws nothing.
                        if (drawPiece < 1485) {
                            Engine.pieceImages[Engine.pieceImageSets[drawPiece]][Engine.pieceImageIndices[drawPiece]].draw(SpriteLayer.currentGraphics, drawX, drawY, Engine.combineTransform(this.flags, (int)Engine.pieceTransforms[drawPiece]));
                            continue;
                        }
                        int color = Engine.pieceColors[drawPiece - 1485];
                        if (color == -1) continue;
                        SpriteLayer.currentGraphics.setColor(color);
                        SpriteLayer.currentGraphics.fillRect(drawX, drawY, drawWidth, drawHeight);
                        continue;
                    }
                    if (mode == 1) {
                        if (this.skipBackground && (drawPiece < 1485 || Engine.pieceColors[drawPiece - 1485] != -1)) continue;
                        int radius = SpriteLayer.hitResult[2];
                        int hitX = SpriteLayer.hitResult[0];
                        int hitY = SpriteLayer.hitResult[1];
                        // The point, widened by radius, is tested against the piece rectangle.
                        // Each match overwrites the result, so the kept id comes from the lowest
                        // module and piece indices that matched.
                        if (hitX + radius >= drawX && hitX - radius < drawWidth + drawX && hitY + radius >= drawY && hitY - radius < drawHeight + drawY) {
                            SpriteLayer.hitResult[3] = drawPiece;
                        }
                        continue;
                    }
                    if (this.skipBackground && drawPiece < 1485) continue;
                    // Each piece widens the bounds, which stay in layer-local coordinates because
                    // the offset is not added.
                    SpriteLayer.bounds[0] = drawX < SpriteLayer.bounds[0] ? drawX : SpriteLayer.bounds[0];
                    SpriteLayer.bounds[2] = drawX + drawWidth < SpriteLayer.bounds[2] ? SpriteLayer.bounds[2] : drawX + drawWidth;
                    SpriteLayer.bounds[1] = drawY < SpriteLayer.bounds[1] ? drawY : SpriteLayer.bounds[1];
                    SpriteLayer.bounds[3] = drawY + drawHeight < SpriteLayer.bounds[3] ? SpriteLayer.bounds[3] : drawY + drawHeight;
                }
            }
        }
    }

    public final int hitTest(int x, int y, int radius) {
        // The point is taken relative to the offset, matching traverse's coordinates; -1 comes
        // back when nothing matches or no animation is set.
        SpriteLayer.hitResult[0] = x - this.offsetX;
        SpriteLayer.hitResult[1] = y - this.offsetY;
        SpriteLayer.hitResult[2] = radius;
        SpriteLayer.hitResult[3] = -1;
        this.traverse(1);
        return SpriteLayer.hitResult[3];
    }

    public final SpriteLayer reset() {
        // Animation -1 makes traverse and updateFrame return at once.
        this.setAnimation(-1, 0, false);
        return this;
    }

    public final SpriteLayer setFrame(int frame) {
        Engine.setAnimFrame(this.animState, frame);
        return this;
    }

    public final SpriteLayer setPlane(int layer, int index) {
        this.layer = layer;
        this.index = index;
        return this;
    }

    public final SpriteLayer setAnimation(int anim, int flags, boolean loop) {
        this.animId = anim;
        this.flags = flags;
        if (this.animId != -1) {
            // With animation -1 the previous animation state is left as it was.
            Engine.startAnim(this.animState, Engine.animLengths[this.layer][this.animId], 1, 1, loop);
        }
        return this;
    }

    public final void computeBounds() {
        // If no piece is counted, or the animation is -1, the bounds keep these extreme starting
        // values.
        SpriteLayer.bounds[0] = Integer.MAX_VALUE;
        SpriteLayer.bounds[1] = Integer.MAX_VALUE;
        SpriteLayer.bounds[2] = Integer.MIN_VALUE;
        SpriteLayer.bounds[3] = Integer.MIN_VALUE;
        this.traverse(2);
    }

    public final void updateFrame(int delta) {
        if (this.animId == -1) {
            return;
        }
        Engine.advanceAnim(this.animState, delta);
    }

    public final void paint(Graphics g) {
        // currentGraphics is set only for the walk, and the translation is undone afterward so the
        // caller's origin is restored.
        SpriteLayer.currentGraphics = g;
        g.translate(this.offsetX, this.offsetY);
        this.traverse(0);
        g.translate(-this.offsetX, -this.offsetY);
        SpriteLayer.currentGraphics = null;
    }

    public final boolean isFinished() {
        // True when slot 1 is 0, the frame index in slot 8 is the last one (slot 7 minus one) and
        // slot 10 equals slot 9.
        return this.animState[0][1] == 0 && this.animState[0][8] == this.animState[0][7] - 1 && this.animState[0][10] == this.animState[0][9];
    }

    public final SpriteLayer setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }
}
