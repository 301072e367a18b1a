/*
 * Shows every jar in the configured export directory as one table row, wrapping each file in an
 * AgentServiceBundleObject whose manifest values fill the seven columns. createPartControl builds
 * the viewer, its columns and first content, then the actions, which menus, toolbar and
 * double-click all share through fields. Refresh rescans the directory and replaces the whole
 * input. Deploy and double-click take the first selected row and either open the deploy wizard or,
 * when manifest entries are missing, show an error listing them.
 */
package de.belvonix.asap.workbench.views;

import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.dialogs.PasswordDialog;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;
import de.belvonix.asap.workbench.wizards.DeployBundleWizard;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.part.ViewPart;

/**
 * This View displays agent service bundle objects as table in its view and allows those to be deployed.
 */
public class ArchiveView extends ViewPart {

	public static final String ID = "de.belvonix.asap.workbench.views.ArchiveView";

	/**
	 * Injected by the framework; createPartControl uses it to register the help context, so it
	 * must be set before the control is built.
	 */
	@Inject
	IWorkbench workbench;

	/**
	 * Returns the same text for every column index and the image stored under the "jar" key in the
	 * plugin's image registry.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		public Image getImage(Object obj) {
			return Activator.getDefault().getImageRegistry().get("jar");
		}
	}

	private TableViewer viewer;
	private Action refreshAction;
	private Action deployAction;
	private Action doubleClickAction;

	/**
	 * The constructor.
	 */
	public ArchiveView() {
	}

