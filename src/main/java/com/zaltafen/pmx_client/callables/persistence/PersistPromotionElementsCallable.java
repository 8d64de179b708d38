/*
 * Saves promotion elements through the promotion-elements DAO. Before each element goes to the
 * base createOrUpdateData, its source and destination covers are linked to it and written through
 * DatabaseHelper. Any failure while handling the covers is logged and swallowed, so the element
 * itself is still persisted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

public class PersistPromotionElementsCallable extends BasePersistDataCallable<PromotionElement>
{
    //==================================================================================================
    // Class Data
    //==================================================================================================
    private static final String LOG_TAG = "PersistPromotionElementsCallable";

    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistPromotionElementsCallable(List<PromotionElement> dataObjects)
    {
        super(dataObjects);
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<PromotionElement, Integer> getDataObjectDao()
    {
        // Asks the DatabaseAdapter singleton for the DAO on every call rather than keeping it in a
        // field.
        return DatabaseAdapter.getInstance().getPromotionElementsDao();
    }

    //==================================================================================================
    // Private Methods
    //==================================================================================================
    @Override
    protected void createOrUpdateData(PromotionElement promotionElement)
    {
        // This runs first and never throws, because every exception is caught inside it. A cover
        // problem therefore cannot stop the element from reaching the base persistence below.
        tryUpdateCoversWithPromotion(promotionElement);

        // The element is handed to the base class after its covers have been linked and saved.
        super.createOrUpdateData(promotionElement);
    }

    private void tryUpdateCoversWithPromotion(PromotionElement promotionElement)
    {
        try
        {
            // The catch below takes any Exception, not only the two declared ones, so runtime
            // errors from the database layer are swallowed here too.
            updateCoversWithPromotionIfNeeded(promotionElement);
        }
        catch (Exception e)
        {
            // Logs with the stack trace and then returns normally, so the caller carries on
            // persisting the element.
            Log.e(LOG_TAG, ":: tryUpdateCoversWithPromotion ::", e);
        }
    }

    private void updateCoversWithPromotionIfNeeded(PromotionElement promotionElement) throws CoverNotFoundException, LinkNotInJsonException
    {
        // The two covers are handled one after the other in the same method. If the source cover
        // throws, the destination cover is not attempted.
        if (promotionElement.hasSourceCover())
        {
            updateCoverWithPromotion(promotionElement, promotionElement.getSourceCover());
        }

        if (promotionElement.hasDestinationCover())
        {
            updateCoverWithPromotion(promotionElement, promotionElement.getDestinationCover());
        }
    }

    private void updateCoverWithPromotion(PromotionElement promotionElement, Cover cover) throws CoverNotFoundException, LinkNotInJsonException
    {
        // The URLs must be set up from the cover's HAL links before saving. If this throws
        // LinkNotInJsonException, the element is never set on the cover and nothing is written for
        // it.
        cover.initUrlsFromJsonHalLinks();
        cover.setPromotionElement(promotionElement);
        // The cover is saved with its reference to the promotion element already set.
        DatabaseHelper.createOrUpdateCover(cover);
    }
}
