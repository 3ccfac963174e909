// Stand-in: Play services sign-in internals that the unused library copy in app/parcel refers to (the
// resolve-account response, carrying nothing here); not a working sign-in.
package request;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigInfo implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
