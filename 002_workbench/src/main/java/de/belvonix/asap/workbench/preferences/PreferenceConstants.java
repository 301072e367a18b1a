package de.belvonix.asap.workbench.preferences;

/**
 * These strings are the keys under which values are persisted; renaming one drops the value
 * already stored under the old key.
 */
public class PreferenceConstants {

	/** The path where Bundles should be saved to. */
	public static final String P_EXPORT_PATH = "exportPathPreference";

	/** Whether or not the password should be saved. */
	public static final String P_SHOULD_SAVE_PASSWORD = "shouldSavePasswordPreference";

	/** The user's email. */
	public static final String P_EMAIL = "emailPreference";

	/** The user's password. */
	public static final String P_PASSWORD = "passwordSecurePreference";

	/** The user's blueSky token. */
	public static final String P_TOKEN = "blueskyTokenPreference";

}
