/*
 * Requests segment information through a confirmed action of type MDC_ACT_SEG_GET_INFO and parses
 * the reply as SegmentInfoResponse. The object handle and segment instance id in that response are
 * what SegmentTriggerRequest later encodes. One shared, stateless instance handles every call.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;
import app.mdc.SegmentInfoResponse;

import response.ApduResponse;

import ieee.phd.protocol.ActionType;
import ieee.phd.protocol.ApduType;
import ieee.phd.protocol.Choice;
import ieee.phd.protocol.OperationCode;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class SegmentInfoRequest extends ApduRequest<SegmentInfoResponse> {

  private SegmentInfoRequest() {
    // Singleton
  }

  private static final SegmentInfoRequest instance = new SegmentInfoRequest();

  public static SegmentInfoResponse fetch(NfcSession session) throws ByteArrayException, IOException {
    return instance.execute(session);
  }

  @Override
  protected ApduCommand<ApduResponse> buildRequest(NfcSession session) {
    // Nested blocks are built from the inside out: the innermost (0, 0) gets its length prefix
    // first, then the (0, 1) block that contains it gets its own, and both sit after the action
    // type.
    ByteArray data = ByteArray.fromInts(0x0000, 0x0014)
      .append(new Choice(OperationCode.roivCmipConfirmedAction, 0x000C).encode())
      .append(ByteArray.fromInts(0x0001, 0x0000))
      .append(ActionType.MDC_ACT_SEG_GET_INFO.encode())
      .append(ByteArray.fromInts(0, 1)
        .append(ByteArray.fromInts(0, 0).prependLength())
        .prependLength());

    // The outer length is added only after every part above is appended, so it covers all of them;
    // appending a part after this line would leave it outside that length.
    data = data.prependLength();

    ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), data);

    return ApduCommandBuilder.updateBinary("SEGMENT INFO", ApduResponse::new)
      .setDataFromTlv(content)
      .build();
  }

  @Override
  protected SegmentInfoResponse parseResponse(ByteArray bytes) {
    return new SegmentInfoResponse(bytes);
  }

}
