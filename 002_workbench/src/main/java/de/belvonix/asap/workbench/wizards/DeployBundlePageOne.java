/*
 * Shows a read-only summary of a bundle before it is deployed. The constructor keeps the bundle
 * object, and createControl later reads its getters once to fill six single-line rows and a
 * description row. Each row is a label followed by a non-editable text field in a two-column grid.
 * Nothing on the page can change, so it reports itself complete as soon as it is built.
 */
package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DeployBundlePageOne extends WizardPage {

	private Composite container;
	/**
	 * Source of every value shown. It is read only in createControl, so later changes to the
	 * object do not reach the fields already built.
	 */
	private AgentServiceBundleObject bundleObject;

	public DeployBundlePageOne(AgentServiceBundleObject bundleObject) {
		super(Messages.DeployWizard_pageOne_title);
		this.bundleObject = bundleObject;
		setTitle(Messages.DeployWizard_pageOne_title);
		setDescription(Messages.DeployWizard_pageOne_description);
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// numColumns can be set after setLayout because GridLayout reads it when the composite is
		// laid out. Two columns put each label beside its field.
		layout.numColumns = 2;
	 
		Label serviceNameLabel = new Label(container, SWT.NULL);
		serviceNameLabel.setText(Messages.DeployWizard_pageOne_serviceNameLabel);
		// Each text field is SWT.SINGLE without SWT.BORDER and is set non-editable, so it displays
		// its value but cannot be changed. FILL_HORIZONTAL stretches it to the page width.
		Text serviceNameText = new Text(container, SWT.SINGLE);
		serviceNameText.setText(bundleObject.getServiceName());
		serviceNameText.setEditable(false);
		serviceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label versionNameLabel = new Label(container, SWT.NULL);
		versionNameLabel.setText(Messages.DeployWizard_pageOne_versionLabel);
		Text versionNameText = new Text(container, SWT.SINGLE);
		versionNameText.setText(bundleObject.getVersion());
		versionNameText.setEditable(false);
		versionNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lastModifiedLabel = new Label(container, SWT.NULL);
		lastModifiedLabel.setText(Messages.DeployWizard_pageOne_lastModifiedLabel);
		Text lastModifiedText = new Text(container, SWT.SINGLE);
		lastModifiedText.setText(bundleObject.getLastModified());
		lastModifiedText.setEditable(false);
		lastModifiedText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label channelsLabel = new Label(container, SWT.NULL);
		channelsLabel.setText(Messages.DeployWizard_pageOne_channelsLabel);
		Text channelsText = new Text(container, SWT.SINGLE);
		// Channels appear as one string built by the bundle object, not as a list widget.
		channelsText.setText(bundleObject.getChannelNamesAsString());
		channelsText.setEditable(false);
		channelsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label bundleIdLabel = new Label(container, SWT.NULL);
		bundleIdLabel.setText(Messages.DeployWizard_pageOne_bundleIdLabel);
		Text bundleIdText = new Text(container, SWT.SINGLE);
		bundleIdText.setText(bundleObject.getBundleId());
		bundleIdText.setEditable(false);
		bundleIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label developerLabel = new Label(container, SWT.NULL);
		developerLabel.setText(Messages.DeployWizard_pageOne_developerLabel);
		Text developerText = new Text(container, SWT.SINGLE);
		developerText.setText(bundleObject.getDeveloper());
		developerText.setEditable(false);
		developerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label descriptionsLabel = new Label(container, SWT.NULL);
		descriptionsLabel.setText(Messages.DeployWizard_pageOne_descriptionLabel);
		// Both the label and the field use FILL_BOTH, so this last row takes up any vertical space
		// left in the page.
		descriptionsLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
		Text descriptionText = new Text(container, SWT.SINGLE);
		descriptionText.setText(bundleObject.getDescription());
		descriptionText.setEditable(false);
		descriptionText.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		setControl(container);
		// Marked complete at once because there is nothing to enter, which enables Finish in the
		// wizard straight away.
		setPageComplete(true);
	}
}
