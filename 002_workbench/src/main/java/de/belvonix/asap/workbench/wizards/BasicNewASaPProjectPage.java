package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.workbench.Messages;

import java.net.URI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Base page of the New ASaP Project wizard holding the project name. The project is created in
 * the workspace's default location.
 */
public class BasicNewASaPProjectPage extends WizardPage {

	protected Text projectNameField;

	public BasicNewASaPProjectPage(String pageName) {
		super(pageName);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout());

		Composite nameComposite = new Composite(container, SWT.NULL);
		nameComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameComposite.setLayout(new GridLayout(2, false));

		Label projectNameLabel = new Label(nameComposite, SWT.NULL);
		projectNameLabel.setText(Messages.NewWizard_projectNameLabel);

		projectNameField = new Text(nameComposite, SWT.BORDER | SWT.SINGLE);
		projectNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The page is complete only while a project name is entered.
		projectNameField.addModifyListener(e -> setPageComplete(!getProjectName().isEmpty()));

		setControl(container);
	}

	public String getProjectName() {
		return projectNameField.getText().trim();
	}

	/**
	 * @return null, which stands for the workspace's default location.
	 */
	public URI getLocationURI() {
		return null;
	}
}
