/*
 * Receives binder transactions under the sign-in callbacks interface descriptor and turns each
 * known code into one SignInCallbacks call, decoding its arguments from the incoming parcel.
 */
package app.parcel;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BinderStub;
import binder.ParcelCodec;
import config.ConfigSpec;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags){
        // Codes 3, 4, 6, 7, 8 and 9 are handled; 5 and any other code return false without writing
        // a reply. Arguments are read in parameter order, so for code 7 the Status must come
        // before the account in the parcel.
        switch(code) {
            case 9:
                this.onGrantedScopes(ParcelCodec.createParcelable(parcel, ScopesResult.CREATOR));
                break;
            case 8:
                this.onServerAuthResult(ParcelCodec.createParcelable(parcel, SignInResponse.CREATOR));
                break;
            case 7:
                this.onSignedIn(ParcelCodec.createParcelable(parcel, Status.CREATOR), ParcelCodec.createParcelable(parcel, GoogleSignInAccount.CREATOR));
                break;
            case 6:
                this.onRevoked(ParcelCodec.createParcelable(parcel, Status.CREATOR));
                break;
            case 5:
            default:
                return false;
            case 4:
                this.onSignedOut(ParcelCodec.createParcelable(parcel, Status.CREATOR));
                break;
            case 3:
                this.onAccountResolved(ParcelCodec.createParcelable(parcel, ConfigSpec.CREATOR), ParcelCodec.createParcelable(parcel, SignInResult.CREATOR));
        }

        // Reached only after a handled code, and marks the reply as completed without an
        // exception.
        reply.writeNoException();
        return true;
    }
}
