// Stand-in for the GCM client library GCMRegistrar: keeps the registration id locally and hands new or dropped ids to the app's GCMIntentService as GCM would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every stand-in device supports GCM. */
    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        // The id is made up locally and delivered at once, whereas the library asks the GCM
        // service and the id arrives later by broadcast.
        String regId = "APA91-" + UUID.randomUUID();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    public static void unregister(Context context) {
        String oldId = getRegistrationId(context);
        prefs(context).edit().remove(PROPERTY_REG_ID).commit();
        context.startService(serviceIntent(context).putExtra(EXTRA_UNREGISTERED, oldId));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Intent serviceIntent(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setComponent(new ComponentName(context.getPackageName(),
                context.getPackageName() + ".GCMIntentService"));
        return intent;
    }
}
