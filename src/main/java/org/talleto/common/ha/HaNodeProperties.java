/*
 * Loads a node's properties file once, in the constructor, and serves its node.id value, or null
 * when that key is absent.
 */
package org.talleto.common.ha;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import lombok.SneakyThrows;

/** This node's HA settings, loaded from a properties file. */
public class HaNodeProperties {
    private final Properties properties = new Properties();

    /**
     * A missing or unreadable file escapes as an unchecked IOException.
     */
    @SneakyThrows
    public HaNodeProperties(File propertiesFile) {
        try (InputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
    }

    public String getServerId() {
        return properties.getProperty("node.id");
    }
}
