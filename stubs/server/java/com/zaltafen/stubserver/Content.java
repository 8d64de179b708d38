/*
 * Part of the stand-in for the PMX content server (stubs/server; compiled for the start and the
 * tests only, never into the app). Reads the data folder and builds every answer from it.
 */
package com.zaltafen.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content (profile, categories, covers with their editions, promotions, places, stories) read
 * from the data folder, and the JSON, images and files made from it. URLs are built from "root"
 * (http://127.0.0.1:port) and "base" (the API base URL with the request's locale, ending in "/").
 */
final class Content {

    static final int COVERS_PAGE_SIZE = 6;
    static final int PREVIEW_PAGES = 2;
    private static final String DEFAULT_CURRENCY = "EUR";

    static final class Category {
        long mId;
        Long mParentId;
        String mName;
        int mWeight;
        String mColor;
        String mGravity;
        String mDisplayMode;
    }

    static final class Cover {
        long mId;
        String mTitle;
        String mPublishedAt;
        String mPrice;
        String mCurrency;
        String mColor;
        String mLanguage;
        String mVersion;
        /** The HTML description (the app reads it from "preview" and shows it behind the info icon). */
        String mPreview;
        List<Long> mCategoryIds = new ArrayList<>();
        boolean mPdf;
        boolean mTextMode;
        boolean mLandscapeSinglePage;
        boolean mSinglePurchaseRequired;
        JsonObject mShop;
        int mWidth;
        int mHeight;
        List<Page> mPages = new ArrayList<>();

        boolean isFree() {
            return new BigDecimal(mPrice).signum() == 0;
        }

        /** The secret part of the full edition JSON URL. */
        String token() {
            return md5("pmx-edition-" + mId + "-" + mTitle).substring(0, 16);
        }
    }

    static final class Page {
        long mId;
        int mPosition;
        String mTitle;
        String mText;
        Cover mCover;
        List<Widget> mWidgets = new ArrayList<>();
    }

    static final class Widget {
        long mId;
        String mType;
        JsonObject mSource;
        Page mPage;
        int mX;
        int mY;
        int mWidth;
        int mHeight;
    }

    private final JsonObject mProfile;
    private final List<Category> mCategories = new ArrayList<>();
    /** Newest first. */
    private final List<Cover> mCovers = new ArrayList<>();
    private final Map<Long, Cover> mCoverById = new LinkedHashMap<>();
    private final Map<Long, Page> mPageById = new LinkedHashMap<>();
    private final Map<Long, Widget> mWidgetById = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mSubscriptionTypes = new LinkedHashMap<>();
    private final JsonObject mPromotions;
    private final JsonArray mPlaces;
    private final JsonObject mStories;
    private final JsonArray mUsers;

    Content(File dataDir) throws IOException {
        mProfile = read(dataDir, "profile.json").getAsJsonObject();
        for (JsonElement e : mProfile.getAsJsonArray("subscription_types")) {
            mSubscriptionTypes.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : read(dataDir, "categories.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.mId = o.get("id").getAsLong();
            c.mParentId = o.get("parent_id").isJsonNull() ? null : o.get("parent_id").getAsLong();
            c.mName = o.get("name").getAsString();
            c.mWeight = o.get("weight").getAsInt();
            c.mColor = o.get("color").getAsString();
            c.mGravity = o.get("gravity").getAsString();
            c.mDisplayMode = o.get("display_mode").getAsString();
            mCategories.add(c);
        }
        for (JsonElement e : read(dataDir, "covers.json").getAsJsonArray()) {
            Cover c = readCover(e.getAsJsonObject());
            mCovers.add(c);
            mCoverById.put(c.mId, c);
        }
        mCovers.sort((a, b) -> b.mPublishedAt.compareTo(a.mPublishedAt));
        mPromotions = read(dataDir, "promotions.json").getAsJsonObject();
        mPlaces = read(dataDir, "places.json").getAsJsonArray();
        mStories = read(dataDir, "stories.json").getAsJsonObject();
        mUsers = read(dataDir, "users.json").getAsJsonArray();
    }

    /** Data files start with // comments, which Gson's lenient parser skips. */
    private static JsonElement read(File dir, String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private Cover readCover(JsonObject o) {
        Cover c = new Cover();
        c.mId = o.get("id").getAsLong();
        c.mTitle = o.get("title").getAsString();
        c.mPublishedAt = o.get("published_at").getAsString();
        c.mPrice = o.get("price").getAsString();
        c.mCurrency = string(o, "currency", DEFAULT_CURRENCY);
        c.mColor = o.get("color").getAsString();
        c.mLanguage = string(o, "language", "en");
        c.mVersion = string(o, "version", "1");
        c.mPreview = string(o, "preview", null);
        for (JsonElement id : o.getAsJsonArray("category_ids")) {
            c.mCategoryIds.add(id.getAsLong());
        }
        c.mPdf = bool(o, "pdf", false);
        c.mTextMode = bool(o, "text_mode", true);
        c.mLandscapeSinglePage = bool(o, "landscape_single_page", false);
        c.mSinglePurchaseRequired = bool(o, "single_purchase_required", false);
        c.mShop = o.has("shop") && !o.get("shop").isJsonNull() ? o.getAsJsonObject("shop") : null;
        JsonArray size = o.has("page_size") ? o.getAsJsonArray("page_size") : null;
        c.mWidth = size == null ? 768 : size.get(0).getAsInt();
        c.mHeight = size == null ? 1024 : size.get(1).getAsInt();
        int position = 1;
        for (JsonElement pe : o.getAsJsonArray("pages")) {
            JsonObject po = pe.getAsJsonObject();
            Page p = new Page();
            p.mCover = c;
            p.mPosition = position++;
            p.mId = c.mId * 100 + p.mPosition;
            p.mTitle = po.get("title").getAsString();
            p.mText = po.get("text").getAsString();
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            addWidget(p, text, 0);
            int index = 1;
            for (JsonElement we : po.getAsJsonArray("widgets")) {
                addWidget(p, we.getAsJsonObject(), index++);
            }
            c.mPages.add(p);
            mPageById.put(p.mId, p);
        }
        return c;
    }

    /** Lays the widget out: the text widget in the lower middle, the others two a row below it. */
    private void addWidget(Page p, JsonObject source, int index) {
        Widget w = new Widget();
        w.mPage = p;
        w.mId = p.mId * 10 + index;
        w.mType = source.get("type").getAsString();
        w.mSource = source;
        int width = p.mCover.mWidth;
        int height = p.mCover.mHeight;
        if (index == 0) {
            w.mX = width * 8 / 100;
            w.mY = height * 60 / 100;
            w.mWidth = width * 84 / 100;
            w.mHeight = height * 16 / 100;
        } else {
            int column = (index - 1) % 2;
            int row = (index - 1) / 2;
            w.mX = width * 8 / 100 + column * width * 44 / 100;
            w.mY = height * 79 / 100 + row * height * 10 / 100;
            w.mWidth = width * 40 / 100;
            w.mHeight = height * 9 / 100;
        }
        p.mWidgets.add(w);
        mWidgetById.put(w.mId, w);
    }

    JsonArray presetUsers() {
        return mUsers;
    }

    Cover cover(long id) {
        return mCoverById.get(id);
    }

    void unpublish(long id) {
        mCovers.remove(mCoverById.remove(id));
    }

    Page page(long id) {
        return mPageById.get(id);
    }

    Widget widget(long id) {
        return mWidgetById.get(id);
    }

    // ------------------------------------------------------------------ ownership

    /**
     * Free covers belong to everyone; otherwise a subscription of the user whose type lists one of
     * the cover's categories and whose from/to holds the publishing date (never for covers that
     * require a single purchase). Purchases, vouchers and restores grant nothing.
     */
    boolean owns(Accounts.User user, Cover c) {
        if (c.isFree()) {
            return true;
        }
        if (user == null || c.mSinglePurchaseRequired) {
            return false;
        }
        for (Accounts.Subscription s : user.mSubscriptions) {
            JsonObject type = mSubscriptionTypes.get(s.mTypeId);
            if (type == null || c.mPublishedAt.compareTo(s.mFrom) < 0 || c.mPublishedAt.compareTo(s.mTo) > 0) {
                continue;
            }
            for (JsonElement id : type.getAsJsonArray("category_ids")) {
                if (c.mCategoryIds.contains(id.getAsLong())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ profile

    /** Sets a flag of the profile (e.g. "online_search_enabled") for the answers from now on. */
    void setProfileFlag(String key, boolean value) {
        mProfile.addProperty(key, value);
    }

    JsonObject profile(String root, String base, Accounts.User user) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "title", "hotzones_icon", "use_category_subscriptions", "keep_downloads",
                "pdf_enabled", "pdf_share_via_email_enabled", "online_search_enabled", "tts_text_widget_enabled",
                "use_uncut_covers", "topics_setting"}) {
            o.add(key, mProfile.get(key).deepCopy());
        }
        o.addProperty("cdn", root + "/cdn/resize");
        o.addProperty("earliest_published_at", mCovers.get(mCovers.size() - 1).mPublishedAt);

        JsonObject embedded = new JsonObject();
        JsonArray categories = new JsonArray();
        for (Category c : mCategories) {
            categories.add(category(c, root, base));
        }
        embedded.add("categories", categories);
        JsonArray types = new JsonArray();
        for (JsonObject t : mSubscriptionTypes.values()) {
            JsonObject type = t.deepCopy();
            type.addProperty("amazon_sku", "subscription_" + t.get("id").getAsLong());
            type.addProperty("google_product_id", "subscription_" + t.get("id").getAsLong());
            types.add(type);
        }
        embedded.add("subscription_types", types);
        JsonArray interests = new JsonArray();
        for (JsonElement e : mProfile.getAsJsonArray("special_interests")) {
            JsonObject si = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.add("id", si.get("id"));
            out.add("name", si.get("name"));
            out.addProperty("url", absolute(root, si.get("url").getAsString()));
            out.addProperty("icon_url", imageUrl(root, 96, 96, si.get("color").getAsString(), si.get("name").getAsString()));
            out.add("position", si.get("position"));
            out.add("external", si.get("external"));
            interests.add(out);
        }
        embedded.add("special_interests", interests);
        JsonArray links = new JsonArray();
        for (JsonElement e : mProfile.getAsJsonArray("external_links")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("url", absolute(root, l.get("url").getAsString()));
            links.add(l);
        }
        embedded.add("external_links", links);
        JsonArray promoted = new JsonArray();
        for (JsonElement id : mProfile.getAsJsonArray("promoted_cover_ids")) {
            promoted.add(cover(mCoverById.get(id.getAsLong()), root, base, user));
        }
        embedded.add("promoted_covers", promoted);
        o.add("_embedded", embedded);

        JsonObject l = new JsonObject();
        l.add("icon", link(imageUrl(root, 192, 192, "2E6DB4", "PMX")));
        l.add("covers", link(base + "covers.json"));
        l.add("articles", link(base + "articles.json"));
        l.add("sections", link(base + "sections.json"));
        l.add("vouchers", link(base + "vouchers"));
        l.add("push_tokens", link(base + "account/push_tokens"));
        l.add("search", link(base + "search"));
        l.add("promotion", link(base + "promotion.json"));
        l.add("places", link(base + "places.json"));
        l.add("places_check", link(base + "places/check.json"));
        o.add("_links", l);
        return o;
    }

    private JsonObject category(Category c, String root, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.mId);
        o.addProperty("parent_id", c.mParentId);
        o.addProperty("name", c.mName);
        o.addProperty("weight", c.mWeight);
        String image = imageUrl(root, 800, 400, c.mColor, c.mName);
        JsonObject topic = new JsonObject();
        topic.addProperty("id", c.mId);
        topic.addProperty("image", image);
        topic.addProperty("position", c.mWeight);
        topic.addProperty("background_color", "#" + c.mColor);
        topic.addProperty("gravity", c.mGravity);
        topic.addProperty("display_mode", c.mDisplayMode);
        o.add("topic", topic);
        JsonObject links = new JsonObject();
        links.add("covers", link(base + "covers.json?categories=" + c.mId));
        links.add("next_covers", link(base + "covers.json?categories=" + c.mId + "&page=2"));
        links.add("image", link(image));
        o.add("_links", links);
        return o;
    }

    // ------------------------------------------------------------------ covers

    JsonObject cover(Cover c, String root, String base, Accounts.User user) {
        boolean owned = owns(user, c);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.mId);
        o.addProperty("title", c.mTitle);
        o.addProperty("token", c.token());
        o.addProperty("version", c.mVersion);
        o.addProperty("published_at", c.mPublishedAt);
        o.addProperty("price", c.mPrice);
        o.addProperty("currency", c.mCurrency);
        o.addProperty("filesize", c.mPages.size() * 180000L);
        o.addProperty("preview", c.mPreview);
        o.addProperty("amazon_sku", c.isFree() ? null : "edition_" + c.mId);
        o.addProperty("google_product_id", c.isFree() ? null : "edition_" + c.mId);
        o.addProperty("cover_url", coverImageUrl(root, c, false));
        o.addProperty("self_url", base + "covers/" + c.mId + ".json");
        o.addProperty("is_purchased", owned);
        o.addProperty("landscape_single_page", c.mLandscapeSinglePage);
        o.addProperty("single_purchase_required", c.mSinglePurchaseRequired);
        if (c.mShop != null) {
            JsonObject shop = c.mShop.deepCopy();
            shop.addProperty("url", absolute(root, shop.get("url").getAsString()));
            o.add("shop", shop);
        } else {
            o.add("shop", JsonNull.INSTANCE);
        }
        o.addProperty("category_id", c.mCategoryIds.get(0));
        JsonArray ids = new JsonArray();
        for (Long id : c.mCategoryIds) {
            ids.add(id);
        }
        o.add("category_ids", ids);
        o.addProperty("language", c.mLanguage);
        JsonObject links = new JsonObject();
        links.add("cover", link(coverImageUrl(root, c, false)));
        links.add("cover_uncut", link(coverImageUrl(root, c, true)));
        links.add("self", link(base + "covers/" + c.mId + ".json"));
        links.add("edition_request", link(base + "covers/" + c.mId + "/edition_request"));
        links.add("pdf", link(root + "/files/editions/" + c.mId + "/" + c.mId + ".pdf"));
        o.add("_links", links);
        return o;
    }

    /**
     * Covers newest first, filtered by categories ("3,7": a cover matches when one of its
     * category ids is listed or is a child of a listed one) and by the publishing day
     * (yyyy-MM-dd, both ends included). Null or empty parameters do not filter.
     */
    List<Cover> filter(String categories, String dateFrom, String dateTo) {
        Set<Long> wanted = null;
        if (categories != null && !categories.trim().isEmpty()) {
            wanted = new HashSet<>();
            for (String id : categories.split(",")) {
                if (!id.trim().isEmpty()) {
                    wanted.add(Long.parseLong(id.trim()));
                }
            }
            for (Category c : mCategories) {
                if (c.mParentId != null && wanted.contains(c.mParentId)) {
                    wanted.add(c.mId);
                }
            }
        }
        List<Cover> result = new ArrayList<>();
        for (Cover c : mCovers) {
            String day = c.mPublishedAt.substring(0, 10);
            if (wanted != null && !intersects(wanted, c.mCategoryIds)) {
                continue;
            }
            if (dateFrom != null && !dateFrom.isEmpty() && day.compareTo(dateFrom) < 0) {
                continue;
            }
            if (dateTo != null && !dateTo.isEmpty() && day.compareTo(dateTo) > 0) {
                continue;
            }
            result.add(c);
        }
        return result;
    }

    private static boolean intersects(Set<Long> wanted, Collection<Long> ids) {
        for (Long id : ids) {
            if (wanted.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One page of a covers container. selfUrl is the request URL; urlWithoutPage the same without
     * its "page" parameter, for the "next" link (present only while pages remain).
     */
    JsonObject coversPage(List<Cover> covers, int page, String selfUrl, String urlWithoutPage, String root, String base,
            Accounts.User user) {
        int totalPages = Math.max(1, (covers.size() + COVERS_PAGE_SIZE - 1) / COVERS_PAGE_SIZE);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * COVERS_PAGE_SIZE; i >= 0 && i < Math.min(covers.size(), page * COVERS_PAGE_SIZE); i++) {
            list.add(cover(covers.get(i), root, base, user));
        }
        JsonObject links = new JsonObject();
        links.add("self", link(selfUrl));
        if (page < totalPages) {
            links.add("next", link(urlWithoutPage + (urlWithoutPage.contains("?") ? "&" : "?") + "page=" + (page + 1)));
        }
        return container(page, totalPages, links, list);
    }

    private static JsonObject container(int page, int totalPages, JsonObject links, JsonArray covers) {
        JsonObject o = new JsonObject();
        o.addProperty("current_page", page);
        o.addProperty("total_pages", totalPages);
        o.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("covers", covers);
        o.add("_embedded", embedded);
        return o;
    }

    /**
     * Search: the query (case-insensitive substring) over the articles (page titles and texts,
     * one result per page, pointing at its text widget) and the cover titles (a title-only hit
     * points at page 1), among the covers filtered like the covers list. One page of results.
     */
    JsonObject search(JsonObject body, String selfUrl, String root, String base, Accounts.User user) {
        String query = body.has("query") && !body.get("query").isJsonNull() ? body.get("query").getAsString().trim() : "";
        String categories = null;
        if (body.has("category_ids") && body.get("category_ids").isJsonArray()) {
            List<String> ids = new ArrayList<>();
            for (JsonElement id : body.getAsJsonArray("category_ids")) {
                ids.add(id.getAsString());
            }
            categories = String.join(",", ids);
        }
        String needle = query.toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        if (!needle.isEmpty()) {
            for (Cover c : filter(categories, string(body, "date_from", null), string(body, "date_to", null))) {
                JsonArray results = new JsonArray();
                for (Page p : c.mPages) {
                    String article = p.mTitle + ". " + p.mText;
                    if (article.toLowerCase(Locale.ROOT).contains(needle)) {
                        results.add(searchResult(article, p));
                    }
                }
                if (results.size() == 0 && c.mTitle.toLowerCase(Locale.ROOT).contains(needle)) {
                    results.add(searchResult(c.mTitle, c.mPages.get(0)));
                }
                if (results.size() > 0) {
                    JsonObject cover = cover(c, root, base, user);
                    cover.add("search_results", results);
                    list.add(cover);
                }
            }
        }
        JsonObject links = new JsonObject();
        links.add("self", link(selfUrl));
        return container(1, 1, links, list);
    }

    private static JsonObject searchResult(String content, Page p) {
        JsonObject r = new JsonObject();
        r.addProperty("content", content);
        r.addProperty("page_position", p.mPosition);
        r.addProperty("page_id", p.mId);
        r.addProperty("widget_id", p.mWidgets.get(0).mId);
        return r;
    }

    // ------------------------------------------------------------------ editions

    String previewEditionUrl(Cover c, String base) {
        return base + "editions/" + c.mId + "/preview.json";
    }

    String fullEditionUrl(Cover c, String base) {
        return base + "editions/" + c.mId + "/" + c.token() + ".json";
    }

    JsonObject editionRequest(Cover c, String base, Accounts.User user) {
        JsonObject o = new JsonObject();
        JsonObject links = new JsonObject();
        links.add("edition_json_url", link(owns(user, c) ? fullEditionUrl(c, base) : previewEditionUrl(c, base)));
        o.add("_links", links);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("text_mode_enabled", c.mTextMode);
        o.add("metadata", metadata);
        return o;
    }

    /** The edition JSON: every page, or for the preview only the first PREVIEW_PAGES. */
    JsonObject edition(Cover c, boolean preview, String root) {
        JsonObject o = new JsonObject();
        o.addProperty("edition_id", c.mId);
        o.addProperty("name", c.mTitle);
        o.addProperty("preview", preview);
        o.addProperty("number_of_pages", c.mPages.size());
        o.addProperty("pdf_enabled", c.mPdf);
        o.addProperty("text_mode_enabled", c.mTextMode);
        JsonArray pages = new JsonArray();
        for (Page p : c.mPages) {
            if (preview && p.mPosition > PREVIEW_PAGES) {
                break;
            }
            JsonObject po = new JsonObject();
            po.addProperty("id", p.mId);
            po.addProperty("position", p.mPosition);
            po.addProperty("image", pageUrl(root, p, "jpg"));
            po.addProperty("pdf", c.mPdf ? pageUrl(root, p, "pdf") : null);
            po.addProperty("width", c.mWidth);
            po.addProperty("height", c.mHeight);
            JsonArray widgets = new JsonArray();
            for (Widget w : p.mWidgets) {
                widgets.add(widget(w, root));
            }
            po.add("widgets", widgets);
            pages.add(po);
        }
        o.add("pages", pages);
        return o;
    }

    private JsonObject widget(Widget w, String root) {
        JsonObject o = new JsonObject();
        o.addProperty("id", w.mId);
        o.addProperty("x", w.mX);
        o.addProperty("y", w.mY);
        o.addProperty("width", w.mWidth);
        o.addProperty("height", w.mHeight);
        o.addProperty("description", label(w) + ": " + w.mPage.mTitle);
        o.addProperty("type", w.mType);
        JsonObject shared = new JsonObject();
        String content;
        switch (w.mType) {
            case "text":
                content = "<h2>" + Placeholders.escape(w.mPage.mTitle) + "</h2><p>" + Placeholders.escape(w.mPage.mText) + "</p>";
                break;
            case "url_intern":
            case "url_extern":
                content = absolute(root, w.mSource.get("url").getAsString());
                break;
            case "email":
                content = w.mSource.get("email").getAsString();
                break;
            case "page":
                content = String.valueOf(w.mPage.mCover.mId * 100 + w.mSource.get("page").getAsInt());
                break;
            case "deeplink":
                long edition = w.mSource.get("edition").getAsLong();
                int pageNumber = w.mSource.get("page").getAsInt();
                shared.addProperty("edition_id", edition);
                shared.addProperty("page_number", pageNumber);
                content = "pmx://editions/" + edition + "/pages/" + (edition * 100 + pageNumber);
                break;
            default:
                content = widgetFileUrl(root, w);
        }
        o.addProperty("content", content);
        JsonArray controls = new JsonArray();
        JsonObject control = new JsonObject();
        control.addProperty("id", w.mId * 10 + 1);
        control.addProperty("x", w.mX);
        control.addProperty("y", w.mY);
        control.addProperty("width", w.mWidth);
        control.addProperty("height", w.mHeight);
        control.addProperty("icon", w.mType);
        controls.add(control);
        o.add("controls", controls);
        JsonObject data = new JsonObject();
        data.add("shared", shared);
        data.add("specific", new JsonObject());
        o.add("data", data);
        return o;
    }

    /** The file suffix of a file widget ("jpg", "zip", "mp3", "mp4"), or null. */
    static String widgetSuffix(String type) {
        switch (type) {
            case "image":
            case "image_clipping":
                return "jpg";
            case "gallery":
            case "classic":
            case "maps":
                return "zip";
            case "audio":
                return "mp3";
            case "video":
                return "mp4";
            default:
                return null;
        }
    }

    private static String label(Widget w) {
        String type = w.mType.replace('_', ' ');
        return Character.toUpperCase(type.charAt(0)) + type.substring(1);
    }

    // ------------------------------------------------------------------ promotions, places, stories

    JsonObject promotions(String root, String base, Accounts.User user) {
        JsonArray elements = new JsonArray();
        int position = 1;
        for (JsonElement e : mPromotions.getAsJsonArray("elements")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            long id = d.get("id").getAsLong();
            o.addProperty("id", id);
            String title = string(d, "title", null);
            if (d.has("source")) {
                Cover source = mCoverById.get(d.get("source").getAsLong());
                o.add("source", cover(source, root, base, user));
                title = title == null ? source.mTitle : title;
            }
            if (d.has("open")) {
                o.add("open", cover(mCoverById.get(d.get("open").getAsLong()), root, base, user));
            }
            String target = string(d, "target", null);
            title = title == null ? "Promotion " + id : title;
            String color = d.get("color").getAsString();
            o.addProperty("position", position++);
            o.addProperty("background_color", "#" + color);
            o.addProperty("external", bool(d, "external", false));
            o.addProperty("promotion_type", d.get("type").getAsString());
            o.addProperty("action", d.get("action").getAsString());
            o.addProperty("target", target);
            o.addProperty("banner_landscape", imageUrl(root, 1024, 320, color, title));
            o.addProperty("banner_portrait", imageUrl(root, 768, 320, color, title));
            o.addProperty("banner_phone", imageUrl(root, 640, 240, color, title));
            o.addProperty("tracking_url", root + "/track/promotions/" + id);
            o.addProperty("display_mode", "fit");
            elements.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("scrolling_interval", mPromotions.get("scrolling_interval"));
        JsonObject embedded = new JsonObject();
        embedded.add("promotion_elements", elements);
        o.add("_embedded", embedded);
        return o;
    }

    /** All places, or with a location only those whose radius (metres) holds it. */
    JsonObject places(String root, double[] location) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mPlaces) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (p.has("action_url")) {
                p.addProperty("action_url", absolute(root, p.get("action_url").getAsString()));
            }
            if (location == null || distance(location[0], location[1], p.get("lat").getAsDouble(),
                    p.get("lng").getAsDouble()) <= p.get("radius").getAsDouble()) {
                list.add(p);
            }
        }
        JsonObject o = new JsonObject();
        o.add("places", list);
        return o;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonObject sections() {
        JsonObject o = new JsonObject();
        o.add("sections", mStories.getAsJsonArray("sections").deepCopy());
        return o;
    }

    JsonObject articles(String root) {
        JsonArray list = new JsonArray();
        for (JsonElement e : mStories.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String key : new String[] {"id", "headline", "read_count", "department", "publish_date", "section_id"}) {
                o.add(key, a.get(key));
            }
            o.addProperty("image_url", imageUrl(root, 640, 360, a.get("color").getAsString(), a.get("headline").getAsString()));
            o.addProperty("article_url", root + "/web/articles/" + a.get("id").getAsString() + ".html");
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("articles", list);
        return o;
    }

    /** The HTML page of an article, or null for an unknown id. */
    byte[] articleHtml(String id) {
        for (JsonElement e : mStories.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.get("id").getAsString().equals(id)) {
                continue;
            }
            StringBuilder body = new StringBuilder("<p>" + Placeholders.escape(a.get("body").getAsString()) + "</p>\n");
            if (a.has("edition")) {
                JsonArray edition = a.getAsJsonArray("edition");
                long coverId = edition.get(0).getAsLong();
                long pageId = coverId * 100 + edition.get(1).getAsInt();
                body.append("<p><a href=\"pmx://editions/").append(coverId).append("/pages/").append(pageId)
                        .append("\">Read it in ").append(Placeholders.escape(mCoverById.get(coverId).mTitle)).append("</a></p>\n");
            }
            if (bool(a, "covers", false)) {
                body.append("<p><a href=\"pmx://covers\">All editions in the kiosk</a></p>\n");
            }
            if (a.has("mail")) {
                body.append("<p><a href=\"mailto:").append(a.get("mail").getAsString()).append("\">Write to the editors</a></p>\n");
            }
            return Placeholders.html(a.get("headline").getAsString(), body.toString());
        }
        return null;
    }

    // ------------------------------------------------------------------ files

    static String coverImageUrl(String root, Cover c, boolean uncut) {
        return root + "/files/covers/" + c.mId + (uncut ? "_uncut" : "") + ".jpg";
    }

    static String pageUrl(String root, Page p, String suffix) {
        return root + "/files/editions/" + p.mCover.mId + "/pages/" + p.mId + "." + suffix;
    }

    static String widgetFileUrl(String root, Widget w) {
        return root + "/files/widgets/" + w.mId + "." + widgetSuffix(w.mType);
    }

    /** A labelled placeholder image: /files/images/<w>x<h>/<RRGGBB>/<LABEL>.jpg. */
    static String imageUrl(String root, int width, int height, String color, String label) {
        String slug = label.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_").replaceAll("^_|_$", "");
        return root + "/files/images/" + width + "x" + height + "/" + color + "/" + slug + ".jpg";
    }

    private static final Pattern COVER_IMAGE = Pattern.compile("/files/covers/(\\d+)(_uncut)?\\.jpg");
    private static final Pattern PAGE_FILE = Pattern.compile("/files/editions/(\\d+)/pages/(\\d+)\\.(jpg|pdf)");
    private static final Pattern EDITION_PDF = Pattern.compile("/files/editions/(\\d+)/(\\d+)\\.pdf");
    private static final Pattern WIDGET_FILE = Pattern.compile("/files/widgets/(\\d+)\\.(jpg|zip|mp3|mp4)");
    private static final Pattern IMAGE = Pattern.compile("/files/images/(\\d{1,4})x(\\d{1,4})/([0-9A-Fa-f]{6})/([A-Z0-9_]*)\\.jpg");

    /** The image a /files/... path names (cover, page, image widget, labelled image), or null. */
    BufferedImage image(String path) {
        Matcher m = COVER_IMAGE.matcher(path);
        if (m.matches()) {
            Cover c = mCoverById.get(Long.parseLong(m.group(1)));
            if (c == null) {
                return null;
            }
            String footer = c.mPublishedAt.substring(0, 10) + " " + (c.isFree() ? "FREE" : c.mPrice + " " + c.mCurrency);
            boolean uncut = m.group(2) != null;
            return Placeholders.cardImage(uncut ? 640 : 600, uncut ? 840 : 800, Placeholders.color(c.mColor), c.mTitle, footer);
        }
        m = PAGE_FILE.matcher(path);
        if (m.matches() && m.group(3).equals("jpg")) {
            Page p = pageOf(m.group(1), m.group(2));
            if (p == null) {
                return null;
            }
            BufferedImage image = Placeholders.image(p.mCover.mWidth, p.mCover.mHeight);
            Placeholders.page(Placeholders.canvas(image), p.mCover.mWidth, p.mCover.mHeight,
                    Placeholders.color(p.mCover.mColor), p.mPosition, p.mTitle, boxes(p));
            return image;
        }
        m = WIDGET_FILE.matcher(path);
        if (m.matches() && m.group(2).equals("jpg")) {
            Widget w = mWidgetById.get(Long.parseLong(m.group(1)));
            if (w == null || !"jpg".equals(widgetSuffix(w.mType))) {
                return null;
            }
            return Placeholders.cardImage(800, 600, Placeholders.color(w.mPage.mCover.mColor), w.mPage.mTitle, label(w));
        }
        m = IMAGE.matcher(path);
        if (m.matches()) {
            int width = Integer.parseInt(m.group(1));
            int height = Integer.parseInt(m.group(2));
            if (width == 0 || height == 0) {
                return null;
            }
            return Placeholders.cardImage(width, height, Placeholders.color(m.group(3)), m.group(4).replace('_', ' '), null);
        }
        return null;
    }

    /** A page PDF, a whole edition's PDF, or null. */
    byte[] pdf(String path) throws IOException {
        Matcher m = PAGE_FILE.matcher(path);
        if (m.matches() && m.group(3).equals("pdf")) {
            Page p = pageOf(m.group(1), m.group(2));
            return p == null ? null : Placeholders.pdf(List.of(pdfPage(p)));
        }
        m = EDITION_PDF.matcher(path);
        if (m.matches() && m.group(1).equals(m.group(2))) {
            Cover c = mCoverById.get(Long.parseLong(m.group(1)));
            if (c == null) {
                return null;
            }
            List<Placeholders.PdfPage> pages = new ArrayList<>();
            for (Page p : c.mPages) {
                pages.add(pdfPage(p));
            }
            return Placeholders.pdf(pages);
        }
        return null;
    }

    private Page pageOf(String coverId, String pageId) {
        Page p = mPageById.get(Long.parseLong(pageId));
        return p != null && p.mCover.mId == Long.parseLong(coverId) ? p : null;
    }

    private Placeholders.PdfPage pdfPage(Page p) {
        return new Placeholders.PdfPage(p.mCover.mWidth, p.mCover.mHeight, Placeholders.color(p.mCover.mColor), p.mPosition,
                p.mTitle, boxes(p));
    }

    private static List<Placeholders.Box> boxes(Page p) {
        List<Placeholders.Box> boxes = new ArrayList<>();
        for (Widget w : p.mWidgets) {
            boxes.add(new Placeholders.Box(w.mX, w.mY, w.mWidth, w.mHeight, w.mType.equals("text") ? p.mTitle : label(w)));
        }
        return boxes;
    }

    /** The zip, mp3 or mp4 file of a widget (/files/widgets/<id>.<suffix>), or null. */
    byte[] widgetFile(String path) throws IOException {
        Matcher m = WIDGET_FILE.matcher(path);
        if (!m.matches() || m.group(2).equals("jpg")) {
            return null;
        }
        Widget w = mWidgetById.get(Long.parseLong(m.group(1)));
        if (w == null || !m.group(2).equals(widgetSuffix(w.mType))) {
            return null;
        }
        if (w.mType.equals("audio")) {
            return Placeholders.mp3();
        }
        if (w.mType.equals("video")) {
            return Placeholders.mp4();
        }
        Color color = Placeholders.color(w.mPage.mCover.mColor);
        String title = label(w) + ": " + w.mPage.mTitle;
        Map<String, byte[]> files = new TreeMap<>();
        String body;
        if (w.mType.equals("gallery")) {
            body = "<p><img src=\"image1.jpg\" width=\"100%\"></p>\n<p><img src=\"image2.jpg\" width=\"100%\"></p>";
            files.put("image1.jpg", Placeholders.jpeg(Placeholders.cardImage(640, 480, color, "Picture 1", w.mPage.mTitle), 85));
            files.put("image2.jpg", Placeholders.jpeg(Placeholders.cardImage(640, 480, color.darker(), "Picture 2", w.mPage.mTitle), 85));
        } else if (w.mType.equals("maps")) {
            body = "<p>" + Placeholders.escape(w.mPage.mText) + "</p>\n<p><img src=\"map.jpg\" width=\"100%\"></p>";
            files.put("map.jpg", Placeholders.jpeg(Placeholders.cardImage(640, 640, new Color(0x5A9E6F), "Map", w.mPage.mTitle), 85));
        } else {
            body = "<p>" + Placeholders.escape(w.mPage.mText) + "</p>\n<table border=\"1\"><tr><th>Page</th><th>Title</th></tr>"
                    + "<tr><td>" + w.mPage.mPosition + "</td><td>" + Placeholders.escape(w.mPage.mTitle) + "</td></tr></table>";
        }
        files.put("index.html", Placeholders.html(title, body));
        return Placeholders.zip(files);
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject link(String href) {
        JsonObject o = new JsonObject();
        o.addProperty("href", href);
        return o;
    }

    static String absolute(String root, String url) {
        return url.startsWith("/") ? root + url : url;
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback;
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
