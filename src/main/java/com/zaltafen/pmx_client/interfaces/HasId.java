package com.zaltafen.pmx_client.interfaces;

/**
 * A stored object with an id, used to match server objects against the database rows.
 */
public interface HasId<IdType> {

    /**
     * The same id on a server object and its row makes them match.
     */
    IdType getId();
}
