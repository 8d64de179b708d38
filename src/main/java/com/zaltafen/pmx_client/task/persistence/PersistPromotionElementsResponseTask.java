/*
 * Parses a promotions JSON response into a PromotionsContainer and stores it in two separate
 * steps. The promotion elements are written through PersistPromotionElementsCallable, and the
 * swipe interval is saved to preferences. The two steps are independent: a failure while writing
 * the elements is logged and swallowed, and the swipe interval is still stored afterwards.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistPromotionElementsCallable;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.io.Reader;
import java.util.List;

public class PersistPromotionElementsResponseTask extends BasePersistJsonResponseTask<PromotionsContainer> {

    private static final String LOG_TAG = PersistPromotionElementsResponseTask.class.getSimpleName();

    public PersistPromotionElementsResponseTask(
            BaseTask.TaskListener<PromotionsContainer> taskListener) {
        super(taskListener);
    }

    @Override
    protected PromotionsContainer parseJson(Reader reader) throws Exception {
        // GsonHelper reads the whole promotions payload from the stream, and persistJson later
        // receives the parsed container.
        return GsonHelper.parsePromotionsContainerFromReader(reader);
    }

    @Override
    protected void persistJson(PromotionsContainer response) {
        // Any exception from storing the elements is caught inside the helper, so execution always
        // continues to the interval step below.
        tryPersistPromotionElements(response.getPromotionElements());

        // The response gives the interval in seconds and preferences store milliseconds, so a
        // value of 5 is saved as 5000.
        int promotionSwipeIntervalMs = response.mSwipeInterval * 1000;
        PreferencesHelper.setPromotionsSwipeInterval(promotionSwipeIntervalMs);
    }

    private void tryPersistPromotionElements(List<PromotionElement> promotionElements) {
        try {
            PersistPromotionElementsCallable promotionElementsCallable =
                    new PersistPromotionElementsCallable(promotionElements);
            // The callable is run synchronously on the calling thread rather than submitted to an
            // executor.
            promotionElementsCallable.call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPersistPromotionElements ::", e);
        }
    }
}
