package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a tap on a reader page hit no hotzone.
 */
public class HotzonesMissedEvent {
}
