/*
 * Parses a places container from the response, returns it as the task result, and stores its
 * mPlaces list through PersistPlacesCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistPlacesCallable;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;

public class PersistPlacesResponseTask extends BasePersistJsonResponseTask<PlacesContainer> {
    private static final String LOG_TAG = PersistPlacesResponseTask.class.getSimpleName();

    public PersistPlacesResponseTask(final TaskListener<PlacesContainer> taskListener) {
        super(taskListener);
    }

    @Override
    protected PlacesContainer parseJson(Reader reader) throws Exception {
        return GsonHelper.parsePlacesContainerFromJson(reader);
    }

    @Override
    protected void persistJson(PlacesContainer placesContainer) {
        // Storage failures are logged and swallowed, so the parsed container is still delivered as
        // the result.
        try {
            new PersistPlacesCallable(placesContainer.mPlaces).call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, " :: persistJson :: ", exception);
        }
    }
}
