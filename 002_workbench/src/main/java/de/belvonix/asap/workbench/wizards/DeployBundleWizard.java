/*
 * Deploys a bundle file to the remote service from a one-page wizard that only displays the
 * bundle. When Finish is pressed, a background job checks whether the file is already deployed
 * and, if so, asks on the display thread whether to overwrite. It then uploads the file with
 * progress reporting. On a 200 or 204 reply it updates the agent service record with the returned
 * storage URL and reattaches the bundle's channels, using the token from the plug-in's instance
 * preferences. Each caught IOException and each non-success status ends in an error dialog posted
 * to the display thread by showError.
 */
package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.BlueskyResponse;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.IOException;
import java.util.function.DoubleConsumer;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

public class DeployBundleWizard extends Wizard {

	protected DeployBundlePageOne pageOne;
	private AgentServiceBundleObject bundleObject;
	
	public DeployBundleWizard(AgentServiceBundleObject bundleObject) {
		this.bundleObject = bundleObject;
		// Enables the progress area of the wizard dialog; the deploy steps themselves report to
		// the job's own monitor.
		setNeedsProgressMonitor(true);
	}
	
	@Override
	public String getWindowTitle() {
		return Messages.DeployWizard_windowTitle;
	}
	
	@Override
	public void addPages() {
		pageOne = new DeployBundlePageOne(bundleObject);
		addPage(pageOne);
	}

	@Override
	public boolean performFinish() {
		// Returns true without waiting for the deployment. The dialog closes while the job may
		// still be running, so results and errors reach the user only through dialogs opened from
		// the job.
		deployAsync();	
		return true;
	}

