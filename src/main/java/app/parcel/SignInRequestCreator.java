/*
 * Rebuilds a SignInRequest by walking tagged fields up to the object end. Field 1 becomes the
 * version, field 2 the nested RequestDetails, and any other id is skipped.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import request.RequestDetails;
import util.parcel.ParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {
    public SignInRequestCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = ParcelReader.validateObjectHeader(parcel);
        // These defaults stand when a field is absent. A parcel without field 1 yields version 0,
        // unlike the 1 set by the public constructor; without field 2 the details stay null.
        int version = 0;
        RequestDetails request = null;

        while(parcel.dataPosition() < n) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = ParcelReader.createParcelable(parcel, header, RequestDetails.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        ParcelReader.ensureAtEnd(parcel, n);
        return new SignInRequest(version, request);
    }

    @Override
    public final Object[] newArray(int n) {
        return new SignInRequest[n];
    }
}
