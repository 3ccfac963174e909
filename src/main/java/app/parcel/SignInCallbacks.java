/*
 * Declares the callbacks a remote sign-in service invokes. SignInCallbacksStub decodes incoming
 * transactions into these calls, and SignInCallbacksAdapter supplies empty bodies for them.
 */
package app.parcel;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import config.ConfigSpec;

public interface SignInCallbacks extends IInterface {
    void onAccountResolved(ConfigSpec connectionResult, SignInResult result);

    void onSignedOut(Status status) ;

    void onSignedIn(Status status, GoogleSignInAccount account) ;

    void onRevoked(Status status) ;

    void onGrantedScopes(ScopesResult scopesResult);

    void onServerAuthResult(SignInResponse response) ;
}
