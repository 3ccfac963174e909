/*
 * Describes one logged dose by its count, units, status bit flags and date, and decodes the flags
 * into a set of DoseStatus values. fromBits maps zero to VALID alone and otherwise collects each
 * nonzero flag whose bit is set.
 */
package app.novo;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public interface DoseRecord extends Serializable {
    int getDoseCount();

    float getUnits();

    int getStatusFlags();

    Date getDate();

    enum DoseStatus {
        VALID(0),
        ST_WARNING_EOL(0x0001),
        ST_SENSOR_ERR(0x0002),
        ST_INTERRUPTED_DOSE(0x0004),
        ST_RECOVERABLE_ERR(0x0008),
        ST_UNRECOVERABLE_ERR(0x0010, true),
        ST_BIG_DOSE(0x0020),
        ST_CRC_CORRUPTED(0x0100),
        ST_EXP_END_OF_LIFE(0x0200, true),
        ST_DOSE_IN_PROGRESS(0x400, true);

        public final int bitValue;
        /**
         * True only for the statuses built with the two-argument constructor; the one-argument
         * constructor passes false.
         */
        public final boolean fatal;

        DoseStatus(int bv, boolean fatal) {
            this.bitValue = bv;
            this.fatal = fatal;
        }

        DoseStatus(int bv) {
            this(bv, false);
        }

        public static Set<DoseStatus> fromBits(int b) {

            if (b == 0) {
                // Zero flags give a mutable set holding only VALID, which is never added on the
                // nonzero path.
                return new HashSet<>(Collections.singletonList(VALID));
            }

            Set<DoseStatus> status = new HashSet<>();

            for (DoseStatus s : DoseStatus.values()) {
                // VALID is skipped because a zero mask would pass isSetIn for any input. Example:
                // 0x0021 yields ST_WARNING_EOL and ST_BIG_DOSE.
                if (s.bitValue == 0) continue;

                if (s.isSetIn(b)) {
                    status.add(s);
                }
            }

            return status;
        }

        public boolean isSetIn(int b) {
            return (b & this.bitValue) == this.bitValue;
        }
    }
}
