/*
 * Initialises ACRA crash reporting when the process starts; reports go to the configured form URI
 * and the user sees a toast, not a dialog.
 */
package com.norletix.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        formUri = "http://reports.example/api/register-report",
        resToastText = R.string.error_something_went_wrong,
        mode = ReportingInteractionMode.TOAST,
        forceCloseDialogAfterToast = false)
public class MITApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any activity is created, so crashes anywhere in the app are reported.
        ACRA.init(this);
    }
}
