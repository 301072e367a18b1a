/*
 * Command handler that passes the current Archive view selection to that view's deploy dialog. It
 * does nothing when the view is not open in the active page and returns null as the command
 * result.
 */
package de.belvonix.asap.workbench.handler;

import de.belvonix.asap.workbench.views.ArchiveView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeployHandler extends AbstractHandler implements IHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Deploys the bundle selected in the Archive view; without that view nothing is selected
		IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage();
		// findView gives null when the view is not open, and the instanceof check rejects that
		// case.
		IViewPart view = page.findView(ArchiveView.ID);
		if (view instanceof ArchiveView) {
			((ArchiveView) view).showDeployDialog((IStructuredSelection) page.getSelection(ArchiveView.ID));
		}
		return null;
	}
}
