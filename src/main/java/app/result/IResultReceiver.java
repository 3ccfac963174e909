/*
 * Binder interface that delivers a result code and an optional Bundle across processes. Stub is
 * the receiving side: it registers itself under the interface descriptor and unpacks incoming
 * transactions into onReceiveResult. asInterface returns the local Stub when the binder lives in
 * this process and otherwise wraps the binder in Proxy. Proxy packs the same code-and-bundle
 * layout and sends it one-way, so callers never wait for the receiver.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onReceiveResult(int i, Bundle bundle);

    abstract class Stub extends Binder implements IResultReceiver {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object for callers in
            // the same process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder iBinder) {
            // A null binder gives null, not a Proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A binder in the same process is used directly with no parceling; any other binder is
            // wrapped in Proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IResultReceiver)) ? new Proxy(iBinder) : (IResultReceiver) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 reads the interface token, the int result code and then a presence flag: nonzero
         * means a Bundle follows, zero means null. The other handled code replies with the
         * descriptor string.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    // Throws SecurityException if the caller's token does not match the
                    // descriptor.
                    parcel.enforceInterface("android.support.v4.os.IResultReceiver");
                    onReceiveResult(parcel.readInt(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
                    return true;
                case 1598968902:
                    parcel2.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    // Unrecognized codes fall through to Binder's default handling.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        private static class Proxy implements IResultReceiver {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            // Writes the same layout that onTransact reads and sends it as a one-way call
            public void onReceiveResult(int i, Bundle bundle) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(i);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A one-way call returns without waiting and needs no reply parcel, so null is
                    // passed.
                    remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the remote receiver is gone, the result is dropped
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when the call
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
