/*
 * Loads every image the UI uses once, from classpath resources under /res, when the class is first
 * initialized, and exposes them as static fields. A failed read becomes a RuntimeException thrown
 * from the static initializer, so the class fails to initialize and any later access to Icons also
 * fails. The tray image depends on the platform, and the application logo is kept as a list of
 * sizes.
 */
package org.teltezo.maxbuddy;

import com.sun.jna.Platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class Icons {

	public static final LinkedList<BufferedImage> APP_LOGO = new LinkedList<BufferedImage>();
	public static BufferedImage TRAY_ICON;

	/**
	 * TEMP_GOOD and TEMP_STEADY are read from the same file, so they look identical but are
	 * separate ImageIcon objects.
	 */
	public static final ImageIcon TEMP_GOOD;
	public static final ImageIcon TEMP_UP;
	public static final ImageIcon TEMP_DOWN;
	public static final ImageIcon TEMP_STEADY;

	public static final ImageIcon WARN_SMALL;
	public static final ImageIcon WARN_NONE;

	public static final ImageIcon CLOCK;

	public static final ImageIcon AJAX;

	static {
		try {
			TEMP_GOOD = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/temp_steady.png")));
			TEMP_UP = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/temp_up.png")));
			TEMP_DOWN = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/temp_down.png")));
			TEMP_STEADY = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/temp_steady.png")));
			WARN_SMALL = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/warn_small.png")));
			WARN_NONE = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/warn_none.png")));
			CLOCK = new ImageIcon(ImageIO.read(Icons.class
					.getResourceAsStream("/res/clock.png")));
			// Built from the URL rather than from ImageIO.read, so the ImageIcon keeps the GIF's
			// animation frames; ImageIO.read would return only the first frame.
			AJAX = new ImageIcon(Icons.class
					.getResource("/res/ajax-loader.gif"));
			// JNA's Platform check picks a dedicated tray image on macOS and the 16x16 logo
			// everywhere else.
			if (Platform.isMac()) {
				TRAY_ICON = ImageIO.read(Icons.class
						.getResource("/res/buddy_tray.png"));
			} else {
				TRAY_ICON = ImageIO.read(Icons.class
						.getResource("/res/buddy_16x16.png"));
			}

			// Sizes are added in ascending order from 16 to 128 pixels, giving a window several
			// logo sizes to choose from.
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_16x16.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_22x22.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_24x24.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_32x32.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_48x48.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_64x64.png")));
			APP_LOGO.add(ImageIO.read(Icons.class
					.getResource("/res/buddy_128x128.png")));
		} catch (IOException e) {
			throw new RuntimeException("Error loading Icons: " + e.getMessage(),
					e);
		}

	}

}
