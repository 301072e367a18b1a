/*
 * Builds a new Eclipse plug-in project for an agent service in one pass. It creates and opens the
 * project with the Java and plug-in natures and three builders, then writes .classpath,
 * build.properties and META-INF/MANIFEST.MF. The manifest stores the service's name, developer,
 * description, channel ids and names, service id and token under the AgentServiceBundleObject
 * keys, so an exported jar carries them. The steps must run in this order, because files can be
 * created only once the project is open and their folders exist. A CoreException or IOException
 * skips all remaining steps.
 */
package de.belvonix.asap.workbench.generator;

import de.belvonix.asap.bluesky.api.model.Channel;
import de.belvonix.asap.workbench.Messages;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Generates the plug-in project of a new agent service in the workspace.
 */
public class ASaPProjectGenerator {

	private static final String JAVA_NATURE = "org.eclipse.jdt.core.javanature";
	private static final String PLUGIN_NATURE = "org.eclipse.pde.PluginNature";
	/**
	 * Builders run in the order of this array.
	 */
	private static final String[] BUILDERS = { "org.eclipse.jdt.core.javabuilder",
			"org.eclipse.pde.ManifestBuilder", "org.eclipse.pde.SchemaBuilder" };

	/**
	 * Creates and opens the project with its natures, builders, source folders, .classpath,
	 * build.properties and a manifest that carries the agent service's details. Runs off the UI
	 * thread; a failure is shown in an error dialog on the given shell.
	 */
	public static void createASAPProject(String projectName, String serviceName, String bundleName,
			String developer, String description, List<Channel> channels, URI location,
			List<String> srcFolders, List<IProject> referencedProjects, List<String> requiredBundles,
			List<String> importedPackages, Shell shell, String agentServiceId, String token) {
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// getProject only makes a handle; nothing exists on disk until create is called below.
			IProject project = workspace.getRoot().getProject(projectName);
			IProjectDescription projectDescription = workspace.newProjectDescription(projectName);
			// A null location, as the basic wizard page returns, places the project in the
			// workspace's default location.
			projectDescription.setLocationURI(location);
			projectDescription.setReferencedProjects(referencedProjects.toArray(new IProject[0]));
			projectDescription.setNatureIds(new String[] { JAVA_NATURE, PLUGIN_NATURE });
			ICommand[] buildSpec = new ICommand[BUILDERS.length];
			for (int i = 0; i < BUILDERS.length; i++) {
				buildSpec[i] = projectDescription.newCommand();
				buildSpec[i].setBuilderName(BUILDERS[i]);
			}
			projectDescription.setBuildSpec(buildSpec);
			// create throws a CoreException when a project of that name already exists. That skips
			// everything below and leads to the error dialog.
			project.create(projectDescription, null);
			// The project must be open before any folder or file can be created in it.
			project.open(null);

			StringBuilder classpath = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
			classpath.append("\t<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER/"
					+ "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-17\"/>\n");
			classpath.append("\t<classpathentry kind=\"con\" path=\"org.eclipse.pde.core.requiredPlugins\"/>\n");
			for (String srcFolder : srcFolders) {
				// Each source folder is created on disk and listed as a src entry in the same
				// loop, so the two never disagree.
				project.getFolder(srcFolder).create(true, true, null);
				classpath.append("\t<classpathentry kind=\"src\" path=\"" + srcFolder + "\"/>\n");
			}
			// Compiled classes go to bin, which build.properties also names as its output.
			classpath.append("\t<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n");
			createFile(project, ".classpath", classpath.toString().getBytes(StandardCharsets.UTF_8));
			// The join puts a line continuation between folders, and every folder ends with a
			// slash. For src and test the result is source.. = src/,\ followed by a new line with
			// test/. bin.includes adds META-INF and the project root.
			createFile(project, "build.properties", ("source.. = " + String.join("/,\\\n           ", srcFolders)
					+ "/\noutput.. = bin/\nbin.includes = META-INF/,\\\n               .\n").getBytes(StandardCharsets.UTF_8));

			List<String> channelIds = new ArrayList<String>();
			List<String> channelNames = new ArrayList<String>();
			// Ids and names are collected in the same order, so after the comma joins the n-th id
			// and the n-th name belong to the same channel.
			for (Channel channel : channels) {
				channelIds.add(String.valueOf(channel.id));
				channelNames.add(channel.name);
			}
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Bundle-ManifestVersion 2 selects the OSGi header style that Bundle-SymbolicName and
			// Require-Bundle belong to.
			attributes.putValue("Bundle-ManifestVersion", "2");
			attributes.putValue(AgentServiceBundleObject.BUNDLE_NAME, serviceName);
			attributes.putValue(AgentServiceBundleObject.BUNDLE_SYMBOLIC_NAME, bundleName);
			attributes.putValue(AgentServiceBundleObject.BUNDLE_VERSION, "1.0.0");
			attributes.putValue("Bundle-RequiredExecutionEnvironment", "JavaSE-17");
			// With an empty list, String.join yields an empty value and the header is still
			// written.
			attributes.putValue("Require-Bundle", String.join(",", requiredBundles));
			attributes.putValue("Import-Package", String.join(",", importedPackages));
			attributes.putValue(AgentServiceBundleObject.DEVELOPER, developer);
			attributes.putValue(AgentServiceBundleObject.DESCRIPTION, description);
			attributes.putValue(AgentServiceBundleObject.CHANNEL_IDS, String.join(",", channelIds));
			attributes.putValue(AgentServiceBundleObject.CHANNEL_NAMES, String.join(",", channelNames));
			// The service id and token link the bundle to the service's record on the server; a
			// jar that lacks them is reported as incomplete.
			attributes.putValue(AgentServiceBundleObject.AGENT_SERVICE_ID, agentServiceId);
			attributes.putValue(AgentServiceBundleObject.TOKEN, token);
			// Manifest.write folds the lines at 72 bytes, so JarInputStream reads them back.
			ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
			manifest.write(manifestBytes);
			// META-INF must exist before MANIFEST.MF can be created in it.
			project.getFolder("META-INF").create(true, true, null);
			createFile(project, "META-INF/MANIFEST.MF", manifestBytes.toByteArray());
		} catch (CoreException | IOException e) {
			// SWT widgets may be used only on the UI thread, so the dialog is posted there. A null
			// or disposed shell becomes null, so no disposed widget is used as the parent.
			Display.getDefault().asyncExec(() -> MessageDialog.openError(
					shell == null || shell.isDisposed() ? null : shell,
					Messages.NewWizard_generationFailed, e.getLocalizedMessage()));
		}
	}

	/**
	 * Creates a new file from the bytes; it throws a CoreException if the file already exists.
	 */
	private static void createFile(IProject project, String path, byte[] content) throws CoreException {
		project.getFile(path).create(new ByteArrayInputStream(content), true, null);
	}
}
