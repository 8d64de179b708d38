package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a voucher code was redeemed.
 */
public class VoucherCodeSuccessEvent {
}
