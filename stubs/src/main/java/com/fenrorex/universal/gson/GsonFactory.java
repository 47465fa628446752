// Stand-in for the maker's com.fenrorex.universal.gson.GsonFactory: one shared Gson.
package com.fenrorex.universal.gson;

import com.google.gson.Gson;

public final class GsonFactory {
    public static final Gson gson = new Gson();

    private GsonFactory() {
    }

    public static Gson getGson() {
        return gson;
    }
}
