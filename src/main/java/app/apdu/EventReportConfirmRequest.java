/*
 * Sends a fixed confirmation of an event report and returns the tag's reply as a plain ApduHeader.
 * The request holds no fields, so one shared instance serves every call.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;

import response.ApduResponse;

import ieee.phd.protocol.ApduType;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class EventReportConfirmRequest extends ApduRequest<ApduHeader> {

  private EventReportConfirmRequest() {
    // Singleton
  }

  private static final EventReportConfirmRequest instance = new EventReportConfirmRequest();

  public static ApduHeader fetch(NfcSession session)
    throws ByteArrayException, IOException {

    return instance.execute(session);
  }

  @Override
  protected ApduCommand<ApduResponse> buildRequest(NfcSession session) {
    // The payload is constant and not taken from the report being confirmed, so only the message
    // count differs between calls.
    ByteArray state = ByteArray.fromInts(
      0, 20, 0, 0, 2, 1, 0, 14, 0, 0, 255,
      255, 255, 255, 13, 28, 0, 4, 64, 10, 0, 0);

    // The message count is read from the session on each build, so sharing the instance does not
    // share a count.
    ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), state);

    return ApduCommandBuilder.updateBinary("CONFIRM EVENT REPORT", ApduResponse::new)
      .setDataFromTlv(content)
      .build();
  }

  @Override
  protected ApduHeader parseResponse(ByteArray bytes) {
    return new ApduHeader(bytes);
  }

}
