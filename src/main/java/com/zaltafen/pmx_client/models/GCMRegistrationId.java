/*
 * Wraps a registration id so that Gson turns it into {"push_token":{"token":"<id>"}}. The nested
 * Token class supplies the inner object.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GCMRegistrationId {

    @SerializedName("push_token")
    public Token mPushToken = new Token();

    public GCMRegistrationId(String registrationId){
        mPushToken.mRegistrationId = registrationId;
    }

    public String toJSONString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static class Token{

        @SerializedName("token")
        public String mRegistrationId;

    }
}
