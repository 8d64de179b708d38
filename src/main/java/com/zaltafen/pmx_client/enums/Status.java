package com.zaltafen.pmx_client.enums;

/**
 * State of a running job such as an updater or a download.
 */
public enum Status {
    /**
     * FINISHED, FAILED and CANCELED each describe how a job ended.
     */
    RUNNING,
    FINISHED,
    FAILED,
    CANCELED
}
