package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the reader to jump to the payment page.
 */
public class JumpToPaymentPageEvent {
}
