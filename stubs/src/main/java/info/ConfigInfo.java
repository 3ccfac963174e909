// Stand-in: the second name the unused sign-in copy in app/parcel uses for request.ConfigInfo; not a working
// sign-in.
package info;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigInfo extends request.ConfigInfo {

    public static final Parcelable.Creator<ConfigInfo> CREATOR = new Parcelable.Creator<ConfigInfo>() {
        @Override
        public ConfigInfo createFromParcel(Parcel parcel) {
            return new ConfigInfo();
        }

        @Override
        public ConfigInfo[] newArray(int size) {
            return new ConfigInfo[size];
        }
    };
}
