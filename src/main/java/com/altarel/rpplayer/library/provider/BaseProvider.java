package com.altarel.rpplayer.library.provider;

/**
 * Common contract for table providers. deleteByID takes the integer _ID primary key as a string.
 */
public abstract class BaseProvider {

    /**
     * Execute DB migration.
     */
    public abstract void migration();
    
    /**
     * Delete record by _ID.
     *
     * @param id - the ID should be deleted
     *
     * @return - number of deleted rows
     */
    public abstract int deleteByID(String id);

}
