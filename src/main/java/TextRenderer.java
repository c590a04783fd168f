/*
 * Wraps a Font with a color and a vertical offset and draws text through a ScreenPainter. drawText
 * draws the string once for each rectangle on ScreenPainter's static clip stack, and draws nothing
 * when the text is null, the painter lends no Graphics, or the stack is empty.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private Font font;

    public int lineHeight;
    public int verticalOffset;
    public int color = 0xFFFFFF;

    public TextRenderer(Font font) {
        this.font = font;
        this.verticalOffset = 0;
        this.lineHeight = this.font.getHeight();
    }

    public int getTextWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawText(ScreenPainter target, String text, int x, int y, int anchor) {
        if (text != null) {
            Graphics g = target.getGraphics();
            if (g != null) {
                // Splits the packed color into its bytes, so 0xFFFFFF gives 255, 255, 255.
                g.setColor(color >> 16 & 255, color >> 8 & 255, color & 255);
                g.setFont(font);

                for (int i = 0; i < ScreenPainter.stackDepth; i++) {
                    g.setClip(ScreenPainter.clipStack[i][0], ScreenPainter.clipStack[i][1],
                            ScreenPainter.clipStack[i][2], ScreenPainter.clipStack[i][3]);

                    // Anchor 0 is left, 1 right and 2 centered; any other value draws nothing.
                    if (anchor == 0)
                        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
                    else if (anchor == 1)
                        g.drawString(text, x, y, Graphics.RIGHT | Graphics.TOP);
                    else if (anchor == 2)
                        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    public int getTotalHeight() {
        return lineHeight + verticalOffset;
    }

    public int getCharWidth() {
        return font.stringWidth("W");
    }
}
