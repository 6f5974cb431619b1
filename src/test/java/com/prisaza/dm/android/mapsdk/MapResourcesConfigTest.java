/*
 * Checks that MapResourcesConfig reads a property list from a stream. A key given as a string
 * replaces its default, a value of another type leaves the default in place, and a root that is
 * not a dictionary leaves every default.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MapResourcesConfigTest {

	/**
	 * Wraps the root element in an XML declaration and a plist element, then parses its UTF-8
	 * bytes, so no file is needed.
	 */
	private static MapResourcesConfig read(String root) throws Exception {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">" + root + "</plist>";
		return MapResourcesConfig.readPlistStream(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void stringValuesOverrideTheirDefaultsOnly() throws Exception {
		// tilesfolder is given as an integer, not a string, so getTiles below still returns its
		// default.
		MapResourcesConfig c = read("<dict><key>font</key><string>Sans.ttf</string><key>mapconfig</key><string>cfg.json</string>"
				+ "<key>database</key><string>db/q.sqlite3</string><key>tilesfolder</key><integer>3</integer></dict>");
		assertEquals("Sans.ttf", c.getFont());
		assertEquals("cfg.json", c.getMapconfig());
		assertEquals("cfg.json", c.getMapConfig());
		assertEquals("db/q.sqlite3", c.getDatabase());
		assertEquals("mapdata/tiles", c.getTiles());
		assertEquals("hdm_osm.mapcss", c.getMapStyle());
	}

	@Test
	public void rootThatIsNotADictionaryGivesTheDefaults() throws Exception {
		MapResourcesConfig c = read("<array><string>font</string><string>Sans.ttf</string></array>");
		assertEquals("DejaVuSans.ttf", c.getFont());
		assertEquals("map-config.json", c.getMapConfig());
		assertEquals("mapdata/query_db.sqlite3", c.getDatabase());
	}
}
