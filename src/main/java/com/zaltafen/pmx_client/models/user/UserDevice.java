package com.zaltafen.pmx_client.models.user;

/**
 * One entry of the "devices" list in a user's "_embedded" block. The app reads none of the
 * device's fields, so none are mapped.
 */
public class UserDevice {
}
