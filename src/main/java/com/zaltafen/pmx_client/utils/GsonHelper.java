/*
 * Converts JSON to the app's model classes and back with Gson. Each method builds its own Gson
 * instance and makes one fromJson or toJson call, so nothing is shared and the calls can run in
 * any order. Most methods use default Gson settings, with three exceptions. The articles channel
 * parser adds a date pattern, the user parsers run a post-parse step, and the place parser unwraps
 * a container to its first entry. Parse errors from Gson reach the caller.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltafen.pmx_client.models.ArticlesChannel;
import com.zaltafen.pmx_client.models.SectionsContainer;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.Reader;
import java.util.ArrayList;

public class GsonHelper {

    public static final String USER = "user";

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "GsonHelper";

    /**
     * Gson reads from the Reader but does not close it, here and in every Reader method below;
     * closing stays with the caller.
     */
    public static Profile parseProfileFromReader(Reader stringReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(stringReader, Profile.class);
    }

    public static User parseUserFromReader(Reader stringReader) throws Exception {
        Gson gson = new Gson();
        User user = gson.fromJson(stringReader, User.class);
        // The User's own initSubscriptionUrlsFromJsonHalLinks runs before returning, so callers
        // get the result with that step applied. Gson returns null for empty input, and in that
        // case this call throws NullPointerException instead of returning null.
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    /**
     * Takes the JSON text itself rather than a Reader and applies the same post-parse step. The
     * compiler chooses between the two overloads by the argument's static type.
     */
    public static User parseUserFromReader(String jsonUser) throws Exception {
        Gson gson = new Gson();
        User user = gson.fromJson(jsonUser, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    public static Edition parseEditionFromReader(Reader stringReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(stringReader, Edition.class);
    }

    /**
     * String counterpart of the Edition reader above, with the same default settings.
     */
    public static Edition parseEditionFromReader(String jsonEdition) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(jsonEdition, Edition.class);
    }

    /**
     * parseCoverFromJson below reads text in this format back into a Cover.
     */
    public static String parseCoverToJson(Cover cover) {
        Gson gson = new Gson();
        return gson.toJson(cover);
    }

    public static Cover parseCoverFromJson(String stringReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(stringReader, Cover.class);
    }

    public static Cover parseCoverFromReader(Reader stringReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(stringReader, Cover.class);
    }

    /**
     * Paired with parseSearchResultFromJson, which reads this output back into a SearchResult.
     */
    public static String parseSearchResultToJson(SearchResult searchResult) {
        Gson gson = new Gson();
        return gson.toJson(searchResult);
    }

    public static SearchResult parseSearchResultFromJson(String stringReader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(stringReader, SearchResult.class);
    }

    public static CoversContainer parseCoversContainerFromReader(Reader reader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(reader, CoversContainer.class);
    }

    public static EditionDownloadResponse parseEditionDownloadResponseFromReader(Reader reader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(reader, EditionDownloadResponse.class);
    }

    /**
     * Serializes the in-app purchase library's response object by reflection over its fields, as
     * Gson does for any class without a registered adapter.
     */
    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse purchaseResponse) {
        Gson gson = new Gson();
        return gson.toJson(purchaseResponse);
    }

    /**
     * Parse list of {@link GoogleReceipt} receipts to JSON format.
     *
     * @param receipts the receipts
     * @return the content transformed in {@link String} format
     */
    public static String parsePurchaseReceiptsToJson(ArrayList<GoogleReceipt> receipts) {
        Gson gson = new Gson();
        // Wraps the list in RestoreReceipt before serializing, so the output has RestoreReceipt's
        // shape rather than being a bare JSON array of receipts.
        return gson.toJson(new RestoreReceipt(receipts));
    }

    public static GoogleReceipt parseGoogleReceiptFromJson(String jsonReceipt) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(jsonReceipt, GoogleReceipt.class);
    }

    /**
     * Reads a server error body given as a String, with default settings.
     */
    public static ServerError parseServerErrorFromJson(String jsonServerError) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(jsonServerError, ServerError.class);
    }

    public static String parseAmazonPurchaseUpdatesResponseToJson(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Gson gson = new Gson();
        return gson.toJson(purchaseUpdatesResponse);
    }

    public static PromotionsContainer parsePromotionsContainerFromReader(Reader reader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(reader, PromotionsContainer.class);
    }

    public static SMSPurchaseResponse parseSMSPurchaseResponeFromReader(Reader reader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(reader, SMSPurchaseResponse.class);
    }

    public static ArticlesChannel parseArticlesChannelFromJson(Reader reader) {
        // This Gson reads java.util.Date fields with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS, so
        // date strings in the channel JSON must follow that layout. Every other method here uses
        // Gson's default date handling.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();
        return gson.fromJson(reader, ArticlesChannel.class);
    }

    public static SectionsContainer parseSectionsContainerFromJson(Reader reader) {
        Gson gson = new Gson();
        return gson.fromJson(reader, SectionsContainer.class);
    }

    public static PlacesContainer parsePlacesContainerFromJson(Reader reader) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(reader, PlacesContainer.class);
    }

    /**
     * Parses a whole PlacesContainer but returns only its first place. When
     * Utils.isCollectionEmpty reports the list as empty, it throws a checked Exception, so a
     * response with no places gives an exception rather than null.
     */
    public static Place parsePlaceFromJson(Reader reader) throws Exception {
        Gson gson = new Gson();
        PlacesContainer placesContainer = gson.fromJson(reader, PlacesContainer.class);
        if (!Utils.isCollectionEmpty(placesContainer.mPlaces)) {
            return placesContainer.mPlaces.get(0);
        } else {
            throw new Exception("There is no place contained in the response");
        }
    }

}
