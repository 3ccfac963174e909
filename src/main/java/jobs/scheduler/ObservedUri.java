/*
 * Immutable pairing of a non-null Uri with integer flags, used as a value object. Two instances
 * are equal only when both the flags and the Uri match, and the hash XORs the two, so equal
 * objects hash alike.
 */
package jobs.scheduler;

import android.net.Uri;

public final class ObservedUri {
    private final int flags;
    private final Uri uri;

    public ObservedUri(Uri uri, int flags) {
        // Rejecting null here lets equals and hashCode dereference uri without checks.
        if (uri == null) {
            throw new IllegalArgumentException("URI must not be null.");
        }
        this.uri = uri;
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObservedUri) || this.flags != ((ObservedUri) other).flags || !this.uri.equals(((ObservedUri) other).uri)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.uri.hashCode() ^ this.flags;
    }
}
