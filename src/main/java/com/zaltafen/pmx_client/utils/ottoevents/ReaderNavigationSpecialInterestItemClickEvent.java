package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.SpecialInterest;

/**
 * Bus event carrying the special interest clicked in reader navigation.
 */
public class ReaderNavigationSpecialInterestItemClickEvent {

    /**
     * Public and not final; every subscriber gets this same instance, so changes reach later ones.
     */
    public SpecialInterest mSpecialInterest;

    public ReaderNavigationSpecialInterestItemClickEvent(SpecialInterest specialInterest) {
        mSpecialInterest = specialInterest;
    }
}
