/*
 * Pairs an image with an arbitrary attached object, both kept in public fields.
 */
import javax.microedition.lcdui.Image;

public final class ImageTag
{
	public Image image;

	public Object extra;

	public ImageTag(MapMenuScreen mapmenuscreen, Image image, Object object)
	{
		this.image = image;
		this.extra = object;
	}
}
