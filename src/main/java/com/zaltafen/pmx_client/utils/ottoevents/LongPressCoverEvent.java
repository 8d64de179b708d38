package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a cover was long pressed.
 */
public class LongPressCoverEvent {
}
