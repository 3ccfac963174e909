/*
 * Parcelable receiver that travels through a Parcel as a binder. Writing it lazily creates a
 * single ResultCallback stub and sends that stub's binder. Reading it back yields an instance
 * whose receiver points at that stub, either directly or through Proxy. When the stub receives a
 * result, it either posts a ResultTask to the handler or calls the protected onReceiveResult hook
 * on the calling thread.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {

    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {

        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final Handler handler;
    final boolean local;
    IResultReceiver receiver;

    /**
     * Unparceled instance with no handler, and its receiver is the binder that was written, so
     * writing it again forwards that binder instead of creating a new stub.
     */
    ResultReceiver(Parcel parcel) {
        handler = null;
        local = false;
        receiver = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    public int describeContents() {
        return 0;
    }


    protected void onReceiveResult(int i, Bundle bundle) {
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Synchronized so concurrent writes create only one ResultCallback and every parcel
        // carries the same binder.
        synchronized (this) {
            if (receiver == null) {
                receiver = new ResultCallback();
            }
            parcel.writeStrongBinder(receiver.asBinder());
        }
    }

    class ResultCallback extends IResultReceiver.Stub {
        ResultCallback() {
        }

        public void onReceiveResult(int i, Bundle bundle) {
            // With no handler the hook runs on whichever thread delivered the call.
            if (handler != null) {
                handler.post(new ResultTask(i, bundle));
            } else {
                ResultReceiver.this.onReceiveResult(i, bundle);

            }
        }
    }

    class ResultTask implements Runnable {
        /**
         * Captures the code and bundle so the posted task can hand them to the hook later on the
         * handler's thread.
         */
        final int resultCode;
        final Bundle resultData;

        ResultTask(int i, Bundle bundle) {
            resultCode = i;
            resultData = bundle;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(resultCode, resultData);
        }
    }
}
