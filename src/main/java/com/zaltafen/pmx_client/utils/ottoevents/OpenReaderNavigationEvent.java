package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to open the reader navigation.
 */
public class OpenReaderNavigationEvent {
}