	public void createPartControl(Composite parent) {
		// MULTI lets several rows be selected, but showDeployDialog uses only the first one.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// The input is an ArrayList, and this provider turns each element into one row.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);

		// Columns are created before the first reload so the rows render into existing columns.
		createColumns();
		reloadViewer();

		workbench.getHelpSystem().setHelp(viewer.getControl(), "de.belvonix.asap.workbench.archiveView");
		// Publishing the table selection lets other workbench parts see which bundle is selected.
		getSite().setSelectionProvider(viewer);
		// Actions must be created before the menus and toolbars below add refreshAction and
		// deployAction; otherwise null actions would be added.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	/**
	 * Creates the columns and attaches their according label providers.
	 */
	private void createColumns() {

		// Service Name
		TableViewerColumn colServiceName = new TableViewerColumn(viewer, SWT.NONE);
		colServiceName.getColumn().setWidth(200);
		colServiceName.getColumn().setText(Messages.ArchiveView_serviceNameLabel);
		// Each column's provider casts the row element to AgentServiceBundleObject, which holds
		// because reloadViewer only ever sets lists of that type as input.
		colServiceName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				return bundleObject.getServiceName();
			}
		});

		// Version
		TableViewerColumn colServiceVersion = new TableViewerColumn(viewer, SWT.NONE);
		colServiceVersion.getColumn().setWidth(50);
		colServiceVersion.getColumn().setText(Messages.ArchiveView_versionLabel);
		colServiceVersion.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				return bundleObject.getVersion();
			}
		});

		// Last Modified
		TableViewerColumn colLastModified = new TableViewerColumn(viewer, SWT.NONE);
		colLastModified.getColumn().setWidth(150);
		colLastModified.getColumn().setText(Messages.ArchiveView_lastModifiedLabel);
		colLastModified.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				// Formats the jar file's modification time as dd.MM.yyyy HH:mm:ss, for example
				// 05.03.2024 14:07:09.
				return bundleObject.getLastModified();
			}
		});

		// Channels
		TableViewerColumn colChannels = new TableViewerColumn(viewer, SWT.NONE);
		colChannels.getColumn().setWidth(200);
		colChannels.getColumn().setText(Messages.ArchiveView_channelsLabel);
		colChannels.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				// Shows the raw Channel-Names manifest string; unlike the ids, it is not split on
				// commas.
				return bundleObject.getChannelNamesAsString();
			}
		});

		// BundleId
		TableViewerColumn colBundleId = new TableViewerColumn(viewer, SWT.NONE);
		colBundleId.getColumn().setWidth(200);
		colBundleId.getColumn().setText(Messages.ArchiveView_bundleIdLabel);
		colBundleId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				return bundleObject.getBundleId();
			}
		});

		// Developer
		TableViewerColumn colDeveloper = new TableViewerColumn(viewer, SWT.NONE);
		colDeveloper.getColumn().setWidth(100);
		colDeveloper.getColumn().setText(Messages.ArchiveView_developerLabel);
		colDeveloper.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				return bundleObject.getDeveloper();
			}
		});

		// Descriptions
		TableViewerColumn colDescription = new TableViewerColumn(viewer, SWT.NONE);
		colDescription.getColumn().setWidth(200);
		colDescription.getColumn().setText(Messages.ArchiveView_descriptionLabel);
		colDescription.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) element;
				return bundleObject.getDescription();
			}
		});
	}

	/**
	 * Reads all the Bundles from the preferences export location and re-displays them in the view.
	 */
	private void reloadViewer() {
		// The path is the one saved under P_EXPORT_PATH, which the preference page's directory
		// editor writes, and the empty string is used when none is saved.
		String exportDirectoryPath = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).get(
				PreferenceConstants.P_EXPORT_PATH, "");
		File exportDirectory = new File(exportDirectoryPath);
		if (exportDirectory != null) {
			FileFilter jarFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Matches by name only and case-sensitively, so "a.JAR" is skipped; a
					// directory whose name ends in ".jar" passes and becomes a row with an empty
					// manifest, because the bundle constructor catches the read failure.
					return pathname.getName().endsWith(".jar");
				}
			};
			// listFiles returns null when the path is not a directory or cannot be read.
			File[] listFiles = exportDirectory.listFiles(jarFilter);
			if (listFiles != null) {
				ArrayList<AgentServiceBundleObject> bundleObjects = new ArrayList<AgentServiceBundleObject>();
				for (File file : listFiles) {
					// Every manifest is read here on the calling thread during each refresh, so a
					// directory with many jars makes the refresh take longer.
					bundleObjects.add(new AgentServiceBundleObject(file));
				}
				viewer.setInput(bundleObjects);
			} else {
				// An empty list clears rows left from an earlier refresh instead of keeping stale
				// entries.
				viewer.setInput(new ArrayList<AgentServiceBundleObject>());
			}
		}
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and refilled by fillContextMenu, so its items
		// are rebuilt every time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ArchiveView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plugins add items at the "additions" separator.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		// The pull-down menu, toolbar and context menu all add the same action instances, so a
		// change to an action's text or image shows in every place.
		manager.add(refreshAction);
		manager.add(new Separator());
		manager.add(deployAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(refreshAction);
		manager.add(deployAction);
		// Other plugins can contribute their actions here
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(refreshAction);
		manager.add(deployAction);
	}

	private void makeActions() {
		// reload
		refreshAction = new Action() {
			@Override
			public void run() {
				reloadViewer();
			}
		};
		refreshAction.setText(Messages.ArchiveView_refreshActionText);
		refreshAction.setToolTipText(Messages.ArchiveView_refreshActionToolTip);
		refreshAction.setImageDescriptor(Activator.getDefault().getImageRegistry().getDescriptor("refresh"));
		// launch deploy dialog
		deployAction = new Action() {
			@Override
			public void run() {
				// The selection is read when the action runs, not when it was created, so it
				// always reflects the current row.
				IStructuredSelection selection = viewer.getStructuredSelection();
				showDeployDialog(selection);
			}
		};
		deployAction.setText(Messages.ArchiveView_deployActionText);
		deployAction.setToolTipText(Messages.ArchiveView_deployActionToolTip);
		deployAction.setImageDescriptor(Activator.getDefault().getImageRegistry().getDescriptor("export"));
		// double click: same as deploy
		doubleClickAction = new Action() {
			@Override
			public void run() {
				IStructuredSelection selection = viewer.getStructuredSelection();
				showDeployDialog(selection);
			}
		};
	}

	/**
	 * Shows the {@link DeployBundleWizard}.
	 * 
	 * @param selection
	 *            of the viewer to initialize the wizard with.
	 */
	public void showDeployDialog(IStructuredSelection selection) {
		// Only the first selected element is used; other selected rows are ignored, and an empty
		// selection yields null.
		AgentServiceBundleObject bundleObject = (AgentServiceBundleObject) selection.getFirstElement();
		// nothing selected, nothing to deploy
		if (bundleObject == null) {
			return;
		}
		// Valid only when all nine required manifest entries are present.
		if (bundleObject.isValid()) {
			// Called before the wizard is built, so it always runs before the wizard dialog opens.
			PasswordDialog.openIfLoggedOut(viewer.getControl().getShell());
			WizardDialog wizardDialog = new WizardDialog(viewer.getControl().getShell(), new DeployBundleWizard(
					bundleObject));
			// Dialogs block by default, so this returns only after the wizard is closed.
			wizardDialog.open();
		} else {
			// The text is line one, line two, a blank line, then each missing key on its own line,
			// then line three; with only Token missing it reads
			// "<one>\n<two>\n\nToken\n\n<three>".
			showError(Messages.ArchiveView_errorTextLineOne + "\n" + Messages.ArchiveView_errorTextLineTwo + "\n\n"
					+ bundleObject.getMissingEntriesAsNewlineSeparatedString() + "\n"
					+ Messages.ArchiveView_errorTextLineThree);
		}
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Delegating to doubleClickAction makes a double-click take the same path as the
				// deploy action on the row under the selection.
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Displays an error dialog to the user, text to display must be provided by the invoking class.
	 * 
	 * @param message
	 *            that should be displayed by this error.
	 */
	private void showError(String message) {
		// Opens a modal error dialog on the view's shell, so the user must close it before going
		// on.
		MessageDialog.openError(viewer.getControl().getShell(), Messages.ArchiveView_errorDialogTitle, message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