	private void deployAsync() {
		// The lambda runs on a job worker thread, and so do the network calls. Dialogs are posted
		// to the display thread, where SWT widgets must be used.
		Job job = Job.create(Messages.DeployWizard_deployingJob, monitor -> {
			// The monitor gets 200 ticks, but the upload callback and the later steps replace the
			// remaining amount directly instead of calling worked.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 200);
			
			try {
				boolean deployed = BlueskyAPI.INSTANCE.isDeployed(bundleObject.getFile());
				
				if(deployed) {
					
					// Dialogs must open on the display thread, so the overwrite question is asked
					// there while the job waits. If the user declines, nothing is uploaded.
					boolean[] shouldOverwrite = new boolean[1];
					Display.getDefault().syncExec(new Runnable() {
						
						@Override
						public void run() {
							shouldOverwrite[0] = MessageDialog.openQuestion(
									getShell(),
									Messages.DeployWizard_deploymentExists,
									Messages.DeployWizard_deploymentExistsMessage);
						}
					});
					
					if(shouldOverwrite[0]) {
						try {
							BlueskyResponse deployBundleResponse = BlueskyAPI.INSTANCE.deployBundleFile(bundleObject.getFile(), new DoubleConsumer() {
								@Override
								public void accept(double value) {
									// The callback's value is subtracted from 100 to give the
									// ticks still left, and the cast drops any fraction. For
									// example, 40 yields 60 remaining and 40.7 yields 59.
									int remainingTicks = (int) (100 - value);
									subMonitor.setWorkRemaining(remainingTicks);
								}
							});
							
							int statusCode = deployBundleResponse.getHttpStatusCode();
							// Both 200 and 204 count as success. A 403 gets a fixed message, and
							// any other code shows the error text from the response.
							if(statusCode == 200 || statusCode == 204) { // successful
								// update agent service (overwrite)
								AgentService agentService = new AgentService();
								agentService.name = bundleObject.getServiceName();
								agentService.version = bundleObject.getVersion();
								agentService.description = bundleObject.getDescription();
								agentService.developer = bundleObject.getDeveloper();
								agentService.bundleId = bundleObject.getBundleId();
								// The storage URL returned by the upload becomes the service's
								// bundle URL, so the record points at the file just uploaded.
								agentService.bundleURL = deployBundleResponse.getStorageURL();
								
								//get preferences
								IEclipsePreferences preferences = 
										InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
								String token = preferences.get(PreferenceConstants.P_TOKEN, "");
								
								try {
									// The agent service id is stored as text and parsed here; a
									// non-numeric id throws NumberFormatException, which is not an
									// IOException. The channels are then attached to the id from
									// the update reply, not to the stored id.
									BlueskyResponse updatedAgentServiceResponse = 
											BlueskyAPI.INSTANCE.updateAgentService(agentService, Integer.valueOf(bundleObject.getAgentServiceId()), token);
									subMonitor.setWorkRemaining(50);
									
									// update all channels (overwrite)
									BlueskyAPI.INSTANCE.attachChannelsToAgentService(updatedAgentServiceResponse.getAgentService().id, bundleObject.getChannelIds(), token);
									subMonitor.setWorkRemaining(0);
									
								} catch (IOException e) {
									e.printStackTrace();
									showError(e.getLocalizedMessage());
								}
							}
							else if(statusCode ==403) { // forbidden
								showError(Messages.DeployWizard_deploymentFailedMessage);
							} else {
								showError(deployBundleResponse.getError());
							}
							
						} catch (IOException e) {
							e.printStackTrace();
							showError(e.getLocalizedMessage());
						}
					}
									
				} else {
					// For a bundle that is not yet deployed, the same upload, record update and
					// channel attachment run without asking first.
					BlueskyResponse deployBundleResponse = BlueskyAPI.INSTANCE.deployBundleFile(bundleObject.getFile(), new DoubleConsumer() {
						@Override
						public void accept(double value) {
							int remainingTicks = (int) (100 - value);
							subMonitor.setWorkRemaining(remainingTicks);
						}
					});
					
					int statusCode = deployBundleResponse.getHttpStatusCode();
					if(statusCode == 200 || statusCode == 204) { // successful
						// update agent service (overwrite)
						AgentService agentService = new AgentService();
						agentService.name = bundleObject.getServiceName();
						agentService.version = bundleObject.getVersion();
						agentService.description = bundleObject.getDescription();
						agentService.developer = bundleObject.getDeveloper();
						agentService.bundleId = bundleObject.getBundleId();
						agentService.bundleURL = deployBundleResponse.getStorageURL();
						
						//get preferences
						IEclipsePreferences preferences = 
								InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
						String token = preferences.get(PreferenceConstants.P_TOKEN, "");
						
						try {
							BlueskyResponse updatedAgentServiceResponse = 
									BlueskyAPI.INSTANCE.updateAgentService(agentService, Integer.valueOf(bundleObject.getAgentServiceId()), token);
							subMonitor.setWorkRemaining(50);
							
							// update all channels (overwrite)
							BlueskyAPI.INSTANCE.attachChannelsToAgentService(updatedAgentServiceResponse.getAgentService().id, bundleObject.getChannelIds(), token);
							subMonitor.setWorkRemaining(0);
							
						} catch (IOException e) {
							e.printStackTrace();
							showError(e.getLocalizedMessage());
						}
					}
					else if(statusCode ==403) { // forbidden
						showError(Messages.DeployWizard_deploymentFailedMessage);
					} else {
						showError(deployBundleResponse.getError());
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Catches IOException from the deployed check and, in this branch, from the
				// upload; in the overwrite branch the upload has its own handler.
				showError(e.getLocalizedMessage());
			}
			
		});
		job.schedule();
	}
	
	/**
	 * Shows a failed deployment in an error dialog on the display thread.
	 */
	private void showError(String message) {
		// asyncExec does not wait, so the job goes on and finishes while the dialog may still be
		// open.
		Display.getDefault().asyncExec(() -> MessageDialog.openError(getShell(),
				Messages.DeployWizard_deploymentFailed, message));
	}
	
	
}
