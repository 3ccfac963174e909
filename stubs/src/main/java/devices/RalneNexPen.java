// Stand-in for a RalneNex insulin pen read over NFC: an NFC Forum Type 4 tag whose NDEF file carries
// IEEE 11073-20601 messages in "PHD" records. It holds a system id, a firmware version and a dose log
// that a test gives it, and answers each command APDU that the app's NFC code sends, computed from
// the request and its own state: SELECT of the NDEF application, the capability container and the
// NDEF file, READ BINARY and UPDATE BINARY. Once the NDEF file is selected the pen offers its
// association request there; each PHD message the app writes into the file is answered by the next
// message the pen puts there: the configuration, the MDS attributes (model with the firmware
// version, relative time), the segment info, the trigger-segment reply and the segment data with the
// doses, newest first. It reaches the app as a tag discovered in reader mode through Robolectric's
// NfcAdapter shadow (reached by reflection, as Robolectric is on the test class path only); the test
// support's IsoDep shadow hands each APDU to the pen in the field.
package devices;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class RalneNexPen {

    /** A dose in the log: when it was given and how many units (to a tenth). */
    public record Dose(Calendar time, double units) { }

    private static final byte[] NDEF_APP = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final int CC_FILE = 0xE103;
    private static final int NDEF_FILE = 0xE104;
    private static final int MAX_NDEF = 0x0200;
    private static final int DOSES_PER_REPORT = 16;
    private static final int PM_STORE = 0x0100;
    private static final int CONFIG_ID = 0x400A;
    /** The pen counts its time in seconds from this start (2020-01-01 UTC). */
    private static final long CLOCK_START = 1_577_836_800_000L;

    private static RalneNexPen inField;

    private final long systemId;
    private final String firmware;
    private final List<Dose> log = new ArrayList<>();
    private int selected;
    private byte[] ndef = new byte[2];
    private int invokeId;
    /** Index of the next dose to report while a segment transfer runs, else -1. */
    private int next = -1;

    public RalneNexPen(long systemId, String firmware, Dose... doses) {
        this.systemId = systemId;
        this.firmware = firmware;
        inject(doses);
    }

    /** Doses given with the pen, kept newest first. */
    public void inject(Dose... doses) {
        log.addAll(List.of(doses));
        log.sort(Comparator.comparing((Dose d) -> d.time().getTimeInMillis()).reversed());
    }

    /** The pen held to the phone: the one that the IsoDep of the discovered tag talks to. */
    public static RalneNexPen inField() {
        return inField;
    }

    /**
     * Holds the pen to the phone: reader mode discovers its tag (ISO-DEP, the system id as its UID)
     * on a thread of its own, as the NFC stack does; the returned thread ends with the app's
     * handling of the tag.
     */
    public Thread touch(Context context) {
        inField = this;
        Tag tag = Tag.createMockTag(ByteBuffer.allocate(8).putLong(systemId).array(),
                new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        Object adapter = shadow(NfcAdapter.getDefaultAdapter(context));
        Thread field = new Thread(() -> {
            try {
                adapter.getClass().getMethod("dispatchTagDiscovered", Tag.class).invoke(adapter, tag);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        field.start();
        return field;
    }

    /** One command APDU (CLA INS P1 P2 [Lc data] [Le]) in, its response APDU (data, SW1 SW2) out. */
    public synchronized byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (ins) {
            case 0xA4: // SELECT by name (P1 04) or by file id
                if (p1p2 >> 8 == 0x04) {
                    selected = 0;
                    return Arrays.equals(data, NDEF_APP) ? status(0x9000) : status(0x6A82);
                }
                selected = u16(data, 0);
                if (selected == NDEF_FILE) {
                    next = -1;
                    ndef = file(0x80, associationRequest());
                }
                return status(selected == CC_FILE || selected == NDEF_FILE ? 0x9000 : 0x6A82);
            case 0xB0: { // READ BINARY at offset P1P2, Le bytes
                byte[] file = selected == CC_FILE ? capabilityContainer() : ndef;
                int end = Math.min(file.length, p1p2 + (apdu[apdu.length - 1] & 0xFF));
                return new Out().bytes(Arrays.copyOfRange(file, p1p2, end)).u16(0x9000).toByteArray();
            }
            case 0xD6: // UPDATE BINARY at offset P1P2
                ndef = Arrays.copyOf(ndef, Math.max(ndef.length, p1p2 + data.length));
                System.arraycopy(data, 0, ndef, p1p2, data.length);
                answer();
                return status(0x9000);
            default:
                return status(0x6D00);
        }
    }

    /**
     * The NDEF file now holds the app's message. A PHD record (short record "PHD", payload: the PHD
     * header with the message counter, then the APDU) is answered by the pen's next message with the
     * following counter; any other record (the app's empty one after reading) stays.
     */
    private void answer() {
        if (ndef.length < 9 || (ndef[2] & 0x07) != 1 || !"PHD".equals(new String(ndef, 5, 3, StandardCharsets.US_ASCII))) return;
        int counter = ndef[8] & 0x0F;
        byte[] request = Arrays.copyOfRange(ndef, 9, 8 + (ndef[4] & 0xFF));
        ndef = file(0x80 | (counter + 1) & 0x0F, reply(request));
    }

    /** The pen's answer to one APDU of the app; empty when it has nothing to say. */
    private byte[] reply(byte[] request) {
        if (request.length == 0) return next >= 0 && next < log.size() ? segmentData() : new byte[0];
        if (u16(request, 0) == 0xE300) return u16(request, 4) == 3 ? configuration() : new byte[0];
        int invoke = u16(request, 6);
        switch (u16(request, 8)) {
            case 0x0103: // get: the MDS attributes
                return prst(invoke, 0x0203, mdsAttributes());
            case 0x0107: // confirmed action on the PM-store
                if (u16(request, 14) == 0x0C0D) return prst(invoke, 0x0207, segmentInfo());
                int segment = u16(request, 18);
                next = segment == 0 ? 0 : -1;
                return prst(invoke, 0x0207, new Out().u16(PM_STORE).u16(0x0C1C).u16(4).u16(segment).u16(segment == 0 ? 0 : 1));
            case 0x0201: // the app confirms an event report: a segment-data confirmation asks for more
                if (u16(request, 18) == 0x0D21) {
                    next = (u16(request, 32) & 0x0080) != 0 ? ByteBuffer.wrap(request, 24, 4).getInt()
                            + ByteBuffer.wrap(request, 28, 4).getInt() : -1;
                    return next >= 0 && next < log.size() ? segmentData() : new byte[0];
                }
                return new byte[0];
            default:
                return new byte[0];
        }
    }

    /** AARQ: assoc-version, one data protocol (20601) with the agent's PhdAssociationInformation. */
    private byte[] associationRequest() {
        Out info = new Out().u32(0x80000000).u16(0x8000).u32(0x80000000).u32(0).u32(0x00800000)
                .u16(8).bytes(ByteBuffer.allocate(8).putLong(systemId).array()).u16(CONFIG_ID).u32(0x00010100).u32(0);
        Out body = new Out().u32(0x80000000).u16(1).u16(info.size() + 4).u16(20601).u16(info.size()).bytes(info.toByteArray());
        return new Out().u16(0xE200).u16(body.size()).bytes(body.toByteArray()).toByteArray();
    }

    /** MDC_NOTI_CONFIG: one object, the PM-store (class 61, handle 0x0100) with its one segment. */
    private byte[] configuration() {
        Out attributes = new Out().u16(2385).u16(2).u16(1);
        Out object = new Out().u16(61).u16(PM_STORE).u16(1).u16(attributes.size()).bytes(attributes.toByteArray());
        Out report = new Out().u16(CONFIG_ID).u16(1).u16(object.size()).bytes(object.toByteArray());
        return prst(invokeId++, 0x0101, new Out().u16(0).u32(0xFFFFFFFF).u16(0x0D1C).u16(report.size()).bytes(report.toByteArray()));
    }

    /** MDS attributes: the model (firmware version, model name) and the time in seconds since its clock start. */
    private Out mdsAttributes() {
        Out model = new Out().string(firmware).string("RalneNex 6");
        Out attributes = new Out().u16(2344).u16(model.size()).bytes(model.toByteArray())
                .u16(2447).u16(4).u32((int) ((System.currentTimeMillis() - CLOCK_START) / 1000));
        return new Out().u16(0).u16(2).u16(attributes.size()).bytes(attributes.toByteArray());
    }

    /** The PM-store's one segment (instance 0): its instance number and how many doses it holds. */
    private Out segmentInfo() {
        Out attributes = new Out().u16(2338).u16(2).u16(0).u16(2427).u16(4).u32(log.size());
        Out segment = new Out().u16(0).u16(2).u16(attributes.size()).bytes(attributes.toByteArray());
        return new Out().u16(PM_STORE).u16(0x0C0D).u16(segment.size() + 4).u16(1).u16(segment.size()).bytes(segment.toByteArray());
    }

    /**
     * MDC_NOTI_SEGMENT_DATA from dose {@code next} on: 12 bytes a dose (seconds since the clock start,
     * units in tenths, status reporter, status flags), first and last entry marked in the status.
     */
    private byte[] segmentData() {
        int count = Math.min(DOSES_PER_REPORT, log.size() - next);
        Out entries = new Out();
        for (Dose dose : log.subList(next, next + count)) {
            entries.u32((int) ((dose.time().getTimeInMillis() - CLOCK_START) / 1000)).u32((int) Math.round(dose.units() * 10)).u16(0).u16(0);
        }
        int status = (next == 0 ? 0x8000 : 0) | (next + count == log.size() ? 0x4000 : 0);
        Out info = new Out().u16(0).u32(next).u32(count).u16(status).u16(entries.size()).bytes(entries.toByteArray());
        return prst(invokeId++, 0x0101, new Out().u16(PM_STORE).u32(0xFFFFFFFF).u16(0x0D21).u16(info.size()).bytes(info.toByteArray()));
    }

    /** PRST APDU: octet string of the data APDU (invoke id, operation choice, its length, the operation). */
    private static byte[] prst(int invoke, int choice, Out operation) {
        Out data = new Out().u16(invoke & 0xFFFF).u16(choice).u16(operation.size()).bytes(operation.toByteArray());
        return new Out().u16(0xE700).u16(data.size() + 2).u16(data.size()).bytes(data.toByteArray()).toByteArray();
    }

    /** NLEN, then one short NFC Forum well-known record of type "PHD": PHD header byte, APDU. */
    private static byte[] file(int header, byte[] apdu) {
        Out record = new Out().u8(0xD1).u8(3).u8(apdu.length + 1).bytes("PHD".getBytes(StandardCharsets.US_ASCII)).u8(header).bytes(apdu);
        return new Out().u16(record.size()).bytes(record.toByteArray()).toByteArray();
    }

    /** CCLEN, mapping version 2.0, MLe, MLc, then the NDEF File Control TLV (file id, size, free access). */
    private static byte[] capabilityContainer() {
        return new Out().u16(15).u8(0x20).u16(0xFF).u16(0xFF).u8(4).u8(6).u16(NDEF_FILE).u16(MAX_NDEF).u8(0).u8(0).toByteArray();
    }

    private static byte[] status(int sw) {
        return new Out().u16(sw).toByteArray();
    }

    private static int u16(byte[] b, int at) {
        return b.length < at + 2 ? -1 : (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }

    private static Object shadow(Object real) {
        try {
            return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric shadows are needed", e);
        }
    }

    /** Big-endian writer (MDER). */
    private static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out u32(int v) {
            return u16(v >>> 16).u16(v);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out string(String s) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            return u16(b.length).bytes(b);
        }
    }
}
