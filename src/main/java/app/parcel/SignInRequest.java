/*
 * Wraps request details with a version number and writes them as field 1 (version) and field 2
 * (details), the ids SignInRequestCreator reads back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import request.RequestDetails;
import util.parcel.ParcelWriter;
import util.parcel.ParcelableBase;

public final class SignInRequest extends ParcelableBase {
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    private final int version;
    private final RequestDetails request;
    /**
     * Every instance built through the public constructor has version 1.
     */
    public SignInRequest(RequestDetails request) {
        this(1, request);
    }

    SignInRequest(int version, RequestDetails request) {
        this.version = version;
        this.request = request;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        // The flags passed to writeToParcel are forwarded, so the nested details are written with
        // the same flags.
        ParcelWriter.writeParcelable(parcel, 2, this.request, n, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
