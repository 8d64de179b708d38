/*
 * Part of the stand-in for the PMX content server (stubs/server; compiled for the start and the
 * tests only, never into the app). Keeps the users of one server instance in memory.
 */
package com.zaltafen.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Users, auth tokens, passwords, devices, push tokens and subscriptions (anonymous users made by
 * POST account, registered ones from users.json or by registration). All methods are synchronized.
 */
final class Accounts {

    /** Same shape as Android's Patterns.EMAIL_ADDRESS, which the app's register form checks. */
    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    static final int MIN_PASSWORD_LENGTH = 6;

    static final class Subscription {
        final long mId;
        final long mTypeId;
        final String mStore;
        final String mFrom;
        final String mTo;
        boolean mCancelled;

        Subscription(long id, long typeId, String store, String from, String to) {
            mId = id;
            mTypeId = typeId;
            mStore = store;
            mFrom = from;
            mTo = to;
        }
    }

    static final class User {
        final String mPublicId = UUID.randomUUID().toString();
        final String mToken = UUID.randomUUID().toString().replace("-", "");
        final String mEmail;
        final String mPassword;
        final List<JsonObject> mDevices = new ArrayList<>();
        final List<String> mPushTokens = new ArrayList<>();
        final List<Subscription> mSubscriptions = new ArrayList<>();

        User(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        boolean isAnonymous() {
            return mEmail == null;
        }
    }

    /** Thrown with the status and the messages the server answers in {"errors":[...]}. */
    static final class Refused extends Exception {
        final int mStatus;
        final List<String> mErrors;

        Refused(int status, List<String> errors) {
            super(String.join(", ", errors));
            mStatus = status;
            mErrors = errors;
        }
    }

    private final Map<String, User> mUsersByToken = new LinkedHashMap<>();
    private final List<String> mPushTokens = new ArrayList<>();

    /** Adds the registered users of users.json. */
    Accounts(JsonArray presetUsers) {
        for (JsonElement element : presetUsers) {
            JsonObject o = element.getAsJsonObject();
            User user = new User(o.get("email").getAsString(), o.get("password").getAsString());
            for (JsonElement s : o.getAsJsonArray("subscriptions")) {
                JsonObject so = s.getAsJsonObject();
                user.mSubscriptions.add(new Subscription(so.get("id").getAsLong(), so.get("subscription_type_id").getAsLong(),
                        so.has("store") ? so.get("store").getAsString() : "other",
                        so.get("from").getAsString(), so.get("to").getAsString()));
            }
            mUsersByToken.put(user.mToken, user);
        }
    }

    /** The user of an "Authorization: Token <t>" header value, or null. */
    synchronized User byAuthorization(String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) {
            return null;
        }
        return mUsersByToken.get(authorization.substring("Token ".length()).trim());
    }

    synchronized User createAnonymous(JsonObject device) {
        User user = new User(null, null);
        addDevice(user, device);
        mUsersByToken.put(user.mToken, user);
        return user;
    }

    synchronized void addDevice(User user, JsonObject device) {
        if (device != null) {
            user.mDevices.clear();
            user.mDevices.add(device);
        }
    }

    synchronized User register(String email, String password, User caller) throws Refused {
        List<String> errors = new ArrayList<>();
        if (email == null || !EMAIL.matcher(email).matches()) {
            errors.add("Email is invalid");
        } else if (findByEmail(email) != null) {
            errors.add("Email has already been taken");
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            errors.add("Password is too short (minimum is " + MIN_PASSWORD_LENGTH + " characters)");
        }
        if (!errors.isEmpty()) {
            throw new Refused(422, errors);
        }
        User user = new User(email, password);
        if (caller != null) {
            user.mDevices.addAll(caller.mDevices);
            user.mPushTokens.addAll(caller.mPushTokens);
        }
        mUsersByToken.put(user.mToken, user);
        return user;
    }

    synchronized User login(String email, String password, User caller) throws Refused {
        User user = email == null ? null : findByEmail(email);
        if (user == null || !user.mPassword.equals(password)) {
            throw new Refused(401, Collections.singletonList("Invalid email or password"));
        }
        if (caller != null && !caller.mDevices.isEmpty()) {
            addDevice(user, caller.mDevices.get(0));
        }
        return user;
    }

    private User findByEmail(String email) {
        for (User u : mUsersByToken.values()) {
            if (email.equalsIgnoreCase(u.mEmail)) {
                return u;
            }
        }
        return null;
    }

    synchronized void addPushToken(User user, String token) {
        mPushTokens.add(token);
        if (user != null) {
            user.mPushTokens.add(token);
        }
    }

    synchronized Subscription subscription(User user, long id) {
        if (user != null) {
            for (Subscription s : user.mSubscriptions) {
                if (s.mId == id) {
                    return s;
                }
            }
        }
        return null;
    }

    synchronized void cancel(Subscription subscription) {
        subscription.mCancelled = true;
    }

    synchronized List<String> pushTokens() {
        return new ArrayList<>(mPushTokens);
    }

    synchronized List<User> users() {
        return new ArrayList<>(mUsersByToken.values());
    }

    // ------------------------------------------------------------------ JSON

    /** The User JSON; base is the absolute API base URL (ending in "/"). */
    synchronized JsonObject toJson(User user, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("public_id", user.mPublicId);
        o.addProperty("email", user.mEmail);
        o.addProperty("anonymous", user.isAnonymous());
        o.addProperty("auth_token", user.mToken);
        JsonObject links = new JsonObject();
        for (String name : new String[] {"google_subscriptions", "google_purchases", "amazon_subscriptions",
                "amazon_purchases", "google_restorations", "amazon_restorations", "push_tokens", "login", "logout",
                "registration"}) {
            links.add(name, Content.link(base + "account/" + name));
        }
        o.add("_links", links);
        JsonObject embedded = new JsonObject();
        for (String store : new String[] {"google", "amazon", "other"}) {
            JsonArray list = new JsonArray();
            for (Subscription s : user.mSubscriptions) {
                if (s.mStore.equals(store)) {
                    list.add(toJson(s, base));
                }
            }
            embedded.add(store + "_subscriptions", list);
        }
        JsonArray devices = new JsonArray();
        for (JsonObject d : user.mDevices) {
            devices.add(d.deepCopy());
        }
        embedded.add("devices", devices);
        o.add("_embedded", embedded);
        return o;
    }

    synchronized JsonObject toJson(Subscription s, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.mId);
        o.addProperty("subscription_type_id", s.mTypeId);
        o.addProperty("cancelled", s.mCancelled);
        o.addProperty("from", s.mFrom);
        o.addProperty("to", s.mTo);
        JsonObject links = new JsonObject();
        links.add("self", Content.link(base + "account/subscriptions/" + s.mId));
        links.add("cancellation", Content.link(base + "account/subscriptions/" + s.mId + "/cancellation"));
        o.add("_links", links);
        return o;
    }
}
