/*
 * Application subclass whose onCreate stores it in a static field, so getInstance and getContext
 * return null until then. The login fields are plain statics shared by every screen and by
 * ApiClient.
 */
package com.s9h.family97;

import android.content.Context;

/**
 * The app's Application class. It keeps the one instance for code that has no Context at hand,
 * and the login choices that one screen sets and the next one reads.
 */
public class Application extends android.app.Application {

    private static Application instance;

    /**
     * 0: username and password, 1: activation code, 2: host login.
     */
    public static int activationMode;

    /**
     * The host address typed on the host login, which the host's channel URLs are built from.
     */
    public static String host;

    @Override
    public void onCreate() {
        super.onCreate();
        // ApiClient.withAccount reads preferences through this context.
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
