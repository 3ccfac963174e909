/*
 * Turns raw dose-history bytes into DoseEntry objects until it judges the history complete, then
 * merges them with already known doses. Build it with the clock start, segmentUsageCount, the
 * known doses and the current time; call parse one or more times; then call buildDoseLog or
 * getSingleDose, which return null until complete is set. Parsed doses matching the known ones in
 * order wait in pendingDoses, and a mismatch moves them into doses.
 */
package app.dose;

import android.util.Log;

import app.novo.DoseRecord;
import app.novo.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DoseLogParser {

    private static final String TAG = "h";

    final List<DoseEntry> doses = new ArrayList<>();
    /**
     * Doses matching currentDoses position by position; when parsing ends on a match they are
     * dropped, since currentDoses already holds them and buildDoseLog appends it.
     */
    final List<DoseEntry> pendingDoses = new ArrayList<>();
    private final Date startDate;
    final int segmentUsageCount;
    final List<DoseRecord> currentDoses;
    private final Date currentDate;
    final int currentDoseCount;
    private boolean complete;
    private DoseEntry singleDose;

    public DoseLogParser(Date date, int segmentUsageCount, List<DoseRecord> currentDoses, Date now) {
        ThreadUtil.runOnMainThread(
                () -> logStart(date, segmentUsageCount, currentDoses));

        if (null == currentDoses)
            throw new IllegalArgumentException("Current doses can not be null");

        this.startDate = date;
        this.segmentUsageCount = segmentUsageCount;
        this.currentDoses = Collections.unmodifiableList(currentDoses);
        this.currentDate = now;
        // Number of consecutive matches that ends parsing, capped at 5: with 8 known doses 5
        // matches suffice, while with 2 both must match.
        this.currentDoseCount = Math.min(5, currentDoses.size());
    }


    /**
     * Used only for error-status doses. The first such dose gets the current time, and a later one
     * gets the last dose's time minus 1000 ms.
     */
    private void addDose(DoseEntry dose) {
        if (doses.isEmpty()) {
            dose.setDoseTime(new Date());
        } else {
            final DoseEntry existingDose = doses.get(doses.size() - 1);

            /* One second before the previously added dose */
            dose.setDoseTime(new Date(existingDose.getDate().getTime() - 1000));
        }
        doses.add(dose);
    }

    private static void logFullLog(ArrayList completeLog) {
        Log.d(TAG, "COMPLETE LOG size: " + completeLog.size());
    }

    private static void logStart(Date date, int segmentUsageCount, List currentDoses) {
        Log.d(TAG, String.format("DoseLogParser dateStart: %s, segmentUsageCount: %s, currentDoses: %s",
                date,
                segmentUsageCount,
                currentDoses));
    }


    private boolean isPendingDose(DoseEntry dose) {
        if (this.currentDoses.isEmpty()) {
            return false;
        }

        final int numPending = pendingDoses.size(); // Size before adding new candidate
        // Compares against the known dose at index pendingDoses.size(), so matches must appear
        // consecutively in currentDoses order: with known [A, B], parsing A then B fills pending
        // as [A] then [A, B].
        return numPending < currentDoses.size()
                && dose.isSameDoseAs(currentDoses.get(numPending));
    }

    DoseLog buildDoseLog() {
        if (!isComplete()) {
            return null;
        }

        ArrayList completeLog = new ArrayList<>(getDoses());
        completeLog.addAll(currentDoses);
        ThreadUtil.runOnMainThread(() -> logFullLog(completeLog));
        return new DoseLog(completeLog, new Date());
    }

    DoseEntry getSingleDose() {
        if (!isComplete()) {
            return null;
        }

        return singleDose;
    }

    public List<DoseEntry> getDoses() {
        return new ArrayList<>(doses);
    }

    public boolean isComplete() {
        return complete;
    }

    public DoseLogParser parse(ByteArray dataFromNfcTag) {
        // Once complete, further data is ignored and the parser is returned unchanged.
        if (this.complete) return this;

        // Each record is 12 bytes and a trailing partial record is skipped, e.g. 30 bytes give 2
        // records; every call reads its chunk from offset 0.
        int numberOfDoses = dataFromNfcTag.length() / 12;

        ByteArrayReader doseLogReader = new ByteArrayReader(dataFromNfcTag);
        for (int i = 0; i < numberOfDoses; i++) {
            DoseEntry dose = DoseEntry.parse(startDate, doseLogReader.readBytes(12), currentDate);

            // With segmentUsageCount 1, the first all-VALID dose becomes the sole result in
            // singleDose and is not added to doses.
            if (segmentUsageCount == 1 && dose.hasOnlyValidStatus()) {
                singleDose = dose;
                complete = true;
            } else if (isPendingDose(dose)) {
                pendingDoses.add(dose);

                // Stops on reaching currentDoseCount matches, or when the matched dose carries an
                // error bit.
                if (pendingDoses.size() == currentDoseCount || dose.hasErrorStatus()) {
                    complete = true;
                }
            } else {
                // A non-matching dose breaks the run, so earlier matches become ordinary doses and
                // matching restarts at the first known dose.
                this.doses.addAll(pendingDoses);
                pendingDoses.clear();

                if (dose.hasErrorStatus()) {
                    /* A dose in an error state is added and ends the parsing */
                    addDose(dose);
                    complete = true;
                } else {
                    doses.add(dose);
                    if (doses.size() >= this.segmentUsageCount) {
                        complete = true;
                    }
                }
            }
            if (complete) {
                break;
            }
        }

        return this;
    }
}
