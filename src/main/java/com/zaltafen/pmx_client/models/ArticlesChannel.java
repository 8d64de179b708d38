package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson target for the articles response: {"articles": [...]}.
 */
public class ArticlesChannel {

    @SerializedName("articles")
    private List<Article> mArticles;

    /**
     * A response without "articles" gives an empty list.
     */
    public List<Article> getArticles() {
        if (mArticles == null) {
            // A new list on each call; items added to it are not kept here.
            return new ArrayList<Article>();
        }
        return mArticles;
    }
}
