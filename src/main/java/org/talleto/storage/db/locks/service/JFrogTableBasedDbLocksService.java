/*
 * Provides cluster-wide locks by holding one table row per category and key: acquiring inserts the
 * row, and an integrity-constraint failure on that insert means someone else holds it. Each call
 * opens and closes its own JDBC connection through DriverManager, so calls share no connection
 * state and the class keeps only the URL. unlock removes only the caller's own row, while
 * forceUnlock removes the row whatever its owner.
 */
package org.talleto.storage.db.locks.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import org.talleto.storage.db.dao.locks.LockInfo;

/** Cluster-wide locks, each held as one row of table distributed_locks (see db/locks.sql). */
@RequiredArgsConstructor
public class JFrogTableBasedDbLocksService {
    /**
     * Pause between insert attempts; with a 1-second timeout a held lock is tried about ten times
     * before giving up.
     */
    private static final long RETRY_INTERVAL_MILLIS = 100;
    private final String jdbcUrl;

    /** Inserts the lock row, trying again while another row holds the key, until the timeout has passed. */
    @SneakyThrows({SQLException.class, InterruptedException.class})
    public void acquireLock(String category, String key, String owner, long timeout, TimeUnit unit) throws TimeoutException {
        // The deadline is compared by subtraction below, so the check stays correct even if
        // nanoTime wraps past Long.MAX_VALUE.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            try {
                update("INSERT INTO distributed_locks (category, lock_key, owner) VALUES (?, ?, ?)", category, key, owner);
                return;
            } catch (SQLException e) {
                // SQLState class 23 is an integrity constraint violation, read here as the row
                // already existing; any other failure, or one with no state, propagates at once
                // without retrying.
                if (e.getSQLState() == null || !e.getSQLState().startsWith("23")) {
                    throw e;
                }
            }
            // Checked only after a failed attempt, so at least one insert is tried even with a
            // zero timeout.
            if (System.nanoTime() - deadline >= 0) {
                throw new TimeoutException("Timed out waiting for lock " + category + ":" + key);
            }
            // Interruption during the wait escapes as an unchecked InterruptedException.
            Thread.sleep(RETRY_INTERVAL_MILLIS);
        }
    }

    @SneakyThrows(SQLException.class)
    public void unlock(String category, String key, String owner) {
        // Deletes nothing and raises no error when another owner holds the key, so one owner
        // cannot release another's lock.
        update("DELETE FROM distributed_locks WHERE category = ? AND lock_key = ? AND owner = ?", category, key, owner);
    }

    @SneakyThrows(SQLException.class)
    public void forceUnlock(String category, String key) {
        update("DELETE FROM distributed_locks WHERE category = ? AND lock_key = ?", category, key);
    }

    @SneakyThrows(SQLException.class)
    public Optional<LockInfo> getLockInfoFromDbByCategoryAndLockKey(String category, String key) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = prepare(connection, "SELECT owner FROM distributed_locks WHERE category = ? AND lock_key = ?", category, key);
             ResultSet resultSet = statement.executeQuery()) {
            // Reads only the first row; an empty Optional means the lock is free.
            return resultSet.next() ? Optional.of(new LockInfo(resultSet.getString(1))) : Optional.empty();
        }
    }

    private void update(String sql, String... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, String... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, hence i + 1.
            statement.setString(i + 1, values[i]);
        }
        return statement;
    }
}
