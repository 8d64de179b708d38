package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the covers grid to refresh its adapter.
 */
public class RefreshCoversAdapterEvent {
}
