/*
 * Rebuilds a ScopesResult by reading tagged fields until the end offset returned by
 * validateObjectHeader. Field 1 becomes the scope list, field 2 the email, and any other id is
 * skipped.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import util.parcel.ParcelReader;

import java.util.ArrayList;

public final class ScopesResultCreator implements Parcelable.Creator {
    public ScopesResultCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int n = ParcelReader.validateObjectHeader(parcel);
        ArrayList<String> arrayList = null;
        String email = null;

        // Fields may arrive in any order. A missing field leaves its value null, so a parcel
        // without field 2 yields a canceled result.
        while(parcel.dataPosition() < n) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    arrayList = ParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    email = ParcelReader.createString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        ParcelReader.ensureAtEnd(parcel, n);
        return new ScopesResult(arrayList, email);
    }

    @Override
    public final Object[] newArray(int n) {
        return new ScopesResult[n];
    }
}
