/*
 * Adds a fixed set of headers to every outgoing OkHttp request. These are an Authorization value
 * made of the token type and token joined by a space, a User-Agent naming the app and device, the
 * device's Android ID, the app's version code and the current language. Every value except the
 * language is computed once in the constructor and reused for each request.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.prirorio.esysta.R;

import java.io.IOException;
import java.util.Locale;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class AuthHeaderInterceptor implements Interceptor {

    private final String authorization;
    private final String userAgent;
    private final String deviceId;
    private int versionCode;

    public AuthHeaderInterceptor(Context context, String tokenType, String token) {
        authorization = tokenType + " " + token;

        // Fallback kept when the package lookup below fails, so the version header always carries
        // a number.
        versionCode = 1;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // Produces the form Name/62 (Manufacturer/Model; Android Release); the 62 is a literal and
        // does not follow versionCode.
        userAgent = context.getString(R.string.app_name) + "/62"
                + " (" + Build.MANUFACTURER + "/" + Build.MODEL
                + "; Android " + Build.VERSION.RELEASE
                + ")";

        deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request original = chain.request();

        // Request customization: add request headers
        final Request.Builder requestBuilder = original.newBuilder();

        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", userAgent);
        // Read on each request, so a change of default locale shows up on the next call.
        requestBuilder.header("Accept-Language", Locale.getDefault().getLanguage());
        // header() replaces any value already set under the same name instead of adding a second
        // one.
        requestBuilder.header("Authorization", authorization);
        requestBuilder.header("X_DEVICE_ID", deviceId);
        requestBuilder.header("X_DEVICE_TYPE", "Android");
        requestBuilder.header("X_VERSION_CODE", String.valueOf(versionCode));

        return chain.proceed(requestBuilder.build());
    }
}
