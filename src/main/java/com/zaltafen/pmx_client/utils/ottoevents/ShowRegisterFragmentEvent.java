package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to show the register screen.
 */
public class ShowRegisterFragmentEvent {
}
