/*
 * Modal login dialog that asks for a Bluesky e-mail and password, authorizes them through
 * BlueskyAPI and stores the returned token in the plug-in's instance preferences. When the
 * remember flag is set, the fields are pre-filled from the stored e-mail and password, and modify
 * listeners keep the user and password fields in step with the text widgets. The login button
 * closes the dialog only after a non-empty token is obtained and the preferences are flushed;
 * otherwise the error appears in the title area and the dialog stays open. Activator.stop later
 * erases these same keys when the remember flag is off.
 */
package de.belvonix.asap.workbench.dialogs;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.BlueskyResponse;
import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

public class PasswordDialog extends TitleAreaDialog 
{

	private Text txtUser;
	private Text txtPassword;
	
	/**
	 * Mirrors of the text fields, updated by the modify listeners below.
	 */
	private String user = "";
	private String password = "";
	
	private Button checkBox;
	
	public PasswordDialog(Shell parentShell) 
	{
		super(parentShell);
		// Title bar without close or resize trim; APPLICATION_MODAL blocks input to the other
		// windows while the dialog is open.
		setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
	}
	
	/**
	 * Opens the login dialog when no Bluesky token is stored.
	 */
	public static void openIfLoggedOut(Shell parentShell) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		// An empty or missing token counts as logged out; a stored token is not checked with the
		// service here.
		if (preferences.get(PreferenceConstants.P_TOKEN, "").isEmpty()) {
			new PasswordDialog(parentShell).open();
		}
	}
	
	@Override
	public void create() {
		super.create();
		setTitle(Messages.PasswordDialog_title);
		setMessage(Messages.PasswordDialog_message, IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		
		Label lblUser = new Label(container, SWT.NONE);
		lblUser.setText(Messages.PasswordDialog_email);
		
		txtUser = new Text(container, SWT.BORDER);
		txtUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtUser.setText(user);
		txtUser.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				Text textWidget = (Text) e.getSource();
				user = textWidget.getText();
			}
		});
		
		Label lblPassword = new Label(container, SWT.NONE);
		GridData gd_lblPassword = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblPassword.horizontalIndent = 1;
		lblPassword.setLayoutData(gd_lblPassword);
		lblPassword.setText(Messages.PasswordDialog_password);
		
		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPassword.setText(password);
		txtPassword.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				Text textWidget = (Text) e.getSource();
				password = textWidget.getText();
			}
		});
		
		checkBox = new Button(container, SWT.CHECK);
		checkBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2,
				1));
		checkBox.setText(Messages.PasswordDialog_rememberPassword);
		
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		// A missing flag reads as false; the checkbox shows the choice saved by the last
		// successful login.
		final boolean keepMeLoggedIn = preferences.getBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD, false);
		checkBox.setSelection(keepMeLoggedIn);

		if (keepMeLoggedIn) 
		{
			String mail = preferences.get(PreferenceConstants.P_EMAIL, "");
			String pwd = preferences.get(PreferenceConstants.P_PASSWORD, "");
			// setText fires the modify listeners, so user and password also take the stored
			// values.
			txtUser.setText(mail);
			txtPassword.setText(pwd);
		}
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, "de.belvonix.asap.workbench.passwordDialog");
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default OK/Cancel pair with a single default button under OK_ID, so
		// pressing it routes to okPressed.
		createButton(parent, IDialogConstants.OK_ID, Messages.PasswordDialog_loginButton, true);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(450, 300);
	}
	
	@Override
	protected void okPressed() 
	{
		// Read straight from the widgets so the values sent are exactly what is shown.
		user = txtUser.getText();
		password = txtPassword.getText();
		
		try
		{
			BlueskyResponse authorizeResponse = BlueskyAPI.INSTANCE.authorize(user, password);
			// A non-empty token means success; otherwise the response's error text is shown and
			// the dialog stays open for another try.
			if (!authorizeResponse.getToken().isEmpty()) 
			{

				IEclipsePreferences preferences = InstanceScope.INSTANCE
						.getNode(Activator.PLUGIN_ID);
				// With the box unticked the stored email and password are blanked, so a previously
				// remembered login is forgotten.
				if (checkBox.getSelection()) 
				{
					preferences.putBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD,
							true);
					preferences.put(PreferenceConstants.P_EMAIL, user);
					preferences.put(PreferenceConstants.P_PASSWORD, password); 

				} else {
					preferences.putBoolean(PreferenceConstants.P_SHOULD_SAVE_PASSWORD,
							false);
					preferences.put(PreferenceConstants.P_EMAIL, "");
					preferences.put(PreferenceConstants.P_PASSWORD, "");
				}
				// The token is stored in both cases; openIfLoggedOut checks this key.
				preferences.put(PreferenceConstants.P_TOKEN, authorizeResponse.getToken());
				// Flushing before closing means a BackingStoreException is reported in the dialog,
				// which then stays open.
				preferences.flush();
				
				// Reached only after storing, so the dialog closes with the OK return code.
				super.okPressed();
			} else {
				setErrorMessage(authorizeResponse.getError());
			}
		} catch(IOException e) {
			setErrorMessage(e.getLocalizedMessage());
		} catch (BackingStoreException e) {
			setErrorMessage(e.getLocalizedMessage());
		}
		
	}
	
}
