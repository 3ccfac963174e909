/*
 * Holds dose records together with a creation time. The constructor keeps the caller's list itself
 * rather than a copy, and getDoseRecords returns a read-only view of it, so later changes made by
 * the list's owner show through. Equality and hashing use both the entries and createdAt.
 */
package app.dose;

import app.novo.DoseRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The DoseLog class represents a dose log containing the {@link DoseEntry}
 * items that defines the pen's usage history.
 */
public class DoseLog implements app.novo.DoseLog {


    private final Date createdAt;
    private final ArrayList<DoseRecord> entries;

    public DoseLog(ArrayList<DoseRecord> doses, Date createdAt) {
        this.createdAt = createdAt;
        entries = doses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseLog doseLog = (DoseLog) o;
        return Objects.equals(entries, doseLog.entries) && Objects.equals(createdAt, doseLog.createdAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, createdAt);
    }

    @Override
    public List<DoseRecord> getDoseRecords() {
        return Collections.unmodifiableList(entries);
    }

    @Override
    public String toString() {
        return "DoseLogNfc{" +
               "internalList=" + entries +
               '}';
    }

}
