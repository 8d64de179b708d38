package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to update the articles sections.
 */
public class UpdateSectionsEvent {
}
