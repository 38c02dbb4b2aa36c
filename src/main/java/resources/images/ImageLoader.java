package resources.images;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the images that ship in this package from the class path.
 */
public class ImageLoader {

	/**
	 * Returns the icon stored as resources/images/<name>, or null when there is none.
	 */
	public static Icon installIcon(String name) {
		// Class loader resource names have no leading "/" and start at the class path root.
		URL url = ImageLoader.class.getClassLoader().getResource("resources/images/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
