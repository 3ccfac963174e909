/*
 * Handles an account activation link. A signed-in user is sent to another app task or to the
 * dashboard. Otherwise the link is checked, its key is extracted and relayed through the OAuth
 * API, and SignInActivity is opened with a status code that describes the outcome.
 */
package com.prirorio.esysta.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.ActivationEntity;

import app.log.AppPreferences;
import app.log.Logger;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivationActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ActivationActivity";

    /**
     * Returns the path segment right after the first "register" segment, or null. For
     * "a/register/K1/activate/" the split gives ["a", "register", "K1", "activate"], and the
     * result is "K1". The loop stops one short of the end, so a final "register" is never read
     * past.
     */
    private String parseActivationKey(String str) {
        String[] split = str.split("/");
        for (int i = 0; i < split.length - 1; i++) {
            if (split[i].equals("register")) {
                return split[i + 1];
            }
        }
        return null;
    }

    private void resumeRunningActivity() {
        Logger.debug(LOG_TAG, "User is logged in, searching for running activity to resume");
        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        // With more than one app task, the task at index 1 is brought to the front; otherwise the
        // dashboard is started. The activity finishes either way.
        if (appTasks.size() > 1) {
            activityManager.moveTaskToFront(appTasks.get(1).getTaskInfo().id, 0);
        } else {
            Logger.debug(LOG_TAG, "No activity to resume, going to Dashboard");
            Intent intent = new Intent();
            intent.setClass(this, DashboardActivity.class);
            intent.setFlags(131072);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Passes the result to SignInActivity as a code: 403 for a link that fails the pattern, 504
     * for a timeout, -1 for any other failure without a response, and otherwise the HTTP status.
     */
    private void returnToSignIn(int i) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.prirorio.esysta.extra.IS_ACTIVATION_RESPONSE", true);
        bundle.putInt("com.prirorio.esysta.extra.ACTIVATION_RESPONSE", i);
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(131072);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (AppPreferences.isSignedIn(getApplicationContext())) {
            resumeRunningActivity();
            return;
        }
        String dataString = getIntent().getDataString();
        // The link must contain "/register/" and end with "/activate/". A match therefore always
        // has a segment after "register" for parseActivationKey, though that segment may be empty.
        if (!dataString.matches(".*/register/.*/activate/")) {
            returnToSignIn(403);
            return;
        }
        setContentView(R.layout.activation_layout);
        String parseActivationKey = parseActivationKey(dataString);
        Application.getInstance().getOAuthApi().relayActivationKey(new ActivationEntity(parseActivationKey), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                ActivationActivity.this.returnToSignIn(response.getStatus());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Without a response there is no HTTP status, so the code is chosen from the error
                // message.
                if (retrofitError.getResponse() == null) {
                    Logger.debug(ActivationActivity.LOG_TAG, "Response error: " + retrofitError);
                    if ("timeout".equals(retrofitError.getMessage())) {
                        ActivationActivity.this.returnToSignIn(504);
                        return;
                    } else {
                        ActivationActivity.this.returnToSignIn(-1);
                        return;
                    }
                }
                Logger.debug(ActivationActivity.LOG_TAG, "Response error: " + retrofitError.getResponse().toString());
                ActivationActivity.this.returnToSignIn(retrofitError.getResponse().getStatus());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Starts the delivered intent again instead of handling it here, then finishes this
        // instance.
        intent.setFlags(131072);
        startActivity(intent);
        finish();
    }
}
