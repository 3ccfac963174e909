/*
 * Rebuilds a SignInResult by reading tagged fields until the object end. Field 1 is the version,
 * field 2 the result code and field 3 a nested Intent; any other id is skipped.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import util.parcel.ParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    public SignInResultCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = ParcelReader.validateObjectHeader(parcel);
        // If field 2 is absent the code stays 0, so the rebuilt result reports success. A missing
        // version gives 0 and a missing intent gives null.
        int resultCode = 0;
        int version = 0;
        Intent intent = null;

        while(parcel.dataPosition() < n) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = ParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        ParcelReader.ensureAtEnd(parcel, n);
        // Uses the package-private constructor, so the decoded version is kept instead of the
        // default constructor's 2.
        return new SignInResult(version, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int n) {
        return new SignInResult[n];
    }
}
