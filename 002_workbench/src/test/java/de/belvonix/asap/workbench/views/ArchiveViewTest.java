/*
 * Runs the archive view against a signed-in account and a temporary export directory. Before each
 * test a new agent service is created. The directory gets a complete jar for it, a jar lacking the
 * service keys, a name-only jar with an upper-case extension, a text file and an empty file named
 * .jar. Tests open the view, refresh it, select rows by service name and run deploy. answer
 * watches for the dialogs that deploy opens, and spinUntil waits for the server to show the
 * result.
 */
package de.belvonix.asap.workbench.views;

import static de.belvonix.asap.workbench.UITestSupport.answer;
import static de.belvonix.asap.workbench.UITestSupport.preferences;
import static de.belvonix.asap.workbench.UITestSupport.signIn;
import static de.belvonix.asap.workbench.UITestSupport.spinUntil;
import static de.belvonix.asap.workbench.UITestSupport.writeJar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvonix.asap.bluesky.api.BlueskyAPI;
import de.belvonix.asap.bluesky.api.model.AgentService;
import de.belvonix.asap.workbench.model.AgentServiceBundleObject;
import de.belvonix.asap.workbench.preferences.PreferenceConstants;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveViewTest {

	/**
	 * A fresh directory for each test, which the export path preference points to.
	 */
	@TempDir
	File exportDirectory;
	private String token;
	private AgentService service;

	@BeforeEach
	void exportBundles() throws Exception {
		token = signIn();
		AgentService newService = new AgentService();
		newService.name = "Hot Module Finder";
		// Only the name is set. The id and token the server returns go into the complete jar's
		// manifest, so deploy can find this service.
		service = BlueskyAPI.INSTANCE.createAgentService(newService, token).getAgentService();
		// nanoTime keeps the jar name new, so storage holds no file of that name and the first
		// deploy is a fresh upload.
		writeJar(new File(exportDirectory, "hot-" + System.nanoTime() + ".jar"), Map.of("Bundle-Name", "Hot Module Finder",
				"Bundle-SymbolicName", "de.example.asap.hot", "Bundle-Version", "1.0.0", "Developer", "developer@example.com",
				"Description", "Finds hot modules", "Channel-Ids", "1,3", "Channel-Names", "Outside Temperature,AC Power",
				"Agent-Service-Id", String.valueOf(service.id), "Token", service.token));
		writeJar(new File(exportDirectory, "incomplete.jar"), Map.of("Bundle-Name", "Incomplete",
				"Bundle-SymbolicName", "de.example.asap.incomplete", "Bundle-Version", "1.0.0"));
		// Because of the upper-case extension, this jar gets no row in the table.
		writeJar(new File(exportDirectory, "SHOUTING.JAR"), Map.of("Bundle-Name", "Shouting"));
		Files.writeString(new File(exportDirectory, "notes.txt").toPath(), "not a bundle");
		// An empty file with a .jar name still gets a row, with a null service name and every key
		// missing.
		Files.writeString(new File(exportDirectory, "no-manifest.jar").toPath(), "");
		preferences().put(PreferenceConstants.P_EXPORT_PATH, exportDirectory.getPath());
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static ArchiveView show() throws Exception {
		ArchiveView view = (ArchiveView) page().showView(ArchiveView.ID);
		// Runs refresh at once, so the table shows this test's export directory.
		toolbarAction(view, 0).run();
		return view;
	}

	/** 0: refresh, 1: deploy */
	private static IAction toolbarAction(ArchiveView view, int index) {
		// The cast assumes that each toolbar item is an action contribution.
		IContributionItem item = view.getViewSite().getActionBars().getToolBarManager().getItems()[index];
		return ((ActionContributionItem) item).getAction();
	}

	private static TableViewer viewer(ArchiveView view) {
		// The view's selection provider is its table viewer, so setting a selection here is what
		// deploy reads.
		return (TableViewer) view.getViewSite().getSelectionProvider();
	}

	private static void select(ArchiveView view, String serviceName) {
		TableViewer viewer = viewer(view);
		// Rows are matched on the service name the bundle object reports; Objects.equals lets null
		// find the jar without a manifest.
		Object row = Arrays.stream(viewer.getTable().getItems()).map(TableItem::getData)
				.filter(o -> Objects.equals(serviceName, ((AgentServiceBundleObject) o).getServiceName())).findFirst().orElseThrow();
		viewer.setSelection(new StructuredSelection(row));
	}

	@Test
	void listsOneRowPerJarOfTheExportDirectory() throws Exception {
		ArchiveView view = show();
		TableViewer viewer = viewer(view);
		// There are three rows: the complete jar, the incomplete one and the empty
		// no-manifest.jar. notes.txt and SHOUTING.JAR are left out.
		assertEquals(3, viewer.getTable().getItemCount());
		TableItem hot = Arrays.stream(viewer.getTable().getItems()).filter(i -> i.getText(0).startsWith("Hot"))
				.findFirst().orElseThrow();
		assertEquals("1.0.0", hot.getText(1));
		// Column 3 shows the channel names as written in the manifest, and column 4 the symbolic
		// name.
		assertEquals("Outside Temperature,AC Power", hot.getText(3));
		assertEquals("de.example.asap.hot", hot.getText(4));

		// An export path that does not exist empties the table on refresh instead of failing.
		preferences().put(PreferenceConstants.P_EXPORT_PATH, new File(exportDirectory, "missing").getPath());
		toolbarAction(view, 0).run();
		assertEquals(0, viewer.getTable().getItemCount());
	}

	@Test
	void deployUploadsTheJarUpdatesTheServiceAndAttachesItsChannels() throws Exception {
		ArchiveView view = show();
		select(view, "Hot Module Finder");
		// answer is registered before the action runs, because the wizard may block in its own
		// event loop until Finish is pressed.
		AtomicReference<String> wizard = answer("Deploy Agent Service", "Finish");
		toolbarAction(view, 1).run();
		assertNotNull(wizard.get());
		// The upload completes asynchronously, so the test waits until the service's bundle URL is
		// set.
		spinUntil(() -> !bundleUrl().isEmpty());
		File jar = ((AgentServiceBundleObject) viewer(view).getStructuredSelection().getFirstElement()).getFile();
		assertTrue(bundleUrl().endsWith("/storage/" + jar.getName()));
		assertTrue(BlueskyAPI.INSTANCE.isDeployed(jar));
		// The raw GraphQL reply must list channels 1 and 3, the ids from the jar's Channel-Ids.
		assertTrue(channelsOfService().contains("{\"channels\":[{\"id\":\"1\"},{\"id\":\"3\"}]}"));

		// already in storage: asks before it uploads again
		BlueskyAPI.INSTANCE.updateAgentService(service, service.id, token);
		// Each answer polls by title, so registering both before the action handles the dialogs in
		// whatever order they appear.
		AtomicReference<String> question = answer("Bundle already deployed", "Yes");
		answer("Deploy Agent Service", "Finish");
		toolbarAction(view, 1).run();
		spinUntil(() -> question.get() != null && !bundleUrl().isEmpty());
	}

	@Test
	void deployCommandOnAnIncompleteBundleShowsTheMissingKeys() throws Exception {
		ArchiveView view = show();
		select(view, "Incomplete");
		// Runs deploy through its command id rather than through the toolbar action.
		AtomicReference<String> error = answer("Incomplete Bundle", "OK");
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("de.belvonix.asap.workbench.commands.deploy", null);
		spinUntil(() -> error.get() != null);
		// The incomplete jar has the three bundle keys, so its list starts at Channel-Ids and then
		// names every service key in order.
		assertTrue(error.get().contains("\n\nChannel-Ids\nChannel-Names\nDeveloper\nDescription\nAgent-Service-Id\nToken\n\n"),
				error.get());

		// a jar without a manifest has no service name and lacks every key
		select(view, null);
		AtomicReference<String> all = answer("Incomplete Bundle", "OK");
		toolbarAction(view, 1).run();
		spinUntil(() -> all.get() != null);
		// Without a manifest, the list starts with Bundle-Name.
		assertTrue(all.get().contains("\n\nBundle-Name\nBundle-SymbolicName\nBundle-Version\nChannel-Ids\n"), all.get());
	}

	@Test
	void deployOfAJarThatIsGoneShowsTheError() throws Exception {
		ArchiveView view = show();
		select(view, "Hot Module Finder");
		File jar = ((AgentServiceBundleObject) viewer(view).getStructuredSelection().getFirstElement()).getFile();
		// The jar is deleted after the refresh, so its row stays but the file is gone, and the
		// upload fails with an error that names the jar.
		assertTrue(jar.delete());
		answer("Deploy Agent Service", "Finish");
		AtomicReference<String> error = answer("Deployment failed", "OK");
		toolbarAction(view, 1).run();
		spinUntil(() -> error.get() != null);
		assertTrue(error.get().contains(jar.getName()), error.get());
	}

	/**
	 * The checked exception is wrapped, so the method can run inside spinUntil's BooleanSupplier.
	 */
	private String bundleUrl() {
		try {
			return BlueskyAPI.INSTANCE.getAgentService(service.id, token).getAgentService().bundleURL;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String channelsOfService() throws Exception {
		// Queries the service's channels directly over HTTP, sending the token as the
		// Authorization header. The endpoint comes from the bluesky.api.url system property.
		String query = "{\"query\":\"{agentService(id: " + service.id + ") {channels {id}}}\"}";
		HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("bluesky.api.url")))
				.header("Authorization", token).POST(HttpRequest.BodyPublishers.ofString(query)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
