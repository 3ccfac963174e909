// Stand-in: Play services sign-in internals that the unused library copy in app/parcel refers to (the
// resolve-account request, carrying nothing here); not a working sign-in.
package request;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestDetails implements Parcelable {

    public static final Parcelable.Creator<RequestDetails> CREATOR = new Parcelable.Creator<RequestDetails>() {
        @Override
        public RequestDetails createFromParcel(Parcel parcel) {
            return new RequestDetails();
        }

        @Override
        public RequestDetails[] newArray(int size) {
            return new RequestDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
