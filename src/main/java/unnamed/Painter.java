/*
 * Forwards clipping, image, rectangle, line, RGB and colour calls unchanged to a MIDP Graphics
 * context. setGraphics must be called first, because every method dereferences the stored context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{
    private Graphics graphics;

    public void setGraphics(Graphics graphicsContext)
    {
        this.graphics = graphicsContext;
    }

    public void setClip(int x, int y, int width, int height)
    {
        // Replaces the whole clip, whereas intersectClip narrows it to the overlap through
        // Graphics.clipRect.
        graphics.setClip(x, y, width, height);
    }

    public void intersectClip(int x, int y, int width, int height)
    {
        graphics.clipRect(x, y, width, height);
    }

    public void drawSprite(Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, x, y, anchor);
    }

    public void fillArea(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public void drawSegment(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawFrame(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    public void drawPixels(int[] rgbData, int offset, int scanLength, int x, int y, int pixelWidth, int pixelHeight, boolean processAlpha)
    {
        graphics.drawRGB(rgbData, offset, scanLength, x, y, pixelWidth, pixelHeight, processAlpha);
    }

    public void setColor(int color)
    {
        graphics.setColor(color);
    }
}
