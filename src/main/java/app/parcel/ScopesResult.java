/*
 * Holds a list of scope strings and an email, and reports success only when the email is set.
 * writeToParcel emits the two values as fields 1 and 2 between ParcelWriter's header calls, and
 * ScopesResultCreator reads the same field ids back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import result.StatusResult;
import util.parcel.ParcelWriter;
import util.parcel.ParcelableBase;

import java.util.List;

public final class ScopesResult extends ParcelableBase implements StatusResult {
    public static final Parcelable.Creator<ScopesResult> CREATOR = new ScopesResultCreator();
    private final List<String> scopes;
    private final String email;

    public ScopesResult(List<String> scopes, String email) {
        this.scopes = scopes;
        this.email = email;
    }

    @Override
    public final com.google.android.gms.common.api.Status getStatus() {
        // The scopes are not consulted; a null email alone makes the result canceled.
        return this.email != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        // The int parameter is reused to hold the header position, so the incoming flags value is
        // not passed on.
        n = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        ParcelWriter.writeString(parcel, 2, this.email, false);
        ParcelWriter.finishObjectHeader(parcel, n);
    }
}
