/*
 * Gives every callback an empty body so an instance can be passed wherever SignInCallbacks is
 * expected. Five of the methods are final, which leaves onServerAuthResult as the only one a
 * subclass can override.
 */
package app.parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import config.ConfigSpec;

public class SignInCallbacksAdapter extends SignInCallbacksStub {
    public SignInCallbacksAdapter() {
    }

    @Override
    public final void onAccountResolved(ConfigSpec resultStatus, SignInResult resultData) {

    }

    @Override
    public final void onSignedOut(Status resultStatus) {

    }

    @Override
    public final void onSignedIn(Status resultStatus, GoogleSignInAccount resultData) {

    }

    @Override
    public final void onRevoked(Status resultStatus) {

    }

    @Override
    public final void onGrantedScopes(ScopesResult resultStatus) {

    }

    @Override
    public void onServerAuthResult(SignInResponse response) {

    }
}
