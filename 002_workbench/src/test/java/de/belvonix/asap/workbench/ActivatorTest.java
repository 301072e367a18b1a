/*
 * Restarts the plug-in's Activator to check what stopping does to stored credentials. With
 * remember off, stop blanks the email, password and token; with it on, it keeps them.
 * stopAndReadEmail seeds all four preferences, stops and restarts the activator, checks the token
 * and password, and returns the email to its caller.
 */
package de.belvonix.asap.workbench;

import static de.belvonix.asap.workbench.UITestSupport.preferences;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class ActivatorTest {

	private static String stopAndReadEmail(boolean remember) throws Exception {
		preferences().putBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, remember);
		preferences().put(PreferenceConstants.P_EMAIL, "developer@example.com");
		preferences().put(PreferenceConstants.P_PASSWORD, "secret");
		preferences().put(PreferenceConstants.P_TOKEN, "token");
		Activator activator = Activator.getDefault();
		BundleContext context = activator.getBundle().getBundleContext();
		activator.stop(context);
		// The activator is started again at once, so later tests in the same run find the plug-in
		// active.
		activator.start(context);
		assertEquals(remember ? "token" : "", preferences().get(PreferenceConstants.P_TOKEN, null));
		assertEquals(remember ? "secret" : "", preferences().get(PreferenceConstants.P_PASSWORD, null));
		return preferences().get(PreferenceConstants.P_EMAIL, null);
	}

	@Test
	void stopClearsCredentialsUnlessRemembered() throws Exception {
		// The false case runs first. The true case reseeds every preference, so it does not depend
		// on the state the first call cleared.
		assertEquals("", stopAndReadEmail(false));
		assertEquals("developer@example.com", stopAndReadEmail(true));
	}
}
