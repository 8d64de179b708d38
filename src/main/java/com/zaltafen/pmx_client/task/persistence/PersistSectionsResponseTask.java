/*
 * Parses a sections JSON response and keeps only the list of sections from the parsed container.
 * It then writes that list through PersistSectionsCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistSectionsCallable;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistSectionsResponseTask extends BasePersistJsonResponseTask<List<Section>> {

    private static final String LOG_TAG = PersistSectionsResponseTask.class.getSimpleName();

    public PersistSectionsResponseTask(BaseTask.TaskListener<List<Section>> taskListener) {
        super(taskListener);
    }

    @Override
    protected List<Section> parseJson(Reader reader) throws Exception {
        // Only the list is passed on, so any other fields of the parsed sections container are
        // dropped here.
        return GsonHelper.parseSectionsContainerFromJson(reader).getSections();
    }

    @Override
    protected void persistJson(List<Section> sections) {
        // An exception from the callable is logged and does not leave persistJson, so a failed
        // write is not reported as an exception by this method.
        try {
            PersistSectionsCallable persistSectionsCallable = new PersistSectionsCallable(sections);
            persistSectionsCallable.call();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: persistResponse :: ", e);
        }
    }
}
