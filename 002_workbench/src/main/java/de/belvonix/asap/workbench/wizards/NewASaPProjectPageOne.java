/*
 * Adds service fields to the first page of the new-project wizard. It builds on the inherited page
 * layout, then places a two-column grid below it with service name, developer and description
 * inputs. It prefills the project name, the service name, and the developer from the stored e-mail
 * preference. The getters read the widgets' current text for the wizard.
 */
package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewASaPProjectPageOne extends BasicNewASaPProjectPage {
	
	private Text serviceNameText;
	private Text developerText;
	private Text descriptionText;
	
	public NewASaPProjectPageOne(String pageName) {
		super(pageName);
	}
	
	@Override
	public void createControl(Composite parent) {
		// Must run first, because the inherited createControl creates the container that
		// getControl returns here and the projectNameField set below.
		super.createControl(parent);
		Composite container = (Composite) getControl();
		
		Composite customComposite = new Composite(container, 16);
		customComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		customComposite.setLayout(layout);
		layout.numColumns = 2;

		projectNameField.setText("de.example.asap.service.dummy");
		
		Label serviceNameLabel = new Label(customComposite, SWT.NULL);
		serviceNameLabel.setText(Messages.NewWizard_serviceNameLabel);
		
		serviceNameText = new Text(customComposite, SWT.BORDER | SWT.SINGLE);
		serviceNameText.setText("New Agent Dummy Service");
	    serviceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label developerLabel = new Label(customComposite, SWT.NULL);
		developerLabel.setText(Messages.NewWizard_developerLabel);
		
		developerText = new Text(customComposite, SWT.BORDER | SWT.SINGLE);
		developerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		IEclipsePreferences preferences = 
				InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
		// The developer defaults to the e-mail stored in the plug-in's instance preferences, and
		// the field falls back to the empty default when none is stored.
		String mail = preferences.get(PreferenceConstants.P_EMAIL, "");
		developerText.setText(mail);
		
		Label descriptionsLabel = new Label(customComposite, SWT.NULL);
		descriptionsLabel.setText(Messages.NewWizard_descriptionLabel);
		descriptionsLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
		descriptionText = new Text(customComposite, SWT.BORDER | SWT.SINGLE);
		// Unlike the other two fields, the description gets no default text.
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * These getters read live widget text, so they work only after createControl and before the
	 * widgets are disposed.
	 */
	public String getServiceNameText() {
		return serviceNameText.getText();
	}

	public String getDeveloperText() {
		return developerText.getText();
	}

	public String getDescriptionText() {
		return descriptionText.getText();
	}

}
