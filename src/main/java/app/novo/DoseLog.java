/*
 * Serializable holder that exposes a device's dose history as a list of records.
 */
package app.novo;

import java.io.Serializable;
import java.util.List;

public interface DoseLog extends Serializable {
    List<DoseRecord> getDoseRecords();
}
