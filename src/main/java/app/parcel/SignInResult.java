/*
 * Holds a version, a result code and an optional Intent. getStatus maps code 0 to success and any
 * other code to canceled, and writeToParcel emits the three values as fields 1 to 3 for
 * SignInResultCreator.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import result.StatusResult;
import util.parcel.ParcelWriter;
import util.parcel.ParcelableBase;

public final class SignInResult extends ParcelableBase implements StatusResult {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    private final int version;
    private int resultCode;
    private Intent data;
    /**
     * Chains through the private constructor, whose arguments are not used. The result is version
     * 2, result code 0 and a null intent, so a default instance reports success.
     */
    public SignInResult() {
        this( 0,null);
    }

    SignInResult(int version, int resultCode, Intent data) {
        this.version = version;
        this.resultCode = resultCode;
        this.data = data;
    }

    private SignInResult(int code, Intent intent) {
        this(2, 0,null);
    }

    @Override
    public final com.google.android.gms.common.api.Status getStatus() {
        return this.resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeInt(parcel, 2, this.resultCode);
        ParcelWriter.writeParcelable(parcel, 3, this.data, flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
