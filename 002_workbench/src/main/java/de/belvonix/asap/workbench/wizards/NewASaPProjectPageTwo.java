/*
 * Second page of the new-project wizard, where the user picks channels from a tree of sensors
 * fetched from the remote service. createControl builds a tree viewer with six columns, each
 * filled by its own label provider. It then starts a background job that loads the sensors with
 * the stored token and hands them to the viewer on the display thread. A selection listener keeps
 * selectedChannels in step with the channels marked in the tree, and the wizard reads them through
 * getSelectedChannels.
 */
package de.belvonix.asap.workbench.wizards;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.BlueskyResponse;
import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.workbench.Activator;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class NewASaPProjectPageTwo extends WizardPage {
	/**
	 * Content provider for the tree of sensors and their channels.
	 */
	class TreeContentProvider implements ITreeContentProvider {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
		 */
		@Override
		public boolean hasChildren(Object element) {
			// Only sensors can have children, and only when their channel list is non-empty;
			// channels are always leaves.
			if (element instanceof Sensor) {
				Sensor sensor = (Sensor) element;
				return !sensor.channels.isEmpty();
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
		 */
		@Override
		public Object getParent(Object element) {
			// not implemented
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			// The viewer's input is the sensor collection from the response, and
			// ArrayContentProvider turns an array or collection into the top-level elements.
			return ArrayContentProvider.getInstance().getElements(inputElement);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		 */
		@Override
		public Object[] getChildren(Object parentElement) {
			// A sensor's children are its channels, in list order.
			if (parentElement instanceof Sensor) {
				Sensor sensor = (Sensor) parentElement;
				return sensor.channels.toArray();
			}
			return null;
		}

	}
	
	/**
	 * Label provider for the name column, showing sensor and channel names.
	 */
	class NameTreeLabelProvider extends ColumnLabelProvider {
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object)
		 */
		@Override
		public String getText(Object element) {
			// Sensor rows show only their name. The other columns stay blank for sensors because
			// those providers return an empty string for anything but a channel.
			if (element instanceof Sensor) {
				Sensor sensor = (Sensor) element;
				return sensor.name;
			}
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				return channel.name;
			}
			return "";
		}
	}
	
	class DescriptionTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				return channel.description;
			}
			return "";
		}
	}
	
	class IdTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				return Integer.toString(channel.id);
			}
			return "";
		}
	}
	
	class MeasuringMinTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				// Double.toString keeps a fractional part even for whole values, so zero shows as
				// 0.0 and one hundred as 100.0.
				return Double.toString(channel.measuringMin);
			}
			return "";
		}
	}
	
	class MeasuringMaxTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				return Double.toString(channel.measuringMax);
			}
			return "";
		}
	}
	
	class InputTypeNameTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				// Reads through the channel's input type, so each channel is expected to carry
				// one.
				return channel.inputType.name;
			}
			return "";
		}
	}
	
	class InputTypeUnitTreeLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				return channel.inputType.unit;
			}
			return "";
		}
	}

	private Composite container;
	/**
	 * Filled only by the selection listener and handed out by getSelectedChannels.
	 */
	private ArrayList<Channel> selectedChannels = new ArrayList<>();
	private TreeViewer viewer;

	public NewASaPProjectPageTwo(String pageName) {
		super(pageName);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		viewer = new TreeViewer(container);
		viewer.setContentProvider(new TreeContentProvider());
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The list is cleared before each rebuild so it reflects only the current
				// selection. Sensors in the selection are skipped, so picking a sensor and two of
				// its channels yields two channels.
				selectedChannels.clear();
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
						Object next = iterator.next();
						if (next instanceof Channel) {
							Channel channel = (Channel) next;
							selectedChannels.add(channel);
						}
					}
				} else {
					return;
				}
				
			}
		});
		
		TreeViewerColumn sensorColumn = new TreeViewerColumn(viewer, SWT.NONE);
		// Widths are in pixels. Columns appear in creation order: name, description, input type,
		// unit, min, max.
		sensorColumn.getColumn().setWidth(100);
		sensorColumn.getColumn().setText(Messages.NewWizard_nameColumn);
		sensorColumn.setLabelProvider(new NameTreeLabelProvider());
		
		TreeViewerColumn descriptionColumn = new TreeViewerColumn(viewer, SWT.NONE);
		descriptionColumn.getColumn().setWidth(250);
		descriptionColumn.getColumn().setText(Messages.NewWizard_descriptionColumn);
		descriptionColumn.setLabelProvider(new DescriptionTreeLabelProvider());
		
		TreeViewerColumn inputTypeNameColumn = new TreeViewerColumn(viewer, SWT.NONE);
		inputTypeNameColumn.getColumn().setWidth(100);
		inputTypeNameColumn.getColumn().setText(Messages.NewWizard_inputColumn);
		inputTypeNameColumn.setLabelProvider(new InputTypeNameTreeLabelProvider());
		
		TreeViewerColumn inputTypeUnitColumn = new TreeViewerColumn(viewer, SWT.NONE);
		inputTypeUnitColumn.getColumn().setWidth(100);
		inputTypeUnitColumn.getColumn().setText(Messages.NewWizard_unitColumn);
		inputTypeUnitColumn.setLabelProvider(new InputTypeUnitTreeLabelProvider());
		
		TreeViewerColumn minColumn = new TreeViewerColumn(viewer, SWT.NONE);
		minColumn.getColumn().setWidth(50);
		minColumn.getColumn().setText(Messages.NewWizard_minColumn);
		minColumn.setLabelProvider(new MeasuringMinTreeLabelProvider());
		
		TreeViewerColumn maxColumn = new TreeViewerColumn(viewer, SWT.NONE);
		maxColumn.getColumn().setWidth(50);
		maxColumn.getColumn().setText(Messages.NewWizard_maxColumn);
		maxColumn.setLabelProvider(new MeasuringMaxTreeLabelProvider());
		
		// The load starts here, but its results arrive later through asyncExec, so the tree is
		// empty at first.
		reloadViewer();

		
		// Generates a grid layout for the container and layout data for its children. It has to
		// follow the creation of the tree so the tree gets layout data too.
		GridLayoutFactory.fillDefaults().generateLayout(container);
		setControl(container);
	}
	
	private void reloadViewer() {
		
		
		Job job = Job.create(Messages.NewWizard_retrievingJob, monitor -> {
			// Progress is a single step: the monitor goes straight from 100 ticks left to none
			// once the reply is in.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

			try {
				IEclipsePreferences preferences = 
						InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
				String token = preferences.get(PreferenceConstants.P_TOKEN, "");
				
				// Runs on the job's worker thread, so the network call does not block the display.
				BlueskyResponse sensorsResponse = BlueskyAPI.INSTANCE.getSensors(token);
				
				int statusCode = sensorsResponse.getHttpStatusCode();
				System.err.println(statusCode);
				
				subMonitor.setWorkRemaining(0);
				// Widgets may only be touched on the display thread, so the sensors are handed
				// over with asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// The wizard may have been closed while the sensors were on their way.
						if (!viewer.getControl().isDisposed()) {
							viewer.setInput(sensorsResponse.getSensors());
						}
					}
				});
				
				
			} catch (IOException e) {
				e.printStackTrace();
				// The error goes to the page's message area rather than a dialog, and only while
				// the page's controls still exist.
				Display.getDefault().asyncExec(() -> {
					if (!viewer.getControl().isDisposed()) {
						setErrorMessage(e.getLocalizedMessage());
					}
				});
			}
		});
		job.schedule();	
	}

	/**
	 * Gets the list of marked channels by user.
	 * @return {@code ArrayList<Channel>} containing selected {@code Channel} objects
	 */
	public ArrayList<Channel> getSelectedChannels() {
		// Returns the live list, not a copy; a later selection change clears and refills this same
		// instance.
		return selectedChannels;
	}
}
