/*
 * Static drawing helpers for a 176 by 220 pixel screen centred on x 88. They draw a colour-fading
 * beam, soft-key icons or labels, a coloured band, a sliding popup label, and two full-screen text
 * prompts built on GameEngine background drawing and TextRenderer. TextRenderer calls are preceded
 * by setFont because the font persists between calls. confirmSelected keeps the last choice passed
 * to drawYesNoPrompt.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenPainter {

    public static boolean confirmSelected = false;

    /**
     * Draws lines centred on (x, y) along the longer side of the w by h box. The colour moves from
     * dstColor near step 0 to srcColor at step equal to maxSteps. A step of 0 or less draws
     * nothing, and maxSteps must be nonzero.
     */
    public static void drawFadingBeam(Graphics g, int x, int y, int w, int h, int srcColor, int dstColor, int step, int maxSteps) {
        int wideArea;
        int halfLength;
        int rowCount;
        if (step > 0) {
            if (w > h) {
                wideArea = 1;
            } else {
                wideArea = 0;
            }
            halfLength = step * step;
            rowCount = maxSteps * maxSteps;
            // After this swap w is always the long side; wideArea records whether to draw
            // horizontal or vertical lines.
            if (wideArea == 0) {
                int oldW = w;
                w = h;
                h = oldW;
            }
            // With step 2, maxSteps 4, w 100 and h 20, halfLength is 4*100/16 = 25 and rowCount is
            // 4*20/16+1 = 6.
            halfLength = halfLength * w / rowCount;
            rowCount = step * step * h / rowCount + 1;
            // w, h and srcColor are reused as the source red, green and blue channels.
            w = (srcColor & 0xff0000) >> 16;
            h = (srcColor & 0xff00) >> 8;
            srcColor &= 0xff;
            int srcR = ((dstColor & 0xff0000) >> 16) - w;
            int srcG = ((dstColor & 0xff00) >> 8) - h;
            int srcB = (dstColor & 0xff) - srcColor;
            // For a source channel of 0, a target of 255 and step 2 of 4: 0 + (16-4)*255/16 = 191.
            srcR = w + (maxSteps * maxSteps - step * step) * srcR / (maxSteps * maxSteps);
            srcG = h + (maxSteps * maxSteps - step * step) * srcG / (maxSteps * maxSteps);
            srcB = srcColor + (maxSteps * maxSteps - step * step) * srcB / (maxSteps * maxSteps);
            dstColor = srcR << 16 | srcG << 8 | srcB;
            g.setColor(dstColor);
            // Lines mirrored around the center, shrinking quadratically towards the edge
            for (dstColor = 0; dstColor < rowCount; dstColor++) {
                // Row 0 gets the full halfLength; with rowCount 6 and halfLength 25, row 3 gets
                // 25*9/36 = 6.
                int rowHalf = halfLength * (rowCount - dstColor) * (rowCount - dstColor) / (rowCount * rowCount);
                if (wideArea != 0) {
                    g.drawLine(x - rowHalf, y + dstColor, x + rowHalf, y + dstColor);
                    // Row 0 is drawn only once, so the centre line is not doubled.
                    if (dstColor != 0) {
                        g.drawLine(x - rowHalf, y - dstColor, x + rowHalf, y - dstColor);
                    }
                } else {
                    g.drawLine(x + dstColor, y - rowHalf, x + dstColor, y + rowHalf);
                    if (dstColor != 0) {
                        g.drawLine(x - dstColor, y - rowHalf, x - dstColor, y + rowHalf);
                    }
                }
            }
        }
    }

    /**
     * An icon index that has a text id in softKeyTextIds is drawn as that text instead. Icons sit
     * 2 pixels above the bottom edge, left-aligned or right-aligned. Any argument of -1 draws
     * nothing for that side.
     */
    public static void drawBarIcons(Graphics g, int leftIcon, int rightIcon, int leftTitleId, int rightTitleId) {
        int leftY = 0;
        int[] remap = ImageBank.softKeyTextIds;
        if (leftIcon != -1 && leftIcon < remap.length && remap[leftIcon] != -1) {
            leftTitleId = remap[leftIcon];
            leftIcon = -1;
        }
        int rightX = 0;
        int rightY = 0;
        if (rightIcon != -1 && rightIcon < remap.length && remap[rightIcon] != -1) {
            rightTitleId = remap[rightIcon];
            rightIcon = -1;
        }
        if (leftIcon != -1) {
            leftY = 220 - ImageBank.softKeyIcons.getCharHeight(leftIcon, 0) - 2;
            ImageBank.softKeyIcons.drawLine(g, leftIcon, 0, leftY, 0);
        }
        if (rightIcon != -1) {
            rightX = 176 - ImageBank.softKeyIcons.getCharWidth(rightIcon, 0);
            rightY = 220 - ImageBank.softKeyIcons.getCharHeight(rightIcon, 0) - 2;
            ImageBank.softKeyIcons.drawLine(g, rightIcon, rightX, rightY, 0);
        }
        if (leftTitleId != -1) {
            TextRenderer.setFont(0);
            TextRenderer.setFontStyle(0);
            // The values 36 and 40 equal Graphics.BOTTOM|LEFT and Graphics.BOTTOM|RIGHT.
            TextRenderer.drawIndexed(g, leftTitleId, 0, 218, 36);
        }
        if (rightTitleId != -1) {
            TextRenderer.setFont(0);
            TextRenderer.setFontStyle(0);
            TextRenderer.drawIndexed(g, rightTitleId, 176, 218, 40);
        }
    }

    public static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
        // The previous colour is restored, so the caller's colour state is unchanged.
        int c = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(c);
    }

    public static void drawBand(Graphics g, int y, int h) {
        // Icon frames 2 and 3 are drawn at the band's top and bottom edges, centred on x 88,
        // before the full-width fill.
        ImageBank.menuIcons.drawLine(g, 2, 88, y, 0);
        ImageBank.menuIcons.drawLine(g, 3, 88, y + h, 0);
        g.setColor(660372);
        g.fillRect(0, y, 176, h);
    }

    public static void drawPopupLabel(Graphics g, int popupFrame) {
        String[] lines = TextRenderer.wrap(TextRenderer.getString(139), 176);
        TextRenderer.setFont(0);
        // Only the width of the second wrapped line sizes the box, so wrap must return at least
        // two lines.
        int labelWidth = 20 + TextRenderer.textWidth(lines[1]);
        // The height fits two text lines, the spacing between them and 10 pixels of padding.
        int labelHeight = 10 + 2 * TextRenderer.lineHeight() + TextRenderer.lineSpacing();
        int baseY = 0;
        // Slides in over steps 0..3, holds until 15, slides out until 18
        if (popupFrame <= 3) {
            // For example, at popupFrame 2 a label 30 high shows 20 pixels.
            baseY = popupFrame * labelHeight / 3;
            baseY = 220 - baseY - 2;
        } else if (popupFrame <= 15) {
            baseY = labelHeight;
            baseY = 220 - baseY - 2;
        } else if (popupFrame <= 18) {
            // At frame 17, 3-2 = 1, so a label 30 high shows 10 pixels; frames past 18 leave baseY
            // at 0.
            baseY = 3 - (popupFrame - 15);
            baseY = baseY * labelHeight / 3;
            baseY = 220 - baseY - 2;
        }
        g.setColor(136);
        g.fillRect(88 - (labelWidth >> 1), baseY, labelWidth, labelHeight);
        g.setColor(16777215);
        // The white border is inset by one pixel inside the filled box.
        g.drawRect(1 + (88 - (labelWidth >> 1)), 1 + baseY, labelWidth - 3, labelHeight - 3);
        TextRenderer.drawLines(g, lines, 88, baseY + (labelHeight >> 1) - 2, 3);
    }

    public static boolean drawYesNoPrompt(Graphics g, boolean isSelected) {
        // The flag picks one of two strings; only the unselected one gets "%1" replaced by the
        // upper-cased player name.
        confirmSelected = isSelected;
        GameEngine.drawBackground(g);
        GameEngine.drawScreen(g);
        String text = TextRenderer.getString(isSelected ? 131105 : 131104);
        if (!isSelected) {
            text = TextRenderer.replaceFirst(text, "%1", GameEngine.playerName.toUpperCase());
        }
        TextRenderer.setFont(3);
        TextRenderer.drawTextWrapped(g, text, 88, 132, 167, 3);
        return true;
    }

    public static void drawMessageScreen(Graphics g) {
        // Same layout as the yes/no prompt, with a fixed title and a fixed body string.
        GameEngine.drawBackground(g);
        GameEngine.drawScreen(g);
        GameEngine.drawScreenTitle(g, 124);
        TextRenderer.setFont(3);
        TextRenderer.drawIndexedWrapped(g, 123, 88, 132, 168, 3);
    }
}
