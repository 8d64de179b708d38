package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageView;

/**
 * View of one JPG page.
 */
public interface JPGSinglePageView extends JPGBasePageView {
}
