/*
 * Immutable criteria that decide which scanned pens are reported, by registration status and
 * system id, plus whether the dose log is read.
 */
package app.novo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanFilter {


    /**
     * Reads the dose log and, with an empty id list and registration ignored, matches any pen.
     */
    public static final ScanFilter MATCH_ALL = new ScanFilter(true, false, null);


    public final boolean includeDoseLog;

    public final boolean onlyUnregistered;

    public final List<Long> systemIds;

    public ScanFilter(boolean includeDoseLog, boolean onlyUnregisteredNovoPens, List<Long> systemIds) {
        this.includeDoseLog = includeDoseLog;
        this.onlyUnregistered = onlyUnregisteredNovoPens;
        // A null list becomes an empty unmodifiable one, so matches never sees null.
        this.systemIds = systemIds != null ? Collections.unmodifiableList(systemIds) : Collections.unmodifiableList(new ArrayList<>());
    }

    public boolean matches(long systemId, boolean isRegistered) {
        // With onlyUnregistered set the id list is ignored: registered pens fail and unregistered
        // ones pass. Example: ids [5], systemId 7, unregistered gives true.
        if (onlyUnregistered && isRegistered) return false;
        if (onlyUnregistered) return true;

        // An empty list matches every id.
        return systemIds.isEmpty() || systemIds.contains(systemId);

    }

    @Override
    public String toString() {
        return "ScanFilter{" +
                "\n includeDoseLog=" + includeDoseLog +
                "\n onlyUnregisteredNovoPens=" + onlyUnregistered +
                "\n systemIds=" + systemIds +
                '}';
    }
}
