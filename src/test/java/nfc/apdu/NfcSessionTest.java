/*
 * Feeds prepared tag responses through ShadowIsoDep and reads them through ApduCommand and
 * NfcSession. The first test checks that transmit accepts a reply only when it ends in status 90
 * 00, and that it returns the data without those bytes. The second builds a segment-data event
 * report layer by layer with prependLength and wraps it in an NDEF record of type PHD. It queues
 * the responses for one request and reply, parses the returned data into doses with DoseLogParser,
 * and checks the bytes of ReportEncoder's confirmation.
 */
package nfc.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.tech.IsoDep;

import app.dose.ByteArray;
import app.dose.ByteArrayException;
import app.dose.DoseEntry;
import app.dose.DoseLogParser;
import app.mdc.PhdData;
import app.mdc.ReportEncoder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * The pen's replies as the tag returns them (response data plus SW1 SW2), read through the
 * session's APDU commands.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcSessionTest {

    private static byte[] bytes(int... values) {
        return ByteArray.fromInts(values).toByteArray();
    }

    /**
     * Appends status words 90 00 after the data, as the tag ends a successful reply.
     */
    private static ByteArray withStatus(ByteArray data) {
        return data.appendInts(0x90, 0x00);
    }

    @Test
    public void onlyStatus9000ReturnsTheResponseData() throws Exception {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowIsoDep tag = Shadow.extract(isoDep);

        tag.setTransceiveResponse(bytes(0x01, 0x2C, 0x90, 0x00));
        // 0x012C is 300, so the length comes from the data bytes alone, not the status words.
        assertEquals(300, ApduCommand.FILE_LENGTH_READ.transmit(isoDep).getLength());

        // capability container: CCLEN, version, MLe, MLc, NDEF File Control TLV with file id E1 04
        tag.setTransceiveResponse(bytes(0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34,
                0x04, 0x06, 0xE1, 0x04, 0x00, 0xFF, 0x00, 0x00, 0x90, 0x00));
        // encode yields only the two file-id bytes of the NDEF File Control TLV.
        assertEquals(ByteArray.fromInts(0xE1, 0x04), ApduCommand.CAPABILITIES_READ.transmit(isoDep).encode());

        for (byte[] refused : Arrays.asList(bytes(0x6A, 0x82), bytes(0x01, 0x2C, 0x62, 0x82), bytes(0x90))) {
            // Each refused reply must raise ByteArrayException; fail names the reply that was
            // accepted.
            tag.setTransceiveResponse(refused);
            try {
                ApduCommand.FILE_LENGTH_READ.transmit(isoDep);
                fail("accepted " + Arrays.toString(refused));
            } catch (ByteArrayException expected) {
                // file not found, a warning status, no status words
            }
        }
    }

    @Test
    public void segmentDataIsReadIntoDosesAndConfirmedWithItsDescriptor() throws Exception {
        ByteArray entries = ByteArray.of()
                .appendInts(0, 0, 0, 100, 0, 0, 0, 123, 0, 0, 0, 0)   // 100 s, 12.3 units
                .appendInts(0, 0, 0, 200, 0, 0, 0, 50, 0, 0, 0, 0);   // 200 s, 5.0 units
        ByteArray descriptor = ByteArray.fromInts(0x00, 0x10)      // segm-instance 16
                .appendInts(0, 0, 0, 4)                             // entry index 4
                .appendInts(0, 0, 0, 2)                             // entry count 2
                .appendInts(0x80, 0x00)                             // first entry
                .append(entries.prependLength());
        ByteArray report = ByteArray.fromInts(0x01, 0x00)           // obj-handle
                .appendInts(0xFF, 0xFF, 0xFF, 0xFF)                 // event time
                .appendInts(0x0D, 0x21)                             // MDC_NOTI_SEGMENT_DATA
                .append(descriptor.prependLength());
        ByteArray data = ByteArray.fromInts(0x00, 0x07)             // invoke id
                .appendInts(0x01, 0x01)                             // roiv-cmip-confirmed-event-report
                .append(report.prependLength());
        ByteArray apdu = ByteArray.fromInts(0xE7, 0x00).append(data.prependLength().prependLength());
        // Short NDEF record with a three-byte type; the payload length is apdu.length() + 1
        // because the 0x82 byte after the type is part of the payload.
        ByteArray ndef = ByteArray.fromInts(0xD1, 0x03, apdu.length() + 1, 'P', 'H', 'D', 0x82).append(apdu);

        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowIsoDep tag = Shadow.extract(isoDep);
        // Responses are consumed one per transceive in this order, so the queue has to follow the
        // session's command sequence.
        tag.setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(
                bytes(0x90, 0x00),                                          // UPDATE BINARY of the request
                withStatus(ByteArray.fromIntTrimmed(ndef.length(), 2)).toByteArray(), // NLEN
                withStatus(ndef).toByteArray(),                             // READ BINARY of the reply
                bytes(0x90, 0x00))));                                       // NDEF_UPDATE
        NfcSession session = new NfcSession(isoDep);
        session.resetMessageCount();

        PhdData segment = session.sendRequest(null);

        // parse returns the parser itself, so completeness and doses are read from the same
        // object.
        DoseLogParser parser = new DoseLogParser(new Date(0), 2, new ArrayList<>(), new Date())
                .parse(segment.getData());
        assertTrue(parser.isComplete());
        List<DoseEntry> doses = parser.getDoses();
        // The first entry's leading value 100 is reported as its dose count.
        assertEquals(100, doses.get(0).getDoseCount());
        assertEquals(12.3f, doses.get(0).getUnits(), 0.0001f);
        assertEquals(5.0f, doses.get(1).getUnits(), 0.0001f);

        // the confirmation repeats invoke id, object handle, instance, entry index and count
        ByteArray confirmation = ByteArray.fromInts(0x00, 0x07, 0x02, 0x01, 0x00, 0x16, 0x01, 0x00,
                0xFF, 0xFF, 0xFF, 0xFF, 0x0D, 0x21, 0x00, 0x0C, 0x00, 0x10,
                0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x02, 0x80, 0x80).prependLength();
        // The confirmation must match byte for byte, including its outer length prefix.
        assertEquals(confirmation, ReportEncoder.forLargeTag(segment, 0x80).encode());
    }
}
