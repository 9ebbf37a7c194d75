import javax.microedition.lcdui.Image;

/** Numbered images shared by the battle drawing code. */
public class ImageCache {
    public static Image[] images = new Image[400];

    /** Loads path + ".png"; a missing file gives null. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            System.out.println("load_Image:" + path + " don't exist!");
            return null;
        }
    }
}
