package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when back was pressed in the reader.
 */
public class PressedBackEvent {
}
