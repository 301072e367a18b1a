/*
 * Creates the preference page on a bare shell, with remember on and credentials stored. It then
 * unticks remember and checks that the e-mail and password are cleared and disabled. Finally
 * performOk must save the cleared password and the false flag. The shell is disposed in finally,
 * so the page's widgets don't stay open.
 */
package de.belvonix.asap.workbench.preferences;

import static de.belvonix.asap.workbench.UITestSupport.button;
import static de.belvonix.asap.workbench.UITestSupport.find;
import static de.belvonix.asap.workbench.UITestSupport.preferences;
import static de.belvonix.asap.workbench.UITestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.workbench.Messages;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ASAPPreferencePageTest {

	@Test
	void untickingRememberClearsAndDisablesEmailAndPassword() {
		preferences().putBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, true);
		preferences().put(PreferenceConstants.P_EMAIL, "developer@example.com");
		preferences().put(PreferenceConstants.P_PASSWORD, "secret");
		Shell shell = new Shell();
		try {
			ASAPPreferencePage page = new ASAPPreferencePage();
			page.createControl(shell);
			// export directory, e-mail, password, token
			List<Text> texts = find(shell, Text.class);
			// Indexes 1 and 2 pick the e-mail and password fields by their order in the page, so a
			// new text field above them would shift these indexes.
			Text email = texts.get(1);
			Text password = texts.get(2);
			assertEquals("secret", password.getText());
			// The password is shown as asterisks.
			assertEquals('*', password.getEchoChar());
			assertTrue(email.isEnabled());

			press(button(shell, Messages.Preferences_shouldSavePassword));
			assertEquals("", email.getText());
			assertFalse(email.isEnabled());
			assertFalse(password.isEnabled());
			// performOk returning true means the page accepted the values and stored them.
			assertTrue(page.performOk());
			assertEquals("", preferences().get(PreferenceConstants.P_PASSWORD, ""));
			assertFalse(preferences().getBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false));
		} finally {
			shell.dispose();
		}
	}
}
