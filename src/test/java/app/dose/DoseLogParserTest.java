package app.dose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.novo.DoseRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives DoseLogParser the way RalneNexSession.transferTrigSegments does: construct it with the
 * clock start, segment usage count and known entries, feed chunks while !isComplete(), then
 * buildDoseLog(). (RalneNexSession itself imports classes missing from the sources, so it is not used.)
 */
@RunWith(RobolectricTestRunner.class)
public class DoseLogParserTest {

    private static final Date CLOCK_START = new Date(1_700_000_000_000L);

    /** One 12-byte record: int32 counter, 4 unit bytes (tenths in the last two), u16 reporter, u16 flags. */
    private static byte[] record(int seconds, int unitBytes, int reporter, int flags) {
        return ByteBuffer.allocate(12).putInt(seconds).putInt(unitBytes)
                .putShort((short) reporter).putShort((short) flags).array();
    }

    private static ByteArray chunk(byte[]... records) {
        ByteArray out = ByteArray.of();
        for (byte[] r : records) out = out.appendBytes(r);
        return out;
    }

    @Test
    public void parsesChunkedLogUntilSegmentUsageCountIsReached() {
        DoseLogParser parser = new DoseLogParser(CLOCK_START, 3, new ArrayList<>(), new Date());
        List<ByteArray> chunks = new ArrayList<>();
        chunks.add(chunk(record(100, 123, 0, 0), record(200, 50, 7, 0x0020)));
        // 4th record lies beyond segmentUsageCount and must be ignored
        chunks.add(chunk(record(300, 0x007FFFFF, 0, 0x0001), record(400, 10, 0, 0)));

        int i = 0;
        while (!parser.isComplete()) parser.parse(chunks.get(i++));
        assertEquals(2, i);

        List<DoseRecord> log = parser.buildDoseLog().getDoseRecords();
        assertEquals(3, log.size());
        int[] seconds = {100, 200, 300};
        float[] units = {12.3f, 5.0f, Float.NaN};
        int[] flags = {0, 0x0020, 0x0001};
        for (int k = 0; k < 3; k++) {
            DoseRecord d = log.get(k);
            assertEquals(seconds[k], d.getDoseCount());
            assertEquals(units[k], d.getUnits(), 0.0001f);
            assertEquals(flags[k], d.getStatusFlags());
            assertEquals(CLOCK_START.getTime() + seconds[k] * 1000L, d.getDate().getTime());
        }
        assertNull(parser.getSingleDose());
    }

    @Test
    public void aSingleUsePenKeepsItsOneValidDose() {
        DoseLogParser parser = new DoseLogParser(CLOCK_START, 1, new ArrayList<>(), new Date());

        parser.parse(chunk(record(100, 20, 0, 0)));
        assertTrue(parser.isComplete());
        DoseEntry single = parser.getSingleDose();
        assertNotNull(single);
        assertEquals(100, single.getDoseCount());
        assertEquals(2.0f, single.getUnits(), 0.0001f);
    }

    @Test
    public void flushedKnownDosesThatPassTheSegmentUsageCountEndParsing() {
        // the first two records read match the known doses; the third is new and flushes them,
        // so the parsed count goes from 0 to 3, past a segment usage count of 2
        List<DoseRecord> known = new ArrayList<>();
        known.add(new DoseEntry(100, 1.0f, 0, 0, new Date(), CLOCK_START));
        known.add(new DoseEntry(200, 2.0f, 0, 0, new Date(), CLOCK_START));
        known.add(new DoseEntry(300, 3.0f, 0, 0, new Date(), CLOCK_START));
        DoseLogParser parser = new DoseLogParser(CLOCK_START, 2, known, new Date());

        parser.parse(chunk(record(100, 10, 0, 0), record(200, 20, 0, 0), record(400, 40, 0, 0),
                record(500, 50, 0, 0)));
        assertTrue(parser.isComplete());
        assertEquals(3, parser.getDoses().size());
        assertEquals(400, parser.getDoses().get(2).getDoseCount());
    }

    @Test
    public void corruptedDoseEndsParsingAndPartialRecordIsDropped() {
        DoseLogParser parser = new DoseLogParser(CLOCK_START, 10, new ArrayList<>(), new Date());

        parser.parse(ByteArray.of(new byte[6])); // shorter than one record: nothing read
        assertFalse(parser.isComplete());
        assertTrue(parser.getDoses().isEmpty());

        // good dose, CRC-corrupted dose (0x0100), then a dose that must never be read
        parser.parse(chunk(record(100, 20, 0, 0), record(150, 0x007FFFFF, 0, 0x0100),
                record(200, 30, 0, 0)));
        assertTrue(parser.isComplete());
        List<DoseEntry> doses = parser.getDoses();
        assertEquals(2, doses.size());
        assertEquals(150, doses.get(1).getDoseCount());
        assertTrue(Float.isNaN(doses.get(1).getUnits()));
        // the error dose is re-stamped one second before the previous dose
        assertEquals(doses.get(0).getDate().getTime() - 1000, doses.get(1).getDate().getTime());
    }
}
