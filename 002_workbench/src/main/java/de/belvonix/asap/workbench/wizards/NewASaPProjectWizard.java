/*
 * An Eclipse new-project wizard gathers project details on two pages, registers an agent service
 * with the Bluesky API, and then generates the project from the service the API returns. init may
 * prompt for a login, and addPages builds the two pages that performFinish later reads.
 * setInitializationData keeps the extension's configuration element, which is used after
 * generation to switch perspective. performFinish does the network call and generation in a
 * background job and sends all dialogs and perspective changes to the display thread with
 * asyncExec.
 */
package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.BlueskyResponse;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.dialogs.PasswordDialog;
import de.belvonix.asap.workbench.generator.ASaPProjectGenerator;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class NewASaPProjectWizard extends Wizard implements INewWizard, IExecutableExtension {

	private static final String PAGE_NAME = Messages.NewWizard_pageName;
	private static final String WIZARD_NAME = Messages.NewWizard_wizardName;

	/**
	 * Set by setInitializationData; read only when the perspective is switched after a successful
	 * generation.
	 */
	private IConfigurationElement configurationElement;

	private NewASaPProjectPageOne pageOne;
	private NewASaPProjectPageTwo pageTwo;

	public NewASaPProjectWizard() {
		setWindowTitle(WIZARD_NAME);
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Shows the login prompt on the active window's shell before the pages appear, so a token
		// can be stored in the preferences before finish.
		PasswordDialog.openIfLoggedOut(workbench.getActiveWorkbenchWindow().getShell());

	}

	@Override
	public void addPages() {
		super.addPages();
		pageOne = new NewASaPProjectPageOne(PAGE_NAME);
		pageOne.setTitle(Messages.NewWizard_pageOne_title);
		pageOne.setDescription(Messages.NewWizard_pageOne_description);

		pageTwo = new NewASaPProjectPageTwo(PAGE_NAME);
		pageTwo.setTitle(Messages.NewWizard_pageTwo_title);
		pageTwo.setDescription(Messages.NewWizard_pageTwo_description);

		addPage(pageOne);
		addPage(pageTwo);
	}

	@Override
	public boolean performFinish() {
		// Page values are read here, on the UI thread, and the job lambda only uses these captured
		// locals.
		String projectName = pageOne.getProjectName();
		String smartServiceName = pageOne.getServiceNameText();
		// The bundle name is the project name; it goes both to the generator and to the registered
		// service's bundleId.
		String bundleName = projectName;
		String developer = pageOne.getDeveloperText();
		String description = pageOne.getDescriptionText();
		ArrayList<Channel> channels = pageTwo.getSelectedChannels();		
		URI location = pageOne.getLocationURI();
		
		List<String> srcFolders = Arrays.asList("src");
		// No referenced projects: a fixed-size empty list.
		List<IProject> referencedProjects = Arrays.asList(new IProject[0]);
		List<String> requiredBundles = new ArrayList<String>();
		List<String> importedPackages = new ArrayList<String>();
		// Entries use OSGi manifest header syntax with version attributes, for example
		// bundle-version="1.0.0".
		requiredBundles.add("jade.jadeOsgi;bundle-version=\"1.0.0\"");
		requiredBundles.add("de.belvonix.asap.bluesky.api;bundle-version=\"1.0.0\"");
		importedPackages.add("org.osgi.framework;version=\"1.3.0\"");
		
		// Register the agent service in Bluesky in the background, then generate the project
		Job job = Job.create(Messages.NewWizard_creatingAgentServiceJob, monitor -> {
			// Progress is scaled to 200 units; setWorkRemaining(0) after the create call ends
			// reporting, so generation adds no ticks.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 200);
			AgentService tmpAgentService = new AgentService();
			tmpAgentService.name = smartServiceName;
			tmpAgentService.description = description;
			tmpAgentService.developer = developer;
			tmpAgentService.bundleId = bundleName;
			IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
			// The login token comes from this plugin's instance-scope preferences, with "" as the
			// default when none is stored.
			String token = preferences.get(PreferenceConstants.P_TOKEN, "");
			BlueskyResponse createdAgentServiceResponse;
			try {
				createdAgentServiceResponse = BlueskyAPI.INSTANCE.createAgentService(tmpAgentService, token);
				subMonitor.setWorkRemaining(0);
				AgentService createdAgentService = createdAgentServiceResponse.getAgentService();
				// A response without an agent service means registration failed, so no project is
				// generated and only an error dialog follows.
				if (createdAgentService != null) {
					// The generated project is bound to the service by its id, turned into a
					// string, and its own token.
					ASaPProjectGenerator.createASAPProject(
							projectName, smartServiceName, bundleName, developer, description, 
							channels, location, srcFolders, referencedProjects, 
							requiredBundles, importedPackages, getShell(),
							String.valueOf(createdAgentService.id),
							createdAgentService.token);
					// Needs the configuration element to choose the perspective, and runs on the
					// display thread because the job does not.
					Display.getDefault().asyncExec(() -> BasicNewProjectResourceWizard.updatePerspective(configurationElement));
				} else {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(getShell(), "Error", "Agent Service could not be created in Bluesky");
						}
					});
				}
			} catch (IOException e) {
				// An IOException ends the job with no project; the error dialog is posted as above.
				e.printStackTrace();
				Display.getDefault().asyncExec(() -> MessageDialog.openError(getShell(),
						Messages.NewWizard_generationFailed, e.getLocalizedMessage()));
			}
		});
		
		// Scheduling returns at once, so the work runs after the wizard has closed.
		job.schedule();

		// Returns true without waiting, so the wizard closes at once; failures show up later only
		// as dialogs from the job.
		return true;
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		// Eclipse calls this when it creates the wizard from its extension, before performFinish
		// runs.
		this.configurationElement = config;
	}

}
