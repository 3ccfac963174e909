/*
 * Starts the OAuth exchanges: password login, refresh, two-factor validation and refresh, access
 * regain and registration. It also receives every reply as their shared Retrofit callback. Each
 * starter returns at once while requestPending is set, so only one request is in flight at a time;
 * success and failure clear the flag. A 200 reply usually stores the token data in AppPreferences,
 * with expiry measured from lastRequestTime. Listeners learn of each outcome through events posted
 * to the application repository. Failures post ErrorResult events only while the GUI lock
 * preference is on.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.entity.ApiError;
import com.prirorio.esysta.entity.OAuth;
import com.prirorio.esysta.entity.UserAccount;

import app.log.AppPreferences;

import app.events.RegainedAccessEvent;
import app.events.AccessTokenLoadedEvent;
import app.events.ErrorResult;
import events.NoContentEvent;
import app.events.FullAccessEvent;
import app.events.RegistrationEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenCallback implements Callback<OAuth> {

    private final Context context;
    /**
     * Shared guard for all six request methods; only success and failure clear it, so until a
     * reply arrives every further request is dropped.
     */
    private boolean requestPending;
    /**
     * Epoch seconds when a request was sent; success adds the token lifetime to it, so expiry
     * counts from send time, not reply time.
     */
    private long lastRequestTime;
    /**
     * Set after every success whatever the status; refreshToken uses it to skip calls within 60
     * seconds.
     */
    private long lastRefreshTime;

    public TokenCallback(Context context) {
        this.context = context;
    }

    public boolean isTokenValid() {
        // Allows a refresh as a side effect, so a false answer may also start a refresh request.
        return checkTokenValid(true);
    }

    public boolean checkTokenValid(boolean allowRefresh) {
        boolean isSignedIn = AppPreferences.isSignedIn(context);
        if (!isSignedIn) {
            return false;
        }

        // Example: expiresAt 1000 and now 941 gives 941 > 940, so the token counts as expired; at
        // 940 it is still valid.
        long expiresAt = AppPreferences.getAccessTokenExpiresAt(context);
        long currentTime = System.currentTimeMillis() / 1000;

        // treat the token as expired one minute early
        if (currentTime > expiresAt - 60L) {
            if (allowRefresh) {
                refreshToken();
            }
            // Returns false even when a refresh was started; the new token only arrives later
            // through success.
            return false;
        }

        return true;
    }

    public void requestAccessToken(CharSequence username, CharSequence password) {
        if (requestPending) {
            return;
        }

        requestPending = true;
        // Recorded before the call so the expiry stored on success is measured from this moment.
        lastRequestTime = System.currentTimeMillis() / 1000;

        Application
                .getInstance()
                .getOAuthApi()
                .generateAccessToken("password", username, password, this);
    }

    public void refreshToken() {
        if (requestPending) {
            return;
        }
        // at most one refresh per minute
        long currentTime = System.currentTimeMillis() / 1000;
        // Example: last success at 1000 and now 1030 gives 30 < 60, so nothing is sent; since any
        // success sets lastRefreshTime, a fresh login also delays a refresh.
        if (currentTime - lastRefreshTime < 60L) {
            return;
        }

        requestPending = true;
        lastRequestTime = currentTime;

        String refreshToken = AppPreferences.getRefreshToken(context);

        Application
                .getInstance()
                .getOAuthApi()
                .refreshAccessToken("refresh_token", refreshToken, this);
    }

    public void refreshToken2fa(String token) {
        if (requestPending) {
            return;
        }

        requestPending = true;
        lastRequestTime = System.currentTimeMillis() / 1000;

        Application
                .getInstance()
                .getOAuthApi()
                .refreshToken2fa("token_2fa_refresh", token, this);
    }

    public void regainAccess(CharSequence emailOrLogin, CharSequence password) {
        if (requestPending) {
            return;
        }

        requestPending = true;

        // Uses newOAuthApi and leaves lastRequestTime unchanged; a 200 reply whose grant type
        // contains regained_access only posts RegainedAccessEvent and stores nothing.
        Application
                .getInstance()
                .newOAuthApi()
                .regainAccess("regain_access", emailOrLogin, password, this);
    }

    public void register(UserAccount account) {
        if (requestPending) {
            return;
        }
        requestPending = true;
        lastRequestTime = System.currentTimeMillis() / 1000;
        Application.getInstance().getOAuthApi().register(account, this);
    }

    public void validateToken2fa(String token, String code) {
        if (requestPending) {
            return;
        }

        requestPending = true;
        lastRequestTime = System.currentTimeMillis() / 1000;

        Application
                .getInstance()
                .getOAuthApi()
                .validateToken2fa("token_2fa", token, code, this);
    }

    @Override
    public void success(OAuth oAuth, Response response) {
        // Cleared before any event is posted, so a listener reacting to an event can start the
        // next request.
        requestPending = false;

        // Statuses other than 204, 201 and 200 post nothing but still update lastRefreshTime
        // below.
        switch (response.getStatus()) {
            case 204:
                Application.getInstance().getRepository().post(new NoContentEvent());
                break;

            case 201:
                // Only register answers 201 Created: the account exists and waits for activation.
                Application.getInstance().getRepository().post(new RegistrationEvent());
                break;

            case 200:
                String grantType = oAuth.getGrantType();
                if (!TextUtils.isEmpty(grantType) && grantType.contains("regained_access")) {
                    Application.getInstance().getRepository().post(new RegainedAccessEvent());
                } else {
                    String scope = oAuth.getTokenScope();
                    AppPreferences.setTokenType(context, oAuth.getTokenType());
                    AppPreferences.setAccessToken(context, oAuth.getAccessToken());
                    // Example: request sent at 5000 with a lifetime of 3600 stores 8600, which
                    // checkTokenValid treats as expired from 8541.
                    AppPreferences.setAccessTokenExpiresAt(context,
                            lastRequestTime + oAuth.getExpiresIn());
                    AppPreferences.setRefreshToken(context, oAuth.getRefreshToken());
                    AppPreferences.setGuiLockSeconds(context,
                            oAuth.getGuiLockInSeconds());

                    // The tokens above are stored whatever the grant type; only a non-empty grant
                    // type leads to an event.
                    if (!TextUtils.isEmpty(grantType)) {
                        // A grant type containing token_2fa, which includes token_2fa_refresh,
                        // posts FullAccessEvent only when the scope contains full.
                        if (grantType.contains("token_2fa")) {
                            if (!TextUtils.isEmpty(scope)
                                    && scope.contains("full")) {
                                Application.getInstance().getRepository().post(new FullAccessEvent());
                            }
                        } else if (!grantType.contains("token_2fa_refresh")) {
                            // Reached by other grant types such as password or refresh_token.
                            Application.getInstance()
                                    .getRepository()
                                    .post(new AccessTokenLoadedEvent());
                        }
                    }
                }
                break;
        }

        lastRefreshTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void failure(RetrofitError error) {
        requestPending = false;

        // With the GUI lock off, failures end here with nothing posted.
        if (AppPreferences.isGuiLock(context)) {
            try {
                // A missing response or a body that parses to null throws inside the try and is
                // only printed, so nothing is posted.
                int status = error.getResponse().getStatus();
                ApiError apiError = (ApiError) error.getBodyAs(ApiError.class);
                ApiError.Error errorCode = apiError.getError();

                switch (status) {
                    case 401:
                        // A 401 posts only for INVALID_TOKEN; returning here has the same effect
                        // as breaking, since nothing follows the switch.
                        if (ApiError.Error.INVALID_TOKEN != errorCode) {
                            return;
                        }
                        Application.getInstance()
                                .getRepository()
                                .post(new ErrorResult(status, errorCode));
                        break;

                    case 403:
                        // A 403 posts only for SESSION_TIMEOUT or INVALID_GRANT; any other code
                        // posts nothing.
                        if (ApiError.Error.SESSION_TIMEOUT == errorCode) {
                            Application.getInstance()
                                    .getRepository()
                                    .post(new ErrorResult(status, errorCode));
                        } else if (ApiError.Error.INVALID_GRANT == errorCode) {
                            Application.getInstance()
                                    .getRepository()
                                    .post(new ErrorResult(status, errorCode));
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
