/*
 * Launch shortcut that, from either a selection or an editor, runs a PDE Equinox launch
 * configuration named "Local ASaP Application" in the requested mode. If no configuration of that
 * name exists, it creates one with default attributes, saves it and launches it. The selection and
 * editor are only used to log the mode, and failures are printed and shown through the status
 * manager.
 */
package de.belvonix.asap.workbench.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.statushandlers.StatusManager;

public class LaunchShortcut implements ILaunchShortcut
{

	@Override
	public void launch(ISelection selection, String mode)
	{
		System.out.println("Selection: " + mode);
		try
		{
			launch(mode);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode)
	{
		System.out.println("Editor: " + mode);
		try
		{
			launch(mode);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
		}
	}
	
	private void launch(String mode) throws CoreException
	{
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// PDE's OSGi framework launch type; its configurations are then matched by exact name.
		ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.eclipse.pde.ui.EquinoxLauncher");
		ILaunchConfiguration[] lcs = manager.getLaunchConfigurations(type);

		boolean asapConfigFound = false;
		// Every configuration with that name is launched, so two saved duplicates start twice.
		for (ILaunchConfiguration launchConfiguration : lcs) {
			if (launchConfiguration.getName().equals("Local ASaP Application"))
			{
				asapConfigFound = true;
				ILaunchConfigurationWorkingCopy workingCopy = launchConfiguration.getWorkingCopy();
				// doSave writes the working copy and returns the saved configuration, which is
				// what gets launched.
				ILaunchConfiguration config = workingCopy.doSave();
				if (config != null)
				{
					DebugUITools.launch(config, mode);
				}
			}
		}
		if (!asapConfigFound)
		{
			// newInstance with a null container stores the new configuration in workspace metadata
			// rather than in a project, and it is saved before launching.
			DebugUITools.launch(type.newInstance(null, "Local ASaP Application").doSave(), mode);
		}
	}
	
}
