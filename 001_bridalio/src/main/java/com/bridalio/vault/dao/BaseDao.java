package com.bridalio.vault.dao;

/**
 * The write operations every DAO offers (implemented by AbstractDao).
 */
public interface BaseDao {

    void save(Object entity);

    /**
     * Updates the entity and flushes, so that a violated constraint is reported to the caller.
     */
    void update(Object entity);

    void delete(Object entity);

    /**
     * Locks the row of the entity for writing until the end of the transaction.
     */
    void lock(Object entity);

    void flush();

    void clear();
}
