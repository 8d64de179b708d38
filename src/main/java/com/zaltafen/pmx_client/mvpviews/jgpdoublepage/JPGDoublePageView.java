package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageView;

/**
 * View of two JPG pages shown side by side as one spread.
 */
public interface JPGDoublePageView extends JPGBasePageView {
}
