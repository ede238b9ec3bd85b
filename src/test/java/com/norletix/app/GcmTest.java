/*
 * Robolectric tests that send GCM push intents to the app's GCMIntentService and check their
 * effect on the login state. push builds a RECEIVE intent with a type and, optionally, an
 * AES-ciphered password, starts the service and runs it. The single test must keep its order: the
 * password push is followed by a token refresh, then two ignored messages, and only then the
 * delete-user message that logs out.
 */
package com.norletix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norletix.api.UserApi;
import com.norletix.utils.AppUtilities;
import com.norletix.utils.GCMConstant;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Push messages handed to the app's GCMIntentService.
 */
public class GcmTest extends AppTestCase {

    private void push(String type, String newPassword) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(context, GCMIntentService.class.getName())
                .putExtra("MESSAGE_TYPE", type);
        if (newPassword != null) {
            // ciphered as the web service sends it
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("N0rl3t1xPushK3y!".getBytes(), "AES"));
            // The extra carries Base64 text of the ciphertext rather than the raw cipher bytes.
            message.putExtra("NEW_PASSWORD", Base64.getEncoder().encodeToString(cipher.doFinal(newPassword.getBytes())));
        }
        context.startService(message);
        runStartedServices();
    }

    @Test
    public void pushedPasswordIsUsedByTheNextRefreshAndDeleteUserLogsOut() throws Exception {
        MainActivity activity = loggedIn();
        UserApi.forgotPassword(context, "mario@example.com", "nuova");
        push(GCMConstant.GCMEnum.TYPE_UPDATE_PASSWORD.name(), "nuova");
        // The token is first overwritten with "scaduto", so the next assert proves that
        // refreshToken fetched a fresh one with the pushed password.
        AppUtilities.saveToken(activity, "scaduto");
        AppUtilities.refreshToken(activity);
        assertNotEquals("scaduto", AppUtilities.getToken(activity));

        // a message of no type, or of a type this version does not know, is ignored
        push(null, null);
        push("TYPE_NEW_MARKET", null);
        // Still logged in after both ignored pushes, so the next check shows that only
        // TYPE_DELETE_USER removed IS_LOGGED.
        assertTrue(AppUtilities.getApplicationPreferences(activity).contains("IS_LOGGED"));
        push(GCMConstant.GCMEnum.TYPE_DELETE_USER.name(), null);
        assertFalse(AppUtilities.getApplicationPreferences(activity).contains("IS_LOGGED"));
    }
}
