package org.springframework.extensions.surf.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the web script framework's message look-up over the registered bundles.
 */
public class I18NUtil {

  private static final Set<String> BUNDLES = new CopyOnWriteArraySet<String>();

  public static void registerResourceBundle(String bundleBaseName) {
    BUNDLES.add(bundleBaseName);
  }

  /**
   * The message of the first registered bundle that holds the key, or null.
   */
  public static String getMessage(String messageKey) {
    for (String bundle : BUNDLES) {
      try {
        return ResourceBundle.getBundle(bundle, Locale.getDefault()).getString(messageKey);
      } catch (MissingResourceException e) {
        // try the next bundle
      }
    }
    return null;
  }
}
