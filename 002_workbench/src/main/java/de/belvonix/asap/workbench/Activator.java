/*
 * Plug-in activator that records the running instance for getDefault and registers the plug-in's
 * toolbar images under short keys. On shutdown it wipes the stored Bluesky e-mail, password and
 * token unless the user chose to stay logged in.
 */
package de.belvonix.asap.workbench;

import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

  // The plug-in ID
  public static final String PLUGIN_ID = "de.belvonix.asap.workbench"; //$NON-NLS-1$

  // The shared instance
  private static Activator plugin;

  /**
   * The constructor
   */
  public Activator() {
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
   * )
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
   * )
   */
  public void stop(BundleContext context) throws Exception {
    // Cleared first, so getDefault returns null as soon as shutdown begins.
    plugin = null;
    // Instance-scope node shared with PasswordDialog, which writes the same keys after a login.
    IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    boolean keepMeLoggedIn = preferences.getBoolean(
        PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false);
    // A missing flag reads as false, so credentials are erased unless the remember box was ticked;
    // the empty token then makes PasswordDialog.openIfLoggedOut ask for a login again next
    // session.
    if (!keepMeLoggedIn) {
      preferences.put(PreferenceConstants.P_EMAIL, "");
      preferences.put(PreferenceConstants.P_PASSWORD, "");
      preferences.put(PreferenceConstants.P_TOKEN, "");
      // Flush persists the blanked values to the backing store rather than only changing them in
      // memory.
      preferences.flush();
    }
    super.stop(context);
  }

  /**
   * Returns the shared instance
   * 
   * @return the shared instance
   */
  public static Activator getDefault() {
    return plugin;
  }

  @Override
  protected void initializeImageRegistry(ImageRegistry reg) {
    // Images are later looked up by these keys through getImageRegistry(), which fills the
    // registry the first time it is requested.
    reg.put("jar", imageDescriptorFromPlugin(PLUGIN_ID, "icons/jar_lsrc_obj.png"));
    reg.put("archive", imageDescriptorFromPlugin(PLUGIN_ID, "icons/package.png"));
    reg.put("refresh", imageDescriptorFromPlugin(PLUGIN_ID, "icons/refresh.png"));
    reg.put("export", imageDescriptorFromPlugin(PLUGIN_ID, "icons/i-export.png"));
  }

}
