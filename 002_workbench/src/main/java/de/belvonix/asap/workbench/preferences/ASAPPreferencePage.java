/*
 * Builds the preference page for the export directory, the save-password switch, email, password
 * and token, storing each value under its PreferenceConstants key. The email and password editors
 * follow the switch: createFieldEditors sets their starting state from the saved value, and
 * propertyChange updates them whenever the checkbox changes, clearing both when it is turned off.
 */
package de.belvonix.asap.workbench.preferences;

import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page to set up ASAP Workbench.
 * 
 */
public class ASAPPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Kept as fields, not locals, so propertyChange can enable, disable and clear them later; they
	 * stay null until createFieldEditors has run.
	 */
	private StringFieldEditor emailField;
	private StringFieldEditor passwordField;

	public ASAPPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.Preferences_description);
	}

	public void createFieldEditors() {
		addField(new DirectoryFieldEditor(PreferenceConstants.P_EXPORT_PATH, Messages.Preferences_exportDirectory,
				getFieldEditorParent()));
		BooleanFieldEditor shouldSavePasswordField = new BooleanFieldEditor(PreferenceConstants.P_SHOULD_SAVE_PASSWORD,
				Messages.Preferences_shouldSavePassword, getFieldEditorParent());
		addField(shouldSavePasswordField);

		emailField = new StringFieldEditor(PreferenceConstants.P_EMAIL, Messages.Preferences_email,
				getFieldEditorParent());
		addField(emailField);

		passwordField = new StringFieldEditor(PreferenceConstants.P_PASSWORD, Messages.Preferences_password,
				getFieldEditorParent());
		// Masks each typed character with '*'.
		passwordField.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(passwordField);

		// blueSky token
		StringFieldEditor tokenField = new StringFieldEditor(PreferenceConstants.P_TOKEN, Messages.Preferences_token,
				getFieldEditorParent());
		addField(tokenField);

		// load saved preferences
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);

		// enable or disable user email and password dependent on shouldSavePassword
		boolean keepMeLoggedIn = preferences.getBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false);

		// The starting state comes from the plugin's instance-scope node, defaulting to false when
		// nothing is stored, so both fields start disabled in that case.
		emailField.setEnabled(keepMeLoggedIn, getFieldEditorParent());
		passwordField.setEnabled(keepMeLoggedIn, getFieldEditorParent());

	}

	// must override this to enable/disable email and password field
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();
		if (source instanceof BooleanFieldEditor) {
			BooleanFieldEditor booleanFieldEditor = (BooleanFieldEditor) source;
			// field_editor_value is the property name JFace field editors fire when their value
			// changes; other events from the checkbox, such as validity changes, skip this block.
			if (booleanFieldEditor.getPreferenceName().equals(PreferenceConstants.P_SHOULD_SAVE_PASSWORD)
					&& "field_editor_value".equalsIgnoreCase(event.getProperty())) {
				Boolean enabled = (Boolean) event.getNewValue();
				if (!enabled) {
					// Unchecking the box empties both texts, so pressing OK stores an empty email
					// and password.
					emailField.setStringValue("");
					passwordField.setStringValue("");
				}
				emailField.setEnabled(enabled, getFieldEditorParent());
				passwordField.setEnabled(enabled, getFieldEditorParent());
			}
		}
		// Delegating keeps the base page's own handling of editor events, such as updating page
		// validity.
		super.propertyChange(event);
	}

	@Override
	public void init(IWorkbench workbench) {
	}

}
