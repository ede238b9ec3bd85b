/*
 * Handles push events delivered through the GCM base intent service. Each message carries a
 * MESSAGE_TYPE extra that picks an action: a password update decrypts the NEW_PASSWORD extra and
 * stores it, and a user deletion clears the stored user preferences. Registration and
 * unregistration both go through the shared GcmManager instance, which holds the registration ID
 * and reports it to the backend.
 */
package com.norletix.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GCMConstant;
import com.norletix.utils.GcmManager;

import java.security.GeneralSecurityException;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(GCMBaseIntentService.class.getSimpleName(), "Received message");

        // A message of an unknown MESSAGE_TYPE, or of none, is ignored.
        GCMConstant.GCMEnum type;
        try {
            // valueOf throws IllegalArgumentException for a name matching no constant, and
            // NullPointerException when the extra is null or the intent carries no extras; both
            // end in the early return below.
            type = GCMConstant.GCMEnum.valueOf(intent.getExtras().getString("MESSAGE_TYPE"));
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(GCMBaseIntentService.class.getSimpleName(), "Unknown message type", e);
            return;
        }

        switch (type) {

            case TYPE_UPDATE_PASSWORD:
                try {
                    // If decryption throws GeneralSecurityException, the store call is skipped and
                    // the stored password stays as it was.
                    String newPassword = AppUtilities.decryptData(intent.getExtras().getString("NEW_PASSWORD"));

                    AppUtilities.changeStoredPassword(context, newPassword);
                } catch (GeneralSecurityException e) {
                    Log.e(GCMBaseIntentService.class.getSimpleName(), e.getMessage(), e);
                }
                break;

            case TYPE_DELETE_USER:
                AppUtilities.deleteUserPreferences(context);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.w(GCMBaseIntentService.class.getSimpleName(), "Received error: " + errorId);
    }

    @Override
    protected void onRegistered(Context context, String newRegId) {
        GcmManager gcmManager = GcmManager.getInstance(context);

        gcmManager.setRegId(newRegId);
        // Until this succeeds the ID is only held by the manager, so a failed backend call leaves
        // the stored ID untouched.
        boolean success = gcmManager.registerOnBackend();

        // Save the new registration ID once the backend has accepted it
        if (success)
            gcmManager.storeRegistrationId();
    }

    @Override
    protected void onUnregistered(Context context, String oldRegId) {
        GcmManager gcmManager = GcmManager.getInstance(context);

        gcmManager.unregisterOnBackend();
    }
}
