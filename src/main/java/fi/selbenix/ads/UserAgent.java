package fi.selbenix.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;

/**
 * The User-Agent of the SDK's requests, e.g. "fi.example.app/1.2 (Android 9; Pixel 3) ads/83".
 * An enum, as callers outside the package reach INSTANCE by reflection.
 */
enum UserAgent implements IUserAgent {
    INSTANCE;

    @Override
    public String getUserAgent(Context context) {
        String app = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(app, 0);
            if (packageInfo.versionName != null) {
                app += "/" + packageInfo.versionName;
            }
        } catch (Exception e) {
            Log.warn("No package info: " + e);
        }
        return app + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") ads/" + RichieConstants.SDK_VERSION;
    }
}
