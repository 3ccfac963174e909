/*
 * Wraps one IsoDep connection and tracks the message counter carried in each request and response.
 * Simple APDUs, such as application select and capability reads, are sent directly. Every other
 * exchange is delegated to a request class that receives this session as its argument. The counter
 * starts at -1 and must be set by resetMessageCount or by an accepted response before
 * nextMessageCount works. After that, each request moves it from even to odd and each validated
 * response moves it back to even.
 */
package nfc.apdu;

import android.nfc.tech.IsoDep;

import app.apdu.AssociationRequest;
import app.apdu.CapabilitiesRequest;
import app.apdu.EventReportConfirmRequest;
import app.apdu.MdsAttributesRequest;
import app.apdu.SegmentInfoRequest;
import app.apdu.SegmentRequest;
import app.apdu.SegmentTriggerRequest;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ConfirmedEventReport;
import app.mdc.MdsAttributeResponse;
import app.mdc.PhdData;
import app.mdc.SegmentInfoResponse;
import app.mdc.SegmentTriggerResponse;

import response.ApduResponse;
import response.CapabilitiesParams;
import response.CapabilitiesResponse;

import java.io.IOException;

public class NfcSession {

    private final IsoDep isoDep;
    /**
     * Holds 0 to 15 once set; an odd value means a request was counted and its response is still
     * awaited.
     */
    private int messageCount = -1;

    public NfcSession(final IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public void process(final PhdData phdRequest) throws ByteArrayException, IOException {
        SegmentRequest request = new SegmentRequest(phdRequest);
        request.sendAbort(this);
    }

    public CapabilitiesResponse transceiveCommand(final CapabilitiesParams capabilities) throws ByteArrayException, IOException {
        return CapabilitiesRequest.fetch(this, capabilities);
    }

    public ApduResponse selectApp(final String appId) throws ByteArrayException, IOException {
        // Sends header 04 00, the space-separated hex appId as data and a trailing Le of 00; the
        // reply is wrapped as a plain ApduResponse.
        return ApduCommandBuilder
                .select("APP_SELECT", ApduResponse::new)
                .setHeader(ByteArray.fromInts(0x04, 0x00))
                .setData(ByteArray.fromSplitHex(appId, " "))
                .setExpectedLength(0)
                .build()
                .transmit(isoDep);
    }

    public void initialize() throws ByteArrayException, IOException {
        EventReportConfirmRequest.fetch(this);
    }

    public ConfirmedEventReport exchange(final CapabilitiesResponse capabilitiesResponse) throws ByteArrayException, IOException {
        return AssociationRequest.fetch(this, capabilitiesResponse);
    }

    public IsoDep getIsoDep() {
        return isoDep;
    }

    public MdsAttributeResponse readInfo() throws ByteArrayException, IOException {
        return new MdsAttributesRequest().execute(this);
    }

    public SegmentInfoResponse readSignature() throws ByteArrayException, IOException {
        return SegmentInfoRequest.fetch(this);
    }

    public PhdData sendRequest(final PhdData request) throws ByteArrayException, IOException {
        return new SegmentRequest(request).execute(this);
    }

    public SegmentTriggerResponse sendChallenge(final SegmentInfoResponse segmentInfoResponse) throws ByteArrayException, IOException {
        return SegmentTriggerRequest.fetch(this, segmentInfoResponse);
    }

    public CapabilitiesParams readCapabilities() throws ByteArrayException, IOException {
        return ApduCommand.CAPABILITIES_READ.transmit(isoDep);
    }

    public ApduResponse selectCapabilityContainer() throws ByteArrayException, IOException {
        return ApduCommand.CAPABILITY_CONTAINER_SELECT.transmit(isoDep);
    }

    public void validateResponseCount(final int phdCount) {
        // Values above 0x8F cannot carry link control 8 with a four-bit count, so they are
        // rejected before the nibbles are split.
        if (phdCount > 0x8F) {
            throw new IllegalArgumentException("Message count from response invalid: " + phdCount);
        }
        // The high nibble must be 8, and the low nibble must be an even count one past the last
        // request, with 0xF wrapping to 0. After request 1, a response of 0x82 passes and sets
        // messageCount to 2. While messageCount is still -1, only 0x80 is accepted.
        final int linkControl = phdCount >> 4;
        if (linkControl != 0x8) {
            throw new IllegalArgumentException("Unexpected link control: " + linkControl);
        }
        final int nextMessageCount = phdCount & 0xF;
        if ((nextMessageCount & 1) != 0) {
            throw new IllegalStateException("Current session not in response state. Current message count: " + messageCount);
        }
        final int expectedNextCount = messageCount == 0xF ? 0 : messageCount + 1;
        if (expectedNextCount != nextMessageCount) {
            throw new IllegalStateException(String.format("Current session not in response state message expectedNextCount: %s, nextMessageCount %s, phdCount: %s", expectedNextCount, nextMessageCount, phdCount));
        }
        messageCount = expectedNextCount;
    }

    public void resetMessageCount() {
        messageCount = 0;
    }

    /**
     * Works only from an even count. From 0 it stores 1 and returns 0x81, and from 0xE it stores
     * 0xF and returns 0x8F. A second call before a response is validated throws.
     */
    public int nextMessageCount () {
        if (messageCount == -1) {
            throw new IllegalStateException("Message count not initialized by agent");
        }
        else if ((messageCount & 1) == 1) {
            throw new IllegalStateException("Message count not in request state");
        }
        messageCount = messageCount + 1;
        return messageCount | 0x80;
    }

}
