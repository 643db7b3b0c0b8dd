/*
 * Measures and draws text with a MIDP Font held per instance. The constructor is private, and only
 * the static Small, Medium and Large instances are created. setFont must come first: until a font
 * is set, widths measure 0 and drawing paints nothing. Every draw method funnels into
 * drawCharsClipped, which applies a temporary clip, and wrapText uses charWidth to split a string
 * into lines that fit a pixel width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    private TextRenderer(int index)
    {
    }

    /**
     * Sums charWidth over ac[offset] through ac[offset + count - 1]; a count of 0 gives 0.
     */
    private int measureChars(char ac[], int offset, int count)
    {
        int total = 0;
        for(int end = offset + count; offset < end; offset++)
        {
            total += charWidth(ac[offset]);
        }

        return total;
    }

    public final int getLineHeight()
    {
        return lineHeight;
    }

    public final int charWidth(char c)
    {
        // With no font, every character measures 0 wide.
        return font != null ? font.charWidth(c) : 0;
    }

    public final int stringWidth(String s)
    {
        int length = s.length();
        return font != null ? font.substringWidth(s, 0, length) : 0;
    }

    public final int measure(char ac[])
    {
        return measureChars(ac, 0, ac.length);
    }

    /**
     * font1 must be non-null, since its height is read here and cached for getLineHeight.
     */
    public final void setFont(Font font1, int color, int offset)
    {
        font = font1;
        currentColor = color;
        baselineOffset = offset;
        lineHeight = font1.getHeight();
    }

    public final void drawString(Graphics g, String s, int x, int y)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the current clip is passed through
        // unchanged.
        drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
    }

    public final void drawStringAligned(Graphics g, String s, int x, int y, int anchor)
    {
        drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawStringClipped(Graphics g, String s, int x, int y, int clipX, int clipY, 
            int clipWidth, int clipHeight, int anchor)
    {
        drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, clipX, clipY, clipWidth, clipHeight, anchor);
    }

    public final void drawChars(Graphics g, char ac[], int x, int y, int anchor)
    {
        drawCharsClipped(g, ac, 0, ac.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawCharsClipped(Graphics g, char ac[], int offset, int count, int x, int y, 
            int clipX, int clipY, int clipWidth, int clipHeight, int anchor)
    {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Any Exception thrown inside is caught and dropped, so a failed draw does not reach the
        // caller.
        try
        {
            // The text is drawn baselineOffset pixels below y inside the given clip, and the clip
            // saved above is put back after drawing.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            int drawY = y + baselineOffset;
            if(font != null)
            {
                g.setFont(font);
                g.setColor(currentColor);
                g.drawChars(ac, offset, count, x, drawY, anchor);
            }
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        catch(Exception exception) { }
    }

    // Returns the text, then per line its start offsets, lengths and pixel widths.
    public final char[][] wrapText(String s, int maxWidth)
    {
        // Offsets, lengths and widths are stored as chars, so each value keeps only its low 16
        // bits.
        int length = s.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char ac[] = s.toCharArray();
        int breakAt = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int pos = 0;
        while(pos < length)
        {
            char c = ac[pos];
            // A newline closes the line with its width so far. Vertical tab and form feed are
            // skipped at the start of a line and otherwise act as break points, like a space.
            switch(c)
            {
            case 10: // '\n'
                starts.append((char)lineStart);
                lengths.append((char)(pos - lineStart));
                widths.append((char)lineWidth);
                breakAt = pos + 1;
                lineStart = breakAt;
                lineWidth = 0;
                pos = breakAt;
                continue;

            case 11: // '\013'
            case 12: // '\f'
                if(lineWidth == 0)
                {
                    pos++;
                    continue;
                }
                // fall through

            case 32: // ' '
                breakAt = pos;
                break;

            default:
                break;
            }
            // Reaching maxWidth closes the line. With no break point since lineStart, it breaks
            // before c; otherwise it breaks at breakAt and skips one space. Example with 6-pixel
            // characters and maxWidth 30: for "ab cdef", d brings the width to 30, which closes
            // "ab" (start 0, length 2, width 12) and carries "cd" at width 12 into the next line.
            int width = charWidth(c) + lineWidth;
            if(width >= maxWidth)
            {
                starts.append((char)lineStart);
                widths.append((char)(lineStart == breakAt ? lineWidth : measureChars(ac, lineStart, breakAt - lineStart)));
                if(lineStart == breakAt)
                {
                    lengths.append((char)(pos - lineStart));
                    lineWidth = charWidth(c);
                    breakAt = pos;
                } else
                {
                    lengths.append((char)(breakAt - lineStart));
                    if(ac[breakAt] == ' ')
                        breakAt++;
                    lineWidth = measureChars(ac, breakAt, pos + 1 - breakAt);
                }
                lineStart = breakAt;
            } else
            {
                lineWidth = width;
            }
            pos++;
        }
        // Text after the last break becomes the final line. An empty string, or one ending in a
        // newline, adds no extra line.
        if(length - lineStart > 0)
        {
            starts.append((char)lineStart);
            lengths.append((char)(length - lineStart));
            widths.append((char)measureChars(ac, lineStart, length - lineStart));
        }
        return (new char[][] {
            ac, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray()
        });
    }

    /**
     * Each renderer's own, set by its setFont.
     */
    private int currentColor;
    /**
     * Shared renderers; each needs its own setFont call before use.
     */
    public static TextRenderer Small = new TextRenderer(0);
    public static TextRenderer Medium = new TextRenderer(1);
    public static TextRenderer Large = new TextRenderer(2);
    public static final Font fonts[] = {
        javax.microedition.lcdui.Font.getFont(0, 0, 8), javax.microedition.lcdui.Font.getFont(0, 0, 8), javax.microedition.lcdui.Font.getFont(0, 0, 8)
    };
    public static final int colors[] = {
        0x4f6295, 0, 0
    };
    public static final int shadowOffsets[] = {
        0, 0, 0
    };
    private Font font;
    private int lineHeight;
    private int baselineOffset;

}
