package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to share on Facebook.
 */
public class FacebookShareEvent {
}
