/*
 * Resolves a node's HA settings file and init-lock marker under its home folder; paths are rebuilt
 * on each call, so HA detection reflects the file system at that moment.
 */
package org.talleto.common.home;

import java.io.File;

import lombok.RequiredArgsConstructor;
import org.talleto.common.ha.HaNodeProperties;

/** A node's home folder; HA is configured when it holds etc/ha-node.properties. */
@RequiredArgsConstructor
public class ArtifactoryHome {
    private final File home;

    public boolean isHaConfigured() {
        return getHaNodePropertiesFile().exists();
    }

    /**
     * Fails with an unchecked FileNotFoundException when the settings file is missing.
     */
    public HaNodeProperties getHaNodeProperties() {
        return new HaNodeProperties(getHaNodePropertiesFile());
    }

    public File getReleaseInitLockMarker() {
        return new File(home, "etc/.release-init-lock");
    }

    private File getHaNodePropertiesFile() {
        return new File(home, "etc/ha-node.properties");
    }
}
