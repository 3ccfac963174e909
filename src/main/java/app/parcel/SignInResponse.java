/*
 * Carries a version, a ConfigSpec and a ConfigInfo, and exposes the latter two through getters.
 * writeToParcel emits all three as fields 1 to 3. SignInCallbacksStub decodes this type for
 * onServerAuthResult on code 8.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import config.ConfigSpec;
import request.ConfigInfo;
import util.parcel.ParcelWriter;
import util.parcel.ParcelableBase;

public final class SignInResponse extends ParcelableBase {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new ResultCreator();
    private final int version;
    private final ConfigSpec connectionResult;
    private final ConfigInfo resolution;

    /**
     * The code argument is not read. This constructor builds ConfigSpec(8, null) and goes through
     * the private constructor, giving version 1 and a null resolution.
     */
    public SignInResponse(int code) {
        this(new ConfigSpec(8, null), null);
    }

    SignInResponse(int version, ConfigSpec connectionResult, ConfigInfo resolution) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.resolution = resolution;
    }

    /**
     * The resolution argument is not forwarded, so every instance created through this path has a
     * null resolution.
     */
    private SignInResponse(ConfigSpec connectionResult, ConfigInfo resolution) {
        this(1, connectionResult, null);
    }

    public final ConfigSpec getConnectionResult() {
        return this.connectionResult;
    }

    public final ConfigInfo getResolution() {
        return this.resolution;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, n, false);
        ParcelWriter.writeParcelable(parcel, 3, this.resolution, n, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
