package de.belvonix.asap.workbench.launching;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Declares projects launchable, so that Run As and Debug As offer the {@link LaunchShortcut}. The
 * debug UI only asks whether the adapter is declared; no adapter object is needed.
 */
public class LaunchableAdapterFactory implements IAdapterFactory
{

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType)
	{
		return null;
	}

	@Override
	public Class<?>[] getAdapterList()
	{
		return new Class<?>[0];
	}
}
