package de.belvonix.asap.workbench.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class DeployHandler extends AbstractHandler implements IHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException {
		System.out.println("Deploy Smart Agent");
		return null;
	}
}
