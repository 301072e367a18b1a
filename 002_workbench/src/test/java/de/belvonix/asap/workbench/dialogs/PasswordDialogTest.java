/*
 * Drives the login dialog without blocking. Each test opens it, fills the editable fields,
 * optionally ticks remember, presses the login button, then inspects the stored preferences.
 * loggedOut resets the token and the remember flag before each test, so one test's login cannot
 * leak into the next.
 */
package de.belvonix.asap.workbench.dialogs;

import static de.belvonix.asap.workbench.UITestSupport.EMAIL;
import static de.belvonix.asap.workbench.UITestSupport.PASSWORD;
import static de.belvonix.asap.workbench.UITestSupport.button;
import static de.belvonix.asap.workbench.UITestSupport.find;
import static de.belvonix.asap.workbench.UITestSupport.preferences;
import static de.belvonix.asap.workbench.UITestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PasswordDialogTest {

	@BeforeEach
	void loggedOut() {
		preferences().put(PreferenceConstants.P_TOKEN, "");
		preferences().putBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false);
	}

	/**
	 * setBlockOnOpen(false) makes open return at once, so the test can fill the fields itself and
	 * check the dialog afterwards.
	 */
	private static PasswordDialog login(String password, boolean remember) {
		PasswordDialog dialog = new PasswordDialog(Display.getCurrent().getActiveShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		// Only editable text fields are kept. The test relies on the email field coming before the
		// password field in widget order.
		List<Text> fields = find(shell, Text.class).stream().filter(Text::getEditable).collect(Collectors.toList());
		fields.get(0).setText(EMAIL);
		fields.get(1).setText(password);
		if (remember) {
			// press flips a check button before notifying its listeners, because notifyListeners
			// alone does not change the selection.
			press(button(shell, Messages.PasswordDialog_rememberPassword));
		}
		press(button(shell, Messages.PasswordDialog_loginButton));
		return dialog;
	}

	@Test
	void loginKeepsTheTokenAndRemembersCredentials() {
		PasswordDialog dialog = login(PASSWORD, true);
		// A null shell shows that the dialog closed itself after a successful login.
		assertNull(dialog.getShell());
		assertFalse(preferences().get(PreferenceConstants.P_TOKEN, "").isEmpty());
		assertTrue(preferences().getBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false));
		assertEquals(EMAIL, preferences().get(PreferenceConstants.P_EMAIL, ""));
		assertEquals(PASSWORD, preferences().get(PreferenceConstants.P_PASSWORD, ""));
	}

	@Test
	void wrongPasswordShowsTheServiceErrorInTheDialog() {
		// A wrong password leaves the dialog open with the server's error, so finally closes it
		// and no shell is left behind.
		PasswordDialog dialog = login("wrong", false);
		try {
			assertEquals("Invalid login credentials. Please try again.", dialog.getErrorMessage());
			assertEquals("", preferences().get(PreferenceConstants.P_TOKEN, ""));
		} finally {
			dialog.close();
		}
	}
}
