package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for an error body from the server: {"errors": ["message", ...]}.
 */
public class ServerError {

    /**
     * Null when the body has no "errors" key.
     */
    @SerializedName("errors")
    public List<String> mErrors;
}
