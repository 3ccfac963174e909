// Stand-in: the second name the unused sign-in copy in app/parcel uses for config.ConfigSpec; not a working
// sign-in.
package spec;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class ConfigSpec extends config.ConfigSpec {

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

    public ConfigSpec(int statusCode, PendingIntent resolution) {
        super(statusCode, resolution);
    }
}
