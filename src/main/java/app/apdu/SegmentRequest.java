/*
 * Sends data segments to the tag and reads the reply as a new PhdData. With data, it resets the
 * data and sends it through a large-tag encoder; with null, it sends an empty header that has no
 * APDU type and waits before reading. sendAbort sends a small-tag encoding of the same data and
 * reads nothing back.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;
import app.mdc.PhdData;
import app.mdc.ReportEncoder;

import response.ApduResponse;

import ieee.phd.protocol.ApduType;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class SegmentRequest extends ApduRequest<PhdData> {

  private final PhdData phd;
  private final long delayMillis;

  public SegmentRequest(PhdData phd) {
    this.phd = phd;
    // Only the empty request waits, 100 ms; a request carrying data reads the reply at once.
    this.delayMillis = phd == null ? 100L : 0;
  }

  @Override
  protected ApduCommand<?> buildRequest(NfcSession session) {
    PhdData data = phd;

    ApduCommandBuilder builder;

    if (data == null) {
      ApduHeader content = new ApduHeader(null, session.nextMessageCount(), ByteArray.of());

      builder = ApduCommandBuilder.updateBinary("EMPTY PHD", ApduResponse::new)
        .setDataFromTlv(content);
    } else {
      // reset is called before each encode, here and in sendAbort, so both encodings start from
      // the same call sequence on the data.
      data.reset();
      ByteArray bytes = ReportEncoder.forLargeTag(phd, 128).encode();
      ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), bytes);

      builder = ApduCommandBuilder.updateBinary("NEXT SEGMENT", ApduResponse::new)
        .setDataFromTlv(content);
    }

    return builder.build();
  }

  @Override
  protected long getDelay() {
    return delayMillis;
  }

  /**
   * phd is used directly, so this throws NullPointerException for a request built with null.
   * Unlike execute, it reads no reply, runs no count check and sends no NDEF update.
   */
  public void sendAbort(NfcSession session) throws ByteArrayException, IOException {
    phd.reset();

    ByteArray bytes = ReportEncoder.forSmallTag(phd, 128).encode();
    ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), bytes);

    ApduCommandBuilder.updateBinary("abort", ApduResponse::new)
      .setDataFromTlv(content)
      .build()
      .transmit(session.getIsoDep());
  }

  @Override
  protected PhdData parseResponse(ByteArray bytes) {
    return new PhdData(bytes);
  }

}
