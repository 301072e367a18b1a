/*
 * Checks that a plain project is offered the launch shortcut, and that running it starts a process
 * under a configuration named Local ASaP Application. The test spins the event loop until such a
 * launch has a process. It then counts configurations of the Equinox launcher type and terminates
 * every launch in finally, so no process outlives the test.
 */
package de.belvonix.asap.workbench.launching;

import static de.belvonix.asap.workbench.UITestSupport.spinUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class LaunchShortcutTest {

	@Test
	void runAsCreatesAndLaunchesTheLocalASaPApplication() throws Exception {
		// nanoTime keeps the project name unique, because projects stay in the workspace across
		// tests.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("launched" + System.nanoTime());
		project.create(null);
		project.open(null);
		// offered in Run As and Debug As for a project
		assertTrue(Platform.getAdapterManager().hasAdapter(project, "org.eclipse.debug.ui.actions.ILaunchable"));
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Launches without a configuration are skipped, so getName is never called on null.
		Predicate<ILaunch> asapLaunch = launch -> launch.getLaunchConfiguration() != null
				&& "Local ASaP Application".equals(launch.getLaunchConfiguration().getName());

		new LaunchShortcut().launch(new StructuredSelection(project), ILaunchManager.RUN_MODE);
		spinUntil(() -> Arrays.stream(manager.getLaunches()).anyMatch(l -> asapLaunch.test(l) && l.getProcesses().length > 0));
		try {
			// Counting by name within the Equinox launcher type catches a duplicate configuration
			// as well as a missing one.
			assertEquals(1, Arrays.stream(manager.getLaunchConfigurations(
					manager.getLaunchConfigurationType("org.eclipse.pde.ui.EquinoxLauncher")))
					.filter(config -> config.getName().equals("Local ASaP Application")).count());
		} finally {
			// Every launch is terminated, not only the ASaP one, which leaves the launch manager
			// idle.
			for (ILaunch launch : manager.getLaunches()) {
				launch.terminate();
			}
		}
	}
}
