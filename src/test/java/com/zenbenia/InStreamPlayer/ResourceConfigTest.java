/*
 * Checks when the app replaces its stored resource configuration with the server's, and tests the
 * JSON and XML helpers that read it. serveCopy serves an editable temporary copy of the stub
 * server, and changeServerConfig edits that copy by plain text replacement, so later starts or
 * loadResourceConfig calls see the new file. serveCopy must run first, or serverConfig is still
 * null.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Element;

public class ResourceConfigTest extends PlayerTestBase {
	/**
	 * The same file name is used on the server and for the local copy that DataHelper reads.
	 */
	private static final String CONFIG = "resourceconfig-android-v1.2.json";
	private Path serverConfig;

	private void serveCopy() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		for (File f : SERVER_FILES.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		serverConfig = new File(dir, CONFIG).toPath();
		serve(dir);
	}

	private void changeServerConfig(String from, String to) throws Exception {
		// Replaces every literal occurrence; if 'from' is absent, the file is left unchanged and
		// no error is raised.
		Files.writeString(serverConfig, Files.readString(serverConfig).replace(from, to));
	}

	@Test
	public void newerServerConfigIsStoredUsedAndShowsChangedScreensAgain() throws Exception {
		serveCopy();
		startActivity();
		passFirstRun(false);
		// After a version is raised and the email changed, the next start stores the new config,
		// uses its email and shows the EULA again.
		changeServerConfig("\"version\": \"1\"", "\"version\": \"2\"");
		changeServerConfig("feedback@example.com", "new@example.com");
		startActivity();
		assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof EulaFragment);
		assertEquals("new@example.com", activity.resourceConfig.feedbackEmail);
		passFirstRun(false);

		// With the server file gone, the stored copy stays in use and no first-run screen returns.
		Files.delete(serverConfig);
		startActivity();
		assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
		assertEquals("new@example.com", activity.resourceConfig.feedbackEmail);
	}

	@Test
	public void onlyAVersionBothSidesHaveAndThatDiffersSwitches() throws Exception {
		serveCopy();
		startActivity();
		// Without the "1.0" version line the fetched config is not stored.
		changeServerConfig("\"version\": \"1.0\",", "");
		new ResourceConfig(activity).loadResourceConfig();
		assertNull(DataHelper.readFromFile(activity, CONFIG));

		// Raises only the quickstart block's version from 1 to 5; the group keeps the key text,
		// and $1 writes it back.
		Files.writeString(serverConfig, Files.readString(serverConfig).replaceFirst("(\"quickstart\": \\{\\s*\"version\": )\"1\"", "$1\"5\""));
		ResourceConfig config = new ResourceConfig(activity);
		config.loadResourceConfig();
		assertNotNull(DataHelper.readFromFile(activity, CONFIG));
		assertEquals("5", config.quickStartVersion);
	}

	@Test
	public void aFeedWithoutChannelAndAConfigWithoutConfigUrlOrScreensStillLoad() throws Exception {
		serveCopy();
		// A feed whose rss element has no channel must not stop first run from passing.
		Files.writeString(serverConfig.resolveSibling("marcom.xml"), "<rss></rss>");
		startActivity();
		passFirstRun(false);
		// The stored copy loses its configurl line and gets an empty screens array; (?s) lets the
		// lazy match run across lines up to the first ].
		DataHelper.writeToFile(activity, CONFIG, Files.readString(serverConfig).replaceFirst("\"configurl\"[^\n]*\n", "")
				.replaceFirst("(?s)\"screens\": \\[.*?\\]", "\"screens\": []"));
		ResourceConfig config = new ResourceConfig(activity);
		config.loadResourceConfig();
		assertEquals("feedback@example.com", config.feedbackEmail);
		assertNull(config.marcomRSSFeedURL);
	}

	@Test
	public void colonKeyPathsReadNestedValues() throws Exception {
		// The JSON helpers need no context, so null is passed.
		ResourceConfig config = new ResourceConfig(null);
		JSONObject json = new JSONObject("{\"a\": {\"b\": {\"c\": \"deep\"}, \"list\": [1, 2]}, \"top\": \"t\"}");
		assertEquals("t", config.jsonGetString(json, "top"));
		// Colon-separated keys step into nested objects; a missing level gives null, and asking
		// for an array where an object stands also gives null.
		assertEquals("deep", config.jsonGetString(json, "a:b:c"));
		assertEquals(2, config.jsonGetArray(json, "a:list").length());
		assertNull(config.jsonGetString(json, "a:missing:c"));
		assertNull(config.jsonGetString(json, "a:b:missing"));
		assertNull(config.jsonGetArray(json, "a:b"));
	}

	@Test
	public void xmlParserGivesNullForMissingTagAttributeOrBadXml() {
		XMLParser parser = new XMLParser();
		Element item = (Element) parser.getDomElement("<item><title>T</title><m url=\"u\"/></item>").getDocumentElement();
		assertEquals("T", XMLParser.getValue(item, "title"));
		assertNull(XMLParser.getValue(item, "pubDate"));
		Element m = (Element) item.getElementsByTagName("m").item(0);
		assertEquals("u", XMLParser.getAttribute(m, "url"));
		assertNull(XMLParser.getAttribute(m, "width"));
		// Unclosed tags are not well-formed XML, so the parser returns null instead of throwing.
		assertNull(parser.getDomElement("<rss><channel>"));
	}
}
