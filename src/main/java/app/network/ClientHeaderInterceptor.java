/*
 * Stamps outgoing OkHttp requests with the same headers as the token-only interceptor, plus device
 * manufacturer and model. The Authorization value is chosen by a flag fixed at construction. When
 * useAccessToken is true, it is the token type and access token joined by a space. Otherwise it is
 * HTTP Basic credentials built on each request by Credentials.basic. Device strings and the
 * version code are captured once in the constructor.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.prirorio.esysta.R;

import java.io.IOException;
import java.util.Locale;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class ClientHeaderInterceptor implements Interceptor {

    private final String authorizationHeader;
    private final String userAgent;
    private final String deviceId;
    private final String model;
    private final String manufacturer;
    /**
     * Default kept when the package lookup in the constructor fails.
     */
    private int versionCode = 1;
    private boolean useAccessToken;

    public ClientHeaderInterceptor(Context context, Boolean useAccessToken, String tokenType,
                                   String accessToken) {
        // The Boolean parameter is unboxed into a primitive here, so passing null throws a
        // NullPointerException.
        this.useAccessToken = useAccessToken;
        // Built even when useAccessToken is false, in which case it is never sent.
        authorizationHeader = tokenType + " " + accessToken;

        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // Kept in fields because each feeds both the User-Agent and its own header.
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;

        userAgent = context.getString(R.string.app_name) + "/62"
                + " (" + manufacturer + "/" + model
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
        requestBuilder.header("Accept-Language", Locale.getDefault().getLanguage());
        // without an access token, authenticate with the client credentials
        requestBuilder.header("Authorization", useAccessToken ? authorizationHeader
                : Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"));
        requestBuilder.header("X_DEVICE_ID", deviceId);
        requestBuilder.header("X_DEVICE_TYPE", "Android");
        requestBuilder.header("X_DEVICE_MANUFACTURER", manufacturer);
        requestBuilder.header("X_DEVICE_MODEL", model);
        // Sends 1 when the package lookup failed.
        requestBuilder.header("X_VERSION_CODE", String.valueOf(versionCode));

        return chain.proceed(requestBuilder.build());
    }
}
