CREATE TABLE IF NOT EXISTS distributed_locks (
    category VARCHAR(64) NOT NULL,
    lock_key VARCHAR(255) NOT NULL,
    owner VARCHAR(255),
    PRIMARY KEY (category, lock_key)
);
