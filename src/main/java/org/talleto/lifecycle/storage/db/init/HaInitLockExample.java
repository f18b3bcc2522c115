package org.talleto.lifecycle.storage.db.init;

import java.io.File;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.locks.service.JFrogTableBasedDbLocksService;

/** Runs one node's start-up init inside the HA init lock. Arguments: home folder, JDBC URL, whether init is needed. */
public class HaInitLockExample {
    public static void main(String[] args) {
        File home = new File(args[0]);
        HaInitLock haInitLock = new HaInitLock(new JFrogTableBasedDbLocksService(args[1]), new ArtifactoryHome(home));
        // Only the text "true", in any case, parses as true; any other third argument reads as
        // false.
        haInitLock.runInsideInitLockIfNeeded(() -> System.out.println("Init step ran for home " + home),
                () -> Boolean.parseBoolean(args[2]));
        // Frees the init lock only if this node owns it.
        haInitLock.releaseMyInitLock();
    }
}
