package unnamed;

// The game's image: a wrapper of the lcdui Image with only the members the game calls.
public class Image
{
    private javax.microedition.lcdui.Image image;

    private Image(javax.microedition.lcdui.Image image)
    {
        this.image = image;
    }

    public static Image load(String name) throws java.io.IOException
    {
        return new Image(javax.microedition.lcdui.Image.createImage(name));
    }

    public static Image load(byte[] data, int offset, int length)
    {
        return new Image(javax.microedition.lcdui.Image.createImage(data, offset, length));
    }

    public javax.microedition.lcdui.Image getImage()
    {
        return image;
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public int getMaxY()
    {
        return image.getHeight();
    }

    public void getRgb(int[] rgb, int offset, int scanlength, int x, int y, int w, int h)
    {
        image.getRGB(rgb, offset, scanlength, x, y, w, h);
    }
}
