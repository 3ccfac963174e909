/*
 * Client side of SignInService: signIn writes the request and then the callbacks binder into a
 * parcel and sends it as transaction 12.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.ParcelCodec;
import binder.RemoteProxy;

public final class SignInServiceProxy extends RemoteProxy implements SignInService {
    /**
     * The constructor is package-private, so proxies are created only within app.parcel.
     */
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(SignInRequest signInRequest, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeParcelable(parcel, signInRequest);
        ParcelCodec.writeStrongInterface(parcel, callbacks);
        this.sendTransaction(12, parcel);
    }
}
