package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a login or registration request succeeded.
 */
public class UserRequestSuccessEvent {
}
