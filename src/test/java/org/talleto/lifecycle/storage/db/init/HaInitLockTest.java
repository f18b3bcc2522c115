/*
 * Exercises the HA init lock against an in-memory H2 database seeded from db/locks.sql, giving
 * each simulated node its own home folder and node id under a temp directory. Ownership is read
 * straight from the table through owner, so assertions check the stored rows rather than
 * HaInitLock's own view. The tests cover toggle-driven acquire and release, waiting while another
 * node holds the lock, start-up cleanup of stale locks, and the service's timeout.
 */
package org.talleto.lifecycle.storage.db.init;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.dao.locks.LockInfo;
import org.talleto.storage.db.locks.service.JFrogTableBasedDbLocksService;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.concurrent.NonStandardLockCategory.CLUSTER_SINGLETON;

@Timeout(20) // HaInitLock waits up to an hour for the lock
class HaInitLockTest {
    private static final String CATEGORY = CLUSTER_SINGLETON.getName();
    private static final String INIT_KEY = HaInitLock.ARTIFACTORY_INIT_LOCK_KEY;
    private static final String ASYNC_KEY = "artifactory_async_converter";

    @TempDir
    Path dir;
    /**
     * JUnit creates a fresh instance per test, so the random UUID gives each test its own
     * database; DB_CLOSE_DELAY=-1 keeps it alive between the service's short-lived connections.
     */
    private final JFrogTableBasedDbLocksService locks = new JFrogTableBasedDbLocksService("jdbc:h2:mem:" + UUID.randomUUID()
            + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/locks.sql'");

    private HaInitLock node(String nodeId) throws Exception {
        Path etc = Files.createDirectories(dir.resolve(nodeId).resolve("etc"));
        // Writing node.id makes the home HA-configured and sets the owner name its lock rows
        // carry.
        Files.writeString(etc.resolve("ha-node.properties"), "node.id=" + nodeId);
        return new HaInitLock(locks, new ArtifactoryHome(etc.getParent().toFile()));
    }

    private String owner(String key) {
        return locks.getLockInfoFromDbByCategoryAndLockKey(CATEGORY, key).map(LockInfo::getOwner).orElse(null);
    }

    @Test
    void runsInitInsideTheLockAsTheToggleAsks() throws Exception {
        HaInitLock node = node("node-a");
        AtomicInteger runs = new AtomicInteger();
        // A false toggle leaves the lock free, true takes it, and a toggle answering true then
        // false ends with it released; init runs all three times.
        node.runInsideInitLockIfNeeded(runs::incrementAndGet, () -> false);
        assertNull(owner(INIT_KEY));
        node.runInsideInitLockIfNeeded(runs::incrementAndGet, () -> true);
        assertEquals("node-a", owner(INIT_KEY));
        node.runInsideInitLockIfNeeded(runs::incrementAndGet, List.of(true, false).iterator()::next);
        assertNull(owner(INIT_KEY));
        assertEquals(3, runs.get());
    }

    @Test
    void waitsWhileAnotherNodeHoldsTheLock() throws Exception {
        HaInitLock nodeA = node("node-a");
        HaInitLock nodeB = node("node-b");
        nodeA.runInsideInitLockIfNeeded(() -> { }, () -> true);
        CountDownLatch ran = new CountDownLatch(1);
        Thread thread = new Thread(() -> nodeB.runInsideInitLockIfNeeded(ran::countDown, () -> true));
        thread.setDaemon(true);
        thread.start();
        // Node B's thread stays blocked while node A holds the row, so the latch must not count
        // down within 500 ms.
        assertFalse(ran.await(500, MILLISECONDS));
        // A release from a node that is not the owner must leave node A's row in place.
        nodeB.releaseMyInitLock();
        assertEquals("node-a", owner(INIT_KEY));
        nodeA.releaseMyInitLock();
        assertTrue(ran.await(5, SECONDS));
        assertEquals("node-b", owner(INIT_KEY));
    }

    @Test
    void clearsStaleLocksAtStart() throws Exception {
        HaInitLock node = node("node-a");
        holdBothLocks("node-a");
        // Rows left under this node's own id are cleared at start.
        node.runInsideInitLockIfNeeded(() -> { }, () -> false);
        assertNull(owner(INIT_KEY));
        assertNull(owner(ASYNC_KEY));
        holdBothLocks("node-b");
        // Rows owned by another node survive start while no marker file exists.
        node.runInsideInitLockIfNeeded(() -> { }, () -> false);
        assertEquals("node-b", owner(INIT_KEY));
        assertEquals("node-b", owner(ASYNC_KEY));
        // With the release marker present, both rows are cleared whatever their owner, and the
        // marker itself is deleted.
        Path marker = Files.createFile(dir.resolve("node-a/etc/.release-init-lock"));
        node.runInsideInitLockIfNeeded(() -> { }, () -> false);
        assertNull(owner(INIT_KEY));
        assertNull(owner(ASYNC_KEY));
        assertFalse(Files.exists(marker));
    }

    private void holdBothLocks(String owner) throws Exception {
        locks.acquireLock(CATEGORY, INIT_KEY, owner, 1, SECONDS);
        locks.acquireLock(CATEGORY, ASYNC_KEY, owner, 1, SECONDS);
    }

    @Test
    void acquireTimesOutOnAHeldLock() throws Exception {
        locks.acquireLock(CATEGORY, INIT_KEY, "node-a", 1, SECONDS);
        // Node B retries every 100 ms for about a second, then gets TimeoutException, while node A
        // keeps the row.
        assertThrows(TimeoutException.class,
                () -> locks.acquireLock(CATEGORY, INIT_KEY, "node-b", 1, SECONDS));
        assertEquals("node-a", owner(INIT_KEY));
    }
}
