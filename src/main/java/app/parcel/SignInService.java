/*
 * Declares the one remote call that starts sign-in and hands over callbacks for its results.
 */
package app.parcel;

import android.os.IInterface;
import android.os.RemoteException;

public interface SignInService extends IInterface {
    void signIn(SignInRequest signInRequest, SignInCallbacks callbacks) throws RemoteException;
}
