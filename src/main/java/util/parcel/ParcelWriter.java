/*
 * Writes fields into an Android Parcel in a tagged layout. Each field starts with an int whose low
 * 16 bits hold the caller's field id and whose high 16 bits hold the body size, or 0xFFFF meaning
 * the size follows as a second int. Fixed-size values use the short form; variable bodies reserve
 * a size slot, write the data, then seek back and fill in the byte count. beginObjectHeader and
 * finishObjectHeader wrap a whole object the same way and must be called as a pair.
 */
package util.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

public class ParcelWriter {
    /**
     * Returns the position after the size slot; keep it and pass it to finishObjectHeader once all
     * fields are written.
     */
    public static int beginObjectHeader(@RecentlyNonNull Parcel parcel) {
        return writeHeaderStart(parcel, 20293);
    }

    public static void finishObjectHeader(@RecentlyNonNull Parcel parcel, int headerStart) {
        writeBodyLength(parcel, headerStart);
    }

    /**
     * A boolean takes a full 4-byte int, 1 or 0; for example field 3 set to true writes 0x00040003
     * then 1.
     */
    public static void writeBoolean(@RecentlyNonNull Parcel parcel, int header, boolean valueParam) {
        writeTypedHeader(parcel, header, 4);
        parcel.writeInt(valueParam ? 1 : 0);
    }

    public static void writeBundle(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull Bundle bundle, boolean writeNull) {
        // With a null value nothing is written when writeNull is false, so the field is absent;
        // when it is true, a header with size 0 marks the field as present but null.
        if (bundle == null) {
            if (!writeNull) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        parcel.writeBundle(bundle);
        writeBodyLength(parcel, headerStart);
    }

    public static void writeFloat(@RecentlyNonNull Parcel parcel, int header, float valueParam) {
        writeTypedHeader(parcel, header, 4);
        parcel.writeFloat(valueParam);
    }

    public static void writeStrongBinder(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (!writeNull) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        parcel.writeStrongBinder(binder);
        writeBodyLength(parcel, headerStart);
    }

    public static void writeInt(@RecentlyNonNull Parcel parcel, int header, int valueParam) {
        writeTypedHeader(parcel, header, 4);
        parcel.writeInt(valueParam);
    }

    /**
     * Here the array argument is named writeNull and the flag is param; the null handling matches
     * writeBundle.
     */
    public static void writeIntArray(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull int[] writeNull,
                                     boolean param) {
        if (writeNull == null) {
            if (!param) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        parcel.writeIntArray(writeNull);
        writeBodyLength(parcel, headerStart);
    }

    public static void writeLong(@RecentlyNonNull Parcel parcel, int header, long param) {
        writeTypedHeader(parcel, header, 8);
        parcel.writeLong(param);
    }

    public static void writeParcelable(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull Parcelable value, int parcelFlag, boolean valueParam) {
        if (value == null) {
            if (!valueParam) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        value.writeToParcel(parcel, parcelFlag);
        writeBodyLength(parcel, headerStart);
    }

    public static void writeString(@RecentlyNonNull Parcel parcel, int header,
                                   @RecentlyNonNull String string, boolean param) {
        if (string == null) {
            if (!param) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        parcel.writeString(string);
        writeBodyLength(parcel, headerStart);
    }

    public static void writeStringList(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull List<String> strings, boolean param) {
        if (strings == null) {
            if (!param) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        parcel.writeStringList(strings);
        writeBodyLength(parcel, headerStart);
    }

    public static <T extends Parcelable> void writeParcelableArray(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull T[] parcelables,
                                                                   int nullOnError, boolean paramOnError) {
        if (parcelables == null) {
            if (!paramOnError) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        // The body is the element count followed by each element: 0 for a null element, otherwise
        // a length prefix and the element's bytes. nullOnError is passed as the writeToParcel
        // flags.
        int headerStart = writeHeaderStart(parcel, header);
        int totalSize = parcelables.length;
        parcel.writeInt(totalSize);

        for (int i = 0; i < totalSize; ++i) {
            T item = parcelables[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableItem(parcel, item, nullOnError);
            }
        }

        writeBodyLength(parcel, headerStart);
    }

    public static <T extends Parcelable> void writeParcelableList(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull List<T> item, boolean param) {
        if (item == null) {
            if (!param) {
                return;
            }
            writeTypedHeader(parcel, header, 0);
            return;
        }

        int headerStart = writeHeaderStart(parcel, header);
        int totalSize = item.size();
        parcel.writeInt(totalSize);

        for (int i = 0; i < totalSize; ++i) {
            final T newItem = item.get(i);
            if (newItem == null) {
                parcel.writeInt(0);
            } else {
                // List elements are always written with flags 0.
                writeParcelableItem(parcel, newItem, 0);
            }
        }

        writeBodyLength(parcel, headerStart);
    }

    /**
     * Writes the long-form header with a 0 size placeholder and returns the position just after
     * it, where the body begins.
     */
    private static int writeHeaderStart(Parcel parcel, int header) {
        parcel.writeInt(header | (0xFFFF0000));
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void writeTypedHeader(Parcel parcel, int header, int itemSize) {
        // Sizes of 0xFFFF or more need the long form because that value in the high 16 bits is the
        // marker; the field id must fit in 16 bits or it overlaps the size. Callers in this class
        // pass only 0, 4 and 8.
        if (itemSize >= 0xFFFF) {
            parcel.writeInt(header | (0xFFFF0000));
            parcel.writeInt(itemSize);
        } else {
            parcel.writeInt(header | (itemSize << 16));
        }
    }

    private static <T extends Parcelable> void writeParcelableItem(Parcel parcel,
                                                                   T item,
                                                                   int nullOnError) {
        // Writes a 1 as a placeholder, then the item, then overwrites the placeholder with the
        // item's byte count. For example, an item writing 12 bytes with the placeholder at 36
        // leaves 12 at 36 and the cursor at 52.
        int startPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int headerStart = parcel.dataPosition();

        item.writeToParcel(parcel, nullOnError);

        int next = parcel.dataPosition();
        parcel.setDataPosition(startPosition);
        parcel.writeInt(next - headerStart);
        parcel.setDataPosition(next);
    }

    /**
     * beforePosition is the value writeHeaderStart returned, so the size slot sits 4 bytes before
     * it. For example, a body from 8 to 40 writes 32 at position 4 and returns the cursor to 40.
     */
    private static void writeBodyLength(Parcel parcel, int beforePosition) {
        int headerStart = parcel.dataPosition();
        parcel.setDataPosition(beforePosition - 4);
        parcel.writeInt(headerStart - beforePosition);
        parcel.setDataPosition(headerStart);
    }
}
