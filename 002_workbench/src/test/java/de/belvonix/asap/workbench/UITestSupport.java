package de.belvonix.asap.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers of the workbench tests: the user of the stand-ins' data file, preferences, dialogs that
 * the tests answer, and jars as an export puts them into the export directory.
 */
public class UITestSupport {

	public static final String EMAIL = "developer@example.com";
	public static final String PASSWORD = "secret";

	public static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
	}

	/** Stores a token of the stand-ins, as a login does. */
	public static String signIn() throws Exception {
		String token = BlueskyAPI.INSTANCE.authorize(EMAIL, PASSWORD).getToken();
		preferences().put(PreferenceConstants.P_TOKEN, token);
		preferences().put(PreferenceConstants.P_EMAIL, EMAIL);
		return token;
	}

	/** Runs the event loop until the condition holds, at most 30 seconds. */
	public static void spinUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	public static void press(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, null);
	}

	public static Button button(Composite parent, String text) {
		return find(parent, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text))
				.findFirst().orElseThrow();
	}

	/**
	 * Answers the next dialog whose shell has the title by pressing the button; the texts of its
	 * labels arrive in the returned reference.
	 */
	public static AtomicReference<String> answer(String title, String buttonText) {
		AtomicReference<String> labels = new AtomicReference<String>();
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						StringBuilder text = new StringBuilder();
						find(shell, Label.class).forEach(label -> text.append(label.getText()));
						labels.set(text.toString());
						press(button(shell, buttonText));
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		return labels;
	}

	/** Writes a jar holding only a manifest with these main attributes. */
	public static File writeJar(File file, Map<String, String> attributes) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.forEach(manifest.getMainAttributes()::putValue);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
			jar.closeEntry();
		}
		return file;
	}
}
