package org.talleto.storage.db.dao.locks;

import lombok.Value;

/** One lock as read back from the DB locks table. */
@Value
public class LockInfo {
    /**
     * Value of the owner column; for init locks this is the node id.
     */
    String owner;
}
