/*
 * Looks up GUI text by key in a resource bundle that is loaded once when the class is initialized.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class GUIMessages {
	private static final String BUNDLE_NAME = "de.fraunhofer.sit.watermarking.algorithmmanager.gui.gui_messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private GUIMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as "X" returns "!X!" instead of throwing, so the gap shows
			// visibly in the GUI.
			return '!' + key + '!';
		}
	}
}
