// Bridge: the app's name for com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable.
package util.parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class ParcelableBase extends AbstractSafeParcelable {
}
