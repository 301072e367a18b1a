/*
 * Drives the new-project wizard end to end against a signed-in Bluesky session. The shared helper
 * opens the wizard without blocking and fills page one, and each test then presses Finish itself.
 * The first test picks one channel of each sensor on page two and waits for the generated
 * project's manifest. It then reads that manifest back as a bundle and checks it against the agent
 * service stored in Bluesky. The second test leaves the service name empty and expects an error
 * dialog and no project.
 */
package de.belvonix.asap.workbench.wizards;

import static de.belvonix.asap.workbench.UITestSupport.EMAIL;
import static de.belvonix.asap.workbench.UITestSupport.answer;
import static de.belvonix.asap.workbench.UITestSupport.find;
import static de.belvonix.asap.workbench.UITestSupport.signIn;
import static de.belvonix.asap.workbench.UITestSupport.spinUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.bluesky.api.model.Sensor;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewASaPProjectWizardTest {

	/**
	 * Exposes the protected finishPressed so a test can finish the wizard without clicking the
	 * button.
	 */
	private static class FinishingDialog extends WizardDialog {
		FinishingDialog(NewASaPProjectWizard wizard) {
			super(Display.getCurrent().getActiveShell(), wizard);
			// Opening without blocking lets the constructor return while the dialog stays on
			// screen, so the test can keep driving it.
			setBlockOnOpen(false);
			open();
		}

		void finish() {
			finishPressed();
		}
	}

	/** Opens the wizard as the workbench does and fills page one. */
	private static FinishingDialog open(NewASaPProjectWizard wizard, String projectName, String serviceName) {
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		// The dialog must be opened before page one's control is read, because JFace creates the
		// page controls while the dialog opens, and getControl would be null before that.
		FinishingDialog dialog = new FinishingDialog(wizard);
		// project name, service name, developer, description
		List<Text> fields = find((Composite) wizard.getPages()[0].getControl(), Text.class);
		// The developer field is expected to be prefilled with the signed-in user's email, so the
		// test does not type it.
		assertEquals(EMAIL, fields.get(2).getText());
		fields.get(0).setText(projectName);
		fields.get(1).setText(serviceName);
		fields.get(3).setText("Finds hot modules");
		return dialog;
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			// Gives an empty string on a read error, so a poll on a half-written file simply keeps
			// waiting instead of failing.
			return "";
		}
	}

	@Test
	void finishRegistersTheServiceAndGeneratesTheProject(@TempDir File directory) throws Exception {
		String token = signIn();
		// The nanoTime suffix keeps each run from reusing a project name already in the workspace.
		String projectName = "de.example.asap.hot" + System.nanoTime();
		NewASaPProjectWizard wizard = new NewASaPProjectWizard();
		FinishingDialog dialog = open(wizard, projectName, "Hot Module Finder");
		NewASaPProjectPageTwo pageTwo = (NewASaPProjectPageTwo) wizard.getPages()[1];
		dialog.showPage(pageTwo);
		// The viewer is a private field of page two, so it is reached by reflection.
		Field viewerField = NewASaPProjectPageTwo.class.getDeclaredField("viewer");
		viewerField.setAccessible(true);
		TreeViewer viewer = (TreeViewer) viewerField.get(pageTwo);
		// The test waits until the tree shows both sensors before it takes the viewer's input as
		// the sensor list.
		spinUntil(() -> viewer.getTree().getItemCount() == 2);
		List<?> sensors = (List<?>) viewer.getInput();
		// Expanding first gives the channel elements tree items that the selection can land on.
		viewer.expandAll();
		viewer.setSelection(new StructuredSelection(new Object[] { ((Sensor) sensors.get(0)).channels.get(0),
				((Sensor) sensors.get(1)).channels.get(0) }));
		dialog.finish();

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// the manifest is written last; a complete one ends with an empty line
		File manifestFile = ResourcesPlugin.getWorkspace().getRoot().getLocation()
				.append(projectName + "/META-INF/MANIFEST.MF").toFile();
		// Polling waits for the closing blank line because a file that merely exists may still be
		// incomplete.
		spinUntil(() -> manifestFile.isFile() && read(manifestFile).endsWith("\r\n\r\n"));
		assertTrue(project.isOpen());
		assertTrue(project.hasNature("org.eclipse.pde.PluginNature"));
		assertTrue(project.getFile(".classpath").exists() && project.getFile("build.properties").exists());
		assertTrue(project.getFolder("src").exists());

		// exported as a jar, as the Archive view reads it
		File jar = new File(directory, projectName + ".jar");
		// Only the manifest goes into the jar, with no entries; the bundle object is expected to
		// need nothing more.
		try (InputStream in = new FileInputStream(manifestFile);
				JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest(in))) {
			out.closeEntry();
		}
		AgentServiceBundleObject bundle = new AgentServiceBundleObject(jar);
		assertTrue(bundle.isValid());
		// The IDs and names are those of the first channel of each sensor selected above, in
		// selection order.
		assertArrayEquals(new String[] { "1", "3" }, bundle.getChannelIds());
		assertEquals("Outside Temperature,AC Power", bundle.getChannelNamesAsString());
		assertEquals(projectName, bundle.getBundleId());
		AgentService service = BlueskyAPI.INSTANCE
				.getAgentService(Integer.parseInt(bundle.getAgentServiceId()), token).getAgentService();
		assertEquals("Hot Module Finder", service.name);
		assertEquals(EMAIL, service.developer);
		// The token in the manifest must match the token Bluesky holds for the new service.
		assertEquals(service.token, bundle.getToken());
	}

	@Test
	void serviceThatBlueskyDidNotCreateShowsAnError() throws Exception {
		signIn();
		String projectName = "de.example.asap.unnamed" + System.nanoTime();
		FinishingDialog dialog = open(new NewASaPProjectWizard(), projectName, "");
		// This is set up before Finish so it is in place when the error dialog appears.
		AtomicReference<String> error = answer("Error", "OK");
		dialog.finish();
		spinUntil(() -> error.get() != null);
		assertEquals("Agent Service could not be created in Bluesky", error.get());
		// A service that Bluesky refused must not leave a half-made project in the workspace.
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists());
	}
}
