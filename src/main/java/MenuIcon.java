/*
 * Holds one LCDUI Image in a public, reassignable field.
 */
import javax.microedition.lcdui.Image;

public final class MenuIcon {
    public Image image;

    public MenuIcon(MenuScreen menuScreen, Image image) {
        this.image = image;
    }
}
