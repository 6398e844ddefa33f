/*
 * Holds one JSON object shared by all callers, loaded by reloadConfig and read by the getters
 * through dotted paths. Until a load succeeds, config is empty, so getString gives null,
 * getBoolean false and getStringList an empty list.
 */
package com.valrolor.blacklist.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The plugin's JSON configuration. Keys are dotted paths into nested objects, so "database.port"
 * reads the port field of the database object.
 */
public class Configuration {

    static JSONObject config = new JSONObject();

    /**
     * Writes the jar's resource to path when no file is there, then loads that file.
     */
    public static void reloadConfig(String path, String resourceName) {
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(resourceName)) {
                    Files.copy(in, file.toPath());
                }
            }
            try (Reader reader = new FileReader(file)) {
                // A failed parse leaves the earlier config in use.
                config = (JSONObject) new JSONParser().parse(reader);
            }
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }
    }

    static Object get(String path) {
        Object value = config;
        // For "database.port", database is read from config and then port from that object; a
        // missing key or a non-object midway gives null for the rest of the path.
        for (String key : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
        }
        return value;
    }

    public static String getString(String path) {
        Object value = get(path);
        // Non-string values give their JSON text, so a port of 3306 gives "3306".
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(String path) {
        // Only "true", in any letter case, gives true; a missing key gives false.
        return Boolean.parseBoolean(getString(path));
    }

    public static List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        // Anything other than a JSON array gives an empty list.
        if (value instanceof List) {
            ((List<?>) value).forEach(o -> list.add(o.toString()));
        }
        return list;
    }
}
