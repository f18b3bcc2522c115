/*
 * Coordinates cluster initialization through a database-table lock in the cluster-singleton
 * category, keyed by the node's server id as owner. Before any work, runInsideInitLockIfNeeded
 * clears leftover locks when HA is configured: a release marker file forces both the init and
 * async-converter locks open, otherwise only locks owned by this node are removed. Then, if the
 * supplied toggle says so, the node waits for the init lock and re-checks the toggle, releasing
 * the lock early when the work is no longer needed. In every path that does not throw, the
 * runnable runs.
 */
package org.talleto.lifecycle.storage.db.init;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.dao.locks.LockInfo;
import org.talleto.storage.db.locks.service.JFrogTableBasedDbLocksService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.talleto.concurrent.NonStandardLockCategory.CLUSTER_SINGLETON;

public class HaInitLock {
    private static final Logger log = LoggerFactory.getLogger(HaInitLock.class);

    /**
     * Every init-lock lookup, acquire and unlock in this class uses this key, always under the
     * cluster-singleton category.
     */
    public static final String ARTIFACTORY_INIT_LOCK_KEY = "artifactory-init";
    private final JFrogTableBasedDbLocksService dbLocksService;
    private final ArtifactoryHome artifactoryHome;

    public HaInitLock(JFrogTableBasedDbLocksService dbLocksService, ArtifactoryHome artifactoryHome) {
        this.dbLocksService = dbLocksService;
        this.artifactoryHome = artifactoryHome;
    }

    /**
     * SneakyThrows lets the IOException from Files.delete escape undeclared; the finally block
     * consumes the marker even when a force unlock throws, so one marker triggers one forced
     * release.
     */
    @SneakyThrows
    private void releaseInitLockByMarker(File lockReleaseMarkerFile) {
        String lockReleaseMarkerPath = lockReleaseMarkerFile.getAbsolutePath();
        try {
            log.info("Found high-availability release init lock marker file in: {}", lockReleaseMarkerPath);
            dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY);
            dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), "artifactory_async_converter");
        } finally {
            Files.delete(Paths.get(lockReleaseMarkerPath));
            log.info("Release high-availability release init lock marker file: {} deleted", lockReleaseMarkerPath);
        }
    }

    /**
     * Does nothing when no init lock row exists; otherwise only removes it when this node is the
     * recorded owner.
     */
    public void releaseMyInitLock() {
        getHaInitLockInfo().ifPresent(this::releaseLockIfItIsOurs);
    }

    /**
     * When the toggle is true it is read again after the lock is acquired, so it must report
     * current state on each call rather than a cached answer.
     */
    void runInsideInitLockIfNeeded(Runnable runnable, Supplier<Boolean> shouldAcquireLockToggle) {
        releaseStaleInitLockIfNeeded();

        if (shouldAcquireLockToggle.get()) {
            runInsideLock(runnable, shouldAcquireLockToggle);
        } else {
            runnable.run();
        }
    }

    /**
     * Without HA nothing is released. With a marker, ownership is ignored; without one, a lock
     * left by this node's previous run (same server id) is cleared so the acquire below does not
     * wait on itself.
     */
    private void releaseStaleInitLockIfNeeded() {
        if (artifactoryHome.isHaConfigured()) {
            File lockReleaseMarkerFile = artifactoryHome.getReleaseInitLockMarker();
            if (lockReleaseMarkerFile.exists()) {
                releaseInitLockByMarker(lockReleaseMarkerFile);
            } else {
                releaseMyInitLock();
                releaseAsyncConversionLock();
            }
        }
    }

    private Optional<LockInfo> getHaInitLockInfo() {
        return dbLocksService.getLockInfoFromDbByCategoryAndLockKey(CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY);
    }

    private Optional<LockInfo> getHaAsyncLockInfo() {
        return dbLocksService.getLockInfoFromDbByCategoryAndLockKey(CLUSTER_SINGLETON.getName(), "artifactory_async_converter");
    }

    private void releaseLockIfItIsOurs(LockInfo lockInfo) {
        String nodeId = artifactoryHome.getHaNodeProperties().getServerId();
        String lockOwner = lockInfo.getOwner();

        // Comparing from nodeId means a null owner simply takes the warning branch.
        if (nodeId.equals(lockOwner)) {
            log.info("Found an init lock by current node: {}. Removing the lock.", lockOwner);
            dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY);
        } else {
            // The foreign lock is kept, so the acquire in runInsideLock will block until that
            // owner releases it or the one-hour wait expires.
            log.warn("WARNING: Found an init lock in the DB, but the owner is not the current node. Found: '{}', current: '{}'.\n " +
                            "The lock will not be released to allow '{}' to finish the startup phase, and this node will wait until it's released.\n " +
                            "Please note that parallel initialization of nodes during an upgrade or on a vanilla installation is not supported," +
                            " and you may need to restart this node for it to startup successfully after '{}' finishes booting up.",
                    lockOwner, nodeId, lockOwner, lockOwner);
        }
    }

    private void releaseAsyncConversionLock() {
        getHaAsyncLockInfo().ifPresent(lockInfo -> {
            String nodeId = artifactoryHome.getHaNodeProperties().getServerId();
            String lockOwner = lockInfo.getOwner();

            if (nodeId.equals(lockOwner)) {
                log.info("Found an async conversion lock by current node: {}. Removing the lock.", lockOwner);
                dbLocksService.forceUnlock(CLUSTER_SINGLETON.getName(), "artifactory_async_converter");
            } else {
                // Unlike the init lock, a foreign async lock is only logged at debug level, since
                // this node never waits on it here.
                log.debug("Found an async conversion lock in the DB, but the owner is the not the current node. Found: '{}', current: '{}'.\n " +
                                "The lock will not be released to allow '{}' to finish the async conversion phase.",
                        lockOwner, nodeId, lockOwner);
            }
        });
    }

    private void runInsideLock(Runnable lockedOperation, Supplier<Boolean> shouldAcquireLockToggle) {
        String nodeId = artifactoryHome.getHaNodeProperties().getServerId();

        log.info("Attempting to acquire a high-availability init lock on key {}, with node-id {}", ARTIFACTORY_INIT_LOCK_KEY, nodeId);
        try {
            // Blocks up to one hour; on expiry acquireLock throws TimeoutException, handled below.
            dbLocksService.acquireLock(CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY, nodeId, 1, TimeUnit.HOURS);
            log.info("Acquired high-availability init lock on key {}", ARTIFACTORY_INIT_LOCK_KEY);
            // Re-evaluated because the state may have changed during the wait.
            Boolean needUpgradeAfterAcquiringLock = shouldAcquireLockToggle.get();

            // Another node may have completed the work while we waited for the lock
            if (!needUpgradeAfterAcquiringLock) {
                log.info("Releasing init lock to allow other nodes to continue the init process (upgrade already performed by other node)");
                // Ownership-checked unlock with this node's id, unlike the forced unlocks used for
                // stale locks.
                dbLocksService.unlock(CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY, nodeId);
            }

            // Runs in both branches; when the toggle still said true the lock is still held on
            // return and is left for releaseMyInitLock to clear.
            lockedOperation.run();
        } catch (TimeoutException e) {
            String error = "Unable to acquire high-availability lock on category %s with key %s";
            log.error(error, e);
            // Rethrown unchecked, with the category and key filled into the message that was
            // logged unformatted above.
            throw new IllegalStateException(String.format(error, CLUSTER_SINGLETON.getName(), ARTIFACTORY_INIT_LOCK_KEY));
        }
    }
}
