/*
 * Starts the transfer of the segment described by a SegmentInfoResponse, using a confirmed action
 * of type MDC_ACT_SEG_TRIG_XFER, and parses the reply as SegmentTriggerResponse. A new request is
 * built for each fetch because it holds the segment.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;
import app.mdc.SegmentInfoResponse;
import app.mdc.SegmentTriggerResponse;

import response.ApduResponse;

import ieee.phd.protocol.ActionType;
import ieee.phd.protocol.ApduType;
import ieee.phd.protocol.Choice;
import ieee.phd.protocol.OperationCode;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class SegmentTriggerRequest extends ApduRequest<SegmentTriggerResponse> {

  private final SegmentInfoResponse segment;

  public SegmentTriggerRequest(SegmentInfoResponse segment) {
    this.segment = segment;
  }

  public static SegmentTriggerResponse fetch(NfcSession session, SegmentInfoResponse segment)
    throws ByteArrayException, IOException {

    return new SegmentTriggerRequest(segment).execute(session);
  }

  @Override
  protected ApduCommand<?> buildRequest(NfcSession session) {
    // The layout is a fixed prefix, the Choice, the object handle trimmed with width 2, the action
    // type, and the segment instance id trimmed with width 2 and wrapped in its own length prefix;
    // both ids come from the segment passed to the constructor.
    ByteArray data = ByteArray.fromInts(0x0000, 0x0024)
      .append(new Choice(OperationCode.roivCmipConfirmedAction, 0x0008).encode())
      .append(ByteArray.fromIntTrimmed(segment.getObjectHandle(), 2))
      .append(ActionType.MDC_ACT_SEG_TRIG_XFER.encode())
      .append(ByteArray.fromIntTrimmed(segment.getSegmentInstanceId(), 2)
        .prependLength());

    // As in SegmentInfoRequest, the outer length is added last so it covers everything appended
    // above.
    data = data.prependLength();

    // Each build takes a fresh message count from the session.
    ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), data);

    return ApduCommandBuilder.updateBinary("SEGMENT DATA TRIGGER", ApduResponse::new)
      .setDataFromTlv(content)
      .build();
  }

  @Override
  protected SegmentTriggerResponse parseResponse(ByteArray bytes) {
    return new SegmentTriggerResponse(bytes);
  }

}
