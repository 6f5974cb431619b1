/*
 * Holds relative paths and names of map resources, each with a built-in default, and can override
 * them from a property-list stream read with the dd-plist parser. readPlistStream starts from
 * defaults, replaces each field whose key holds a string, and falls back to a fresh defaults
 * instance on any exception. getMapConfig and getMapconfig return two fields that are both read
 * from the "mapconfig" key, so after a successful read they hold the same value, and both default
 * to "map-config.json".
 */
package com.prisaza.dm.android.mapsdk;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class MapResourcesConfig {
    private String mapconfig = "map-config.json";
    private String atlas = "mapdata/textures/textures.bin";
    private String mapStyle = "hdm_osm.mapcss";
    private String mapRule = "";
    private String font = "DejaVuSans.ttf";
    private String icons = "mapdata/textures/icons.bin";
    private String tiles = "mapdata/tiles";
    private String settingsPath = "map-config.json";
    private String database = "mapdata/query_db.sqlite3";
    /**
     * Plist key names differ from some field names: mapStyle is read from "mapcss" and tiles from
     * "tilesfolder".
     */
    private static final String MAP_CONFIG = "mapconfig";
    private static final String ATLAS = "atlas";
    private static final String FONT = "font";
    private static final String MAPSTYLE = "mapcss";
    private static final String MAPRULE = "mapRule";
    private static final String ICONS = "icons";
    private static final String TILES = "tilesfolder";
    /**
     * Public so callers can name the plist file; readPlistStream itself takes an already-open
     * stream.
     */
    public static final String MAP_RESOURCES_CONFIG = "map_resources.plist";
    private static final String DATABASE = "database";

    /**
     * Any value that is not an NSString leaves its default in place. If an exception occurs, including a
     * root that is not an NSDictionary, all overrides read so far are dropped and only defaults are
     * returned. The stream is always closed, and errors on close are ignored.
     */
    public static MapResourcesConfig readPlistStream(InputStream is) throws IOException {
        // Starting from a defaults instance lets missing keys keep their defaults without extra
        // checks.
        MapResourcesConfig config = new MapResourcesConfig();
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(is);
            // A missing key yields null, and instanceof is false for null, so the default stays.
            NSObject value = rootDict.get(FONT);
            if (value instanceof NSString) {
                config.font = ((NSString) value).getContent();
            }
            value = rootDict.get(MAPSTYLE);
            if (value instanceof NSString) {
                config.mapStyle = ((NSString) value).getContent();
            }
            value = rootDict.get(MAPRULE);
            if (value instanceof NSString) {
                config.mapRule = ((NSString) value).getContent();
            }
            value = rootDict.get(TILES);
            if (value instanceof NSString) {
                config.tiles = ((NSString) value).getContent();
            }
            value = rootDict.get(MAP_CONFIG);
            if (value instanceof NSString) {
                config.mapconfig = ((NSString) value).getContent();
            }
            value = rootDict.get(ATLAS);
            if (value instanceof NSString) {
                config.atlas = ((NSString) value).getContent();
            }
            value = rootDict.get(ICONS);
            if (value instanceof NSString) {
                config.icons = ((NSString) value).getContent();
            }

            // The same key is read a second time to fill settingsPath, the field that getMapConfig
            // returns.
            value = rootDict.get(MAP_CONFIG);
            if (value instanceof NSString) {
                config.settingsPath = ((NSString) value).getContent();
            }
            value = rootDict.get(DATABASE);
            if (value instanceof NSString) {
                config.database = ((NSString) value).getContent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            config = new MapResourcesConfig();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }

        }
        return config;
    }


    public String getAtlas() {
        return atlas;
    }

    public String getDatabase() {
        return database;
    }

    public String getFont() {
        return font;
    }

    public String getIcons() {
        return icons;
    }

    /**
     * Returns settingsPath, not the mapconfig field; getMapconfig below returns that one.
     */
    public String getMapConfig() {
        return settingsPath;
    }

    public String getMapconfig() {
        return mapconfig;
    }

    public String getMapRule() {
        return mapRule;
    }

    public String getMapStyle() {
        return mapStyle;
    }

    public String getTiles() {
        return tiles;
    }
}
