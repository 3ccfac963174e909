/*
 * Runs the NFC ISO-DEP exchange with a pen and keeps the latest RalneNex snapshot in deviceInfo.
 * openSession selects the application and reads capabilities, which yields the system id. It
 * rejects an unsupported pen or firmware, then stamps lastSyncTime. transferTrigSegments reuses
 * that handshake if it is under 300 clock units old, else reopens it. It then reads segment info,
 * triggers the dose-log transfer and feeds each PhdData chunk into a DoseLogParser until the
 * parser reports completion. Each step replaces deviceInfo with a copy built by its with… methods.
 */
package app.dose;

import android.nfc.tech.IsoDep;
import android.os.SystemClock;

import app.mdc.ConfirmedEventReport;
import app.mdc.MdsAttributeResponse;
import app.mdc.PhdData;
import app.mdc.SegmentInfoResponse;
import app.mdc.SegmentTriggerResponse;

import app.novo.RalneNexException;
import app.novo.Timestamped;

import response.CapabilitiesParams;
import response.CapabilitiesResponse;

import nfc.apdu.NfcSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class RalneNexSession {


    final NfcSession connection;
    private app.dose.RalneNex deviceInfo;
    /**
     * Injected so the freshness check can run against any clock; the one-argument constructor uses
     * SystemClock.elapsedRealtime, which counts milliseconds since boot.
     */
    private final ElapsedClock clock;
    /**
     * Stays 0 until an openSession passes the firmware check; while deviceInfo is null, isRecent
     * is false whatever this holds.
     */
    private long lastSyncTime = 0;

    RalneNexSession(NfcSession connection) {
        this(connection, SystemClock::elapsedRealtime);
    }

    RalneNexSession(NfcSession connection, ElapsedClock clock) {
        this.connection = connection;
        this.deviceInfo = null;
        this.clock =clock;
    }

    /**
     * Checks whether the device information was read and the last successful read happened
     * less than 300 ms (elapsed clock) ago.
     *
     * @return TRUE  - If device information is present and the last successful read is recent enough.
     *         FALSE - If no device information was read or the last successful read is too old.
     */
    private boolean isRecent() {
        long now = clock.now();
        // Example: lastSyncTime 1000 and now 1250 give 250, so the session is recent; at now 1300
        // the difference is 300 and a new session is opened.
        return deviceInfo != null && (now - lastSyncTime) < 300;
    }

    /**
     * Supplies the dose records of a previously synced state, which the parser receives as already
     * known records.
     */
    private static List segmentsOf(app.novo.RalneNex state) {
        return state.getDoseLog().getDoseRecords();
    }

    public static RalneNexSession fromTag(IsoDep isoDep) {
        NfcSession session = new NfcSession(isoDep);
        return new RalneNexSession(session);
    }

    /**
     * The steps must run in this order: app select, capability container, capability read, then
     * the transceive whose response carries the system id and is reused by exchange.
     */
    public app.dose.RalneNex openSession(Timestamped tNow) throws ByteArrayException, IOException {
        connection.selectApp("d2 76 00 00 85 01 01");
        connection.selectCapabilityContainer();
        CapabilitiesParams params = connection.readCapabilities();
        CapabilitiesResponse response = connection.transceiveCommand(params);
        // deviceInfo is set before the pen check so the withConfiguration call below builds on
        // this system-id snapshot.
        this.deviceInfo = app.dose.RalneNex.fromSystemIdBytes(response.getSystemId());
        if (!this.deviceInfo.isSupportedPen()) {
            throw new RalneNexException("SystemId not a valid ralnenex systemId", RalneNexException.ErrorCode.NOT_A_NOVO_PEN);
        }
        ConfirmedEventReport event = connection.exchange(response);
        connection.initialize();
        MdsAttributeResponse attr = connection.readInfo();
        PenDeviceInfo info = new PenDeviceInfo(event, attr);
        if (!SUPPORTED_FIRMWARE.contains(info.getFirmwareVersion())) {
            throw new RalneNexException(
                String.format("Firmware version %s is not supported", info.getFirmwareVersion()),
                RalneNexException.ErrorCode.UNSUPPORTED_FIRMWARE_VERSION);
        }
        // The timestamp is taken once the firmware is accepted, so a rejected session never
        // counts as recent.
        lastSyncTime = clock.now();
        // Treats capacity as seconds before tNow: capacity 600 at tNow 1,000,000 ms gives a start
        // of 400,000 ms; the 1000L keeps the product in long arithmetic.
        Date lastStart = new Date(tNow.getTimeMillis() - info.getCapacity() * 1000L);
        this.deviceInfo = deviceInfo.withConfiguration(info, lastStart);
        return this.deviceInfo;
    }

    /**
     * Firmware strings must match one of these exactly.
     */
    private static final List<String> SUPPORTED_FIRMWARE = Collections.unmodifiableList(
        Arrays.asList(
            "01.08.00",
            "01.08.01"));

    /**
     * Closing only a connected tag lets disconnect be called repeatedly; connect below does the
     * same for opening.
     */
    public void disconnect() throws IOException {
        if (connection.getIsoDep().isConnected())
            connection.getIsoDep().close();
    }

    public void connect() throws IOException {
        if (!connection.getIsoDep().isConnected())
            connection.getIsoDep().connect();
    }

    public app.dose.RalneNex transferTrigSegments(app.novo.RalneNex syncdState, Timestamped tNow) throws ByteArrayException, IOException {
        // A recent openSession already filled deviceInfo and getLastInternalClockStart, so the
        // handshake is skipped.
        if (!isRecent()) {
            // no recent session, open a new one
            openSession(tNow);
        }

        // A null syncdState becomes an empty list, so the parser always gets a non-null record
        // list.
        List ts = Optional.ofNullable(syncdState)
                .map(RalneNexSession::segmentsOf)
                .orElse(new ArrayList<>());

        SegmentInfoResponse sgmtInfo = connection.readSignature();
        // Built before the trigger so isComplete can bound the read loop by the segment usage
        // count and the known records.
        DoseLogParser counter = new DoseLogParser(deviceInfo.getLastInternalClockStart(), sgmtInfo.getSegmentUsageCount(),
                ts, new Date(tNow.getTimeMillis()));
        SegmentTriggerResponse status = connection.sendChallenge(sgmtInfo);
        // Any status other than SUCCESS aborts before a single data request is sent.
        if (status.getStatus() != SegmentTriggerResponse.Status.SUCCESS) {
            throw new RalneNexException("Invalid status from trig segment data response. Status: " + status.getStatus(),
                    RalneNexException.ErrorCode.DOSE_LOG_NOT_AVAILABLE);
        }

        PhdData prevResp = null;
        // Each request passes the previous response, null on the first pass; if the parser is
        // complete at once, no request is sent.
        while (!counter.isComplete()) {
            prevResp = connection.sendRequest(prevResp);
            counter.parse(prevResp.getData());
        }
        // prevResp is null only when the loop never ran, and then there is no response to process.
        if (prevResp != null) {
            connection.process(prevResp);
        }

        // Both the parsed log and the single latest dose are stored in the snapshot that is
        // returned.
        this.deviceInfo = deviceInfo.withDoseLog(counter.buildDoseLog()).withLatestDose(counter.getSingleDose());
        return deviceInfo;
    }
}
