// Stand-in: Play services sign-in internals that the unused library copy in app/parcel refers to (a
// ConnectionResult-like status code with an optional resolution); not a working sign-in.
package config;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class ConfigSpec implements Parcelable {

    public static final Parcelable.Creator<ConfigSpec> CREATOR = new Parcelable.Creator<ConfigSpec>() {
        @Override
        public ConfigSpec createFromParcel(Parcel parcel) {
            return new ConfigSpec(parcel.readInt(), PendingIntent.readPendingIntentOrNullFromParcel(parcel));
        }

        @Override
        public ConfigSpec[] newArray(int size) {
            return new ConfigSpec[size];
        }
    };

    private final int statusCode;
    private final PendingIntent resolution;

    public ConfigSpec(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(statusCode);
        PendingIntent.writePendingIntentOrNullToParcel(resolution, parcel);
    }
}
