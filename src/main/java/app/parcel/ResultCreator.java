/*
 * Rebuilds a SignInResponse from a Parcel by reading tagged fields until the object's end
 * position: field 1 is an int code, field 2 a ConfigSpec and field 3 a ConfigInfo, and any other
 * id is skipped.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import spec.ConfigSpec;

import info.ConfigInfo;

import util.parcel.ParcelReader;

public final class ResultCreator implements Parcelable.Creator<SignInResponse> {

  @Override
  public SignInResponse createFromParcel(Parcel parcel) {
    int end = ParcelReader.readObjectEnd(parcel);
    ConfigSpec spec = null;
    ConfigInfo info = null;
    // Fields absent from the parcel keep these defaults, 0 and null; if an id appears twice, the
    // later value wins.
    int code = 0;

    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
        case 3:
          info = ParcelReader.readParcelable(parcel, header, ConfigInfo.CREATOR);
          break;
        case 2:
          spec = ParcelReader.readParcelable(parcel, header, ConfigSpec.CREATOR);
          break;
        case 1:
          code = ParcelReader.readInt(parcel, header);
          break;
        default:
          ParcelReader.skipField(parcel, header);
          break;
      }
    }

    // Runs after the loop to check that reading stopped at the recorded end.
    ParcelReader.checkObjectEnd(parcel, end);
    return new SignInResponse(code, spec, info);
  }

  @Override
  public SignInResponse[] newArray(int size) {
    // The array holds only nulls until the caller fills it.
    return new SignInResponse[size];
  }

}
