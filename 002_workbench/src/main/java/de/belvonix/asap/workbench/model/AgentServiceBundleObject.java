package de.belvonix.asap.workbench.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This Class encapsulates the details of the manifest of the Agent service bundle it is created from. Manifest
 * attributes are necessary to build a valid Agent service and deployment is only offered for objects that return true
 * with their method {@link #isValid()}.
 * 
 */
public class AgentServiceBundleObject {

	/** Manifest key names */
	public static final String BUNDLE_NAME = "Bundle-Name";
	public static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
	public static final String BUNDLE_VERSION = "Bundle-Version";
	public static final String DEVELOPER = "Developer";
	public static final String DESCRIPTION = "Description";
	public static final String CHANNEL_IDS = "Channel-Ids";
	public static final String CHANNEL_NAMES = "Channel-Names";
	public static final String AGENT_SERVICE_ID = "Agent-Service-Id";
	public static final String TOKEN = "Token";
	/** The manifest attributes of this bundle */
	private Manifest mf;
	/** The file this object reads its manifest attributes from */
	private File file;

	/**
	 * Read failures are only printed, so construction never throws; a jar without a readable
	 * manifest gets an empty one, so its getters return null and it is not valid.
	 */
	public AgentServiceBundleObject(File file) {
		this.file = file;
		// Only the manifest is read, not the jar entries; the streams are closed straight after.
		try (FileInputStream fileStream = new FileInputStream(file);
				JarInputStream jarStream = new JarInputStream(fileStream)) {
			mf = jarStream.getManifest();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mf == null) {
			mf = new Manifest();
		}
	}

	public String getServiceName() {
		return mf.getMainAttributes().getValue(BUNDLE_NAME);
	}

	public File getFile() {
		return file;
	}

	public String getBundleId() {
		return mf.getMainAttributes().getValue(BUNDLE_SYMBOLIC_NAME);
	}

	public String getVersion() {
		return mf.getMainAttributes().getValue(BUNDLE_VERSION);
	}

	public String getDeveloper() {
		return mf.getMainAttributes().getValue(DEVELOPER);
	}

	public String getDescription() {
		return mf.getMainAttributes().getValue(DESCRIPTION);
	}

	/**
	 * Splits on bare commas without trimming, so "a, b" gives ["a", " b"]. Trailing empty parts
	 * are dropped, so "a,b," gives ["a", "b"]. Returns null when the key is absent.
	 */
	public String[] getChannelIds() {
		String idString = mf.getMainAttributes().getValue(CHANNEL_IDS);
		return idString != null ? idString.split(",") : null;
	}

	public String getChannelNamesAsString() {
		return mf.getMainAttributes().getValue(CHANNEL_NAMES);
	}

	public String getLastModified() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The
		// pattern is day.month.year with a 24-hour time in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(file.lastModified());
	}

	public String getAgentServiceId() {
		return mf.getMainAttributes().getValue(AGENT_SERVICE_ID);
	}

	public String getToken() {
		return mf.getMainAttributes().getValue(TOKEN);
	}

	/**
	 * @return if this bundle contains all necessary manifest entries.
	 */
	public boolean isValid() {
		// This checks the same nine keys as getMissingEntriesAsNewlineSeparatedString, so add or
		// remove a key in both places.
		if (getServiceName() == null || getBundleId() == null || getVersion() == null || getDeveloper() == null
				|| getDescription() == null || getChannelIds() == null || getChannelNamesAsString() == null
				|| getAgentServiceId() == null || getToken() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each missing key name is followed by "\n", including the last one. Returns "" when isValid()
	 * is true.
	 */
	public String getMissingEntriesAsNewlineSeparatedString() {
		StringBuilder builder = new StringBuilder();
		if (getServiceName() == null) {
			builder.append(BUNDLE_NAME);
			builder.append("\n");
		}

		if (getBundleId() == null) {
			builder.append(BUNDLE_SYMBOLIC_NAME);
			builder.append("\n");
		}
		if (getVersion() == null) {
			builder.append(BUNDLE_VERSION);
			builder.append("\n");
		}
		if (getChannelIds() == null) {
			builder.append(CHANNEL_IDS);
			builder.append("\n");
		}
		if (getChannelNamesAsString() == null) {
			builder.append(CHANNEL_NAMES);
			builder.append("\n");
		}
		if (getDeveloper() == null) {
			builder.append(DEVELOPER);
			builder.append("\n");
		}

		if (getDescription() == null) {
			builder.append(DESCRIPTION);
			builder.append("\n");
		}

		if (getAgentServiceId() == null) {
			builder.append(AGENT_SERVICE_ID);
			builder.append("\n");
		}

		if (getToken() == null) {
			builder.append(TOKEN);
			builder.append("\n");
		}

		return builder.toString();

	}

}
