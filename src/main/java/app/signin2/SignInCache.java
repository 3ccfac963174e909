/*
 * Reads the cached default Google sign-in account from a private SharedPreferences file. One
 * process-wide instance is created lazily under a static lock. getDefaultAccount reads the default
 * account id, builds the key "googleSignInAccount:<id>" and parses the stored string, returning
 * null whenever a step finds nothing or fails. Preference reads run under a separate per-instance
 * lock.
 */
package app.signin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import q2.o_2;

public class SignInCache {

    /**
     * Guards creation and reading of the shared instance, so concurrent first calls build only
     * one.
     */
    private static final Lock instanceLock = new ReentrantLock();

    @GuardedBy("sLk")
    private static SignInCache instance;

    private final Lock lock = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences preferences;

    private SignInCache(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    @RecentlyNonNull
    public static SignInCache getInstance(@RecentlyNonNull Context context) {
        o_2.f(context);
        instanceLock.lock();

        try {
            if(instance == null) {
                // The application context is kept so the singleton holds no short-lived context;
                // later calls reuse this instance whatever context they pass.
                instance = new SignInCache(context.getApplicationContext());
            }

            SignInCache cache = instance;
            return cache;

        } finally {
            instanceLock.unlock();
        }
    }

    private final GoogleSignInAccount readAccount(String str) {
        // TextUtils.isEmpty covers both null and "", so a missing default id ends here.
        if(TextUtils.isEmpty(str)) {
            return null;

        } else {
            str = this.readPref(buildKey("googleSignInAccount", str));
            if(str != null) {
                try {
                    // A JSONException from parsing becomes null, just as a missing entry does.
                    GoogleSignInAccount account = GoogleSignInAccount.zab(str);
                    return account;

                } catch (JSONException e) {
                    return null;
                }

            } else {
                return null;
            }
        }
    }

    private static String buildKey(String str, String str2) {
        // Presizes the builder: for "googleSignInAccount" and "abc" the capacity is 19 + 1 + 3 =
        // 23, matching "googleSignInAccount:abc".
        int length = String.valueOf(str).length();
        length = length + 1 + String.valueOf(str2).length();
        StringBuilder builder = new StringBuilder(length);
        builder.append(str);
        builder.append(":");
        builder.append(str2);
        return builder.toString();
    }

    private final String readPref(String key) {
        lock.lock();

        String str;
        try {
            str = preferences.getString(key, null);
        } finally {
            lock.unlock();
        }

        return str;
    }

    @RecentlyNullable
    public GoogleSignInAccount getDefaultAccount() {
        // Two lookups: the default entry yields an account id, which readAccount turns into the
        // account key and parses.
        return this.readAccount(this.readPref("defaultGoogleSignInAccount"));
    }
}
