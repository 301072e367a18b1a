/*
 * Holds the plug-in's localised user-interface strings as public static fields, grouped by a
 * prefix naming the screen they belong to. The fields are filled once, when the class is first
 * loaded, from the messages bundle named below, and callers read them directly.
 */
package de.belvonix.asap.workbench;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; NLS.initializeMessages in the static block loads it and
	 * assigns each public static String field the value whose key equals the field name exactly,
	 * so a field renamed without its key no longer receives its text.
	 */
	private static final String BUNDLE_NAME = "de.belvonix.asap.workbench.messages"; //$NON-NLS-1$
	
	/**
	 * New-service wizard texts: page titles and descriptions, field labels and the headers of a
	 * table with name, description, input, unit, min and max columns.
	 */
	public static String NewWizard_pageOne_description;
	public static String NewWizard_pageOne_title;
	public static String NewWizard_pageTwo_description;
	public static String NewWizard_pageTwo_title;
	public static String NewWizard_pageName;
	public static String NewWizard_wizardName;
	public static String NewWizard_serviceNameLabel;
	public static String NewWizard_developerLabel;
	public static String NewWizard_descriptionLabel;
	public static String NewWizard_nameColumn;
	public static String NewWizard_descriptionColumn;
	public static String NewWizard_inputColumn;
	public static String NewWizard_unitColumn;
	public static String NewWizard_minColumn;
	public static String NewWizard_maxColumn;
	
	/**
	 * Texts the new-service wizard uses for its background jobs, the project name label and a
	 * failed generation.
	 */
	public static String NewWizard_retrievingJob;
	public static String NewWizard_creatingAgentServiceJob;
	public static String NewWizard_projectNameLabel;
	public static String NewWizard_generationFailed;
	
	/**
	 * Deploy wizard window title, job and failure texts, plus labels for the bundle details shown
	 * on its first page.
	 */
	public static String DeployWizard_windowTitle;
	public static String DeployWizard_deployingJob;
	public static String DeployWizard_deploymentFailed;
	public static String DeployWizard_deploymentFailedMessage;
	public static String DeployWizard_pageOne_title;
	public static String DeployWizard_pageOne_description;
	public static String DeployWizard_pageOne_serviceNameLabel;
	public static String DeployWizard_pageOne_versionLabel;
	public static String DeployWizard_pageOne_lastModifiedLabel;
	public static String DeployWizard_pageOne_channelsLabel;
	public static String DeployWizard_pageOne_bundleIdLabel;
	public static String DeployWizard_pageOne_developerLabel;
	public static String DeployWizard_pageOne_descriptionLabel;
	
	/**
	 * Title and message shown when a deployment already exists.
	 */
	public static String DeployWizard_deploymentExists;
	public static String DeployWizard_deploymentExistsMessage;
	

	
	
	/**
	 * Labels for the bundle detail fields in the Archive view, matching the deploy wizard page
	 * labels one for one.
	 */
	public static String ArchiveView_serviceNameLabel;
	public static String ArchiveView_versionLabel;
	public static String ArchiveView_lastModifiedLabel;
	public static String ArchiveView_channelsLabel;
	public static String ArchiveView_bundleIdLabel;
	public static String ArchiveView_descriptionLabel;
	public static String ArchiveView_developerLabel;
	
	/**
	 * Texts and tooltips for the Archive view's refresh and deploy actions.
	 */
	public static String ArchiveView_refreshActionText;
	public static String ArchiveView_refreshActionToolTip;
	public static String ArchiveView_deployActionText;
	public static String ArchiveView_deployActionToolTip;
	
	/**
	 * Three lines of an error text and the title of the error dialog in the Archive view.
	 */
	public static String ArchiveView_errorTextLineOne;	
	public static String ArchiveView_errorTextLineTwo;
	public static String ArchiveView_errorTextLineThree;
	public static String ArchiveView_errorDialogTitle;
	
	/**
	 * Login dialog texts; PasswordDialog reads the title, message, email, password and
	 * login-button keys.
	 */
	public static String PasswordDialog_title;
	public static String PasswordDialog_message;
	public static String PasswordDialog_email;
	public static String PasswordDialog_password;
	public static String PasswordDialog_loginButton;
	
	/**
	 * Labels for the option that keeps credentials stored; PasswordDialog's checkbox shows
	 * rememberPassword.
	 */
	public static String PasswordDialog_savePassword;
	public static String PasswordDialog_rememberPassword;
	
	/**
	 * Preference page labels for the export directory, the save-password flag and the stored
	 * email, password and token.
	 */
	public static String Preferences_description;
	public static String Preferences_exportDirectory;
	public static String Preferences_shouldSavePassword;
	public static String Preferences_email;
	public static String Preferences_password;
	public static String Preferences_token;





	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	/**
	 * Private so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}
