/*
 * Asks the tag for its MDS attributes with a fixed payload and parses the reply as
 * MdsAttributeResponse. It has no fetch helper, so callers construct it and call execute.
 */
package app.apdu;

import app.dose.ByteArray;

import app.mdc.ApduHeader;
import app.mdc.MdsAttributeResponse;

import response.ApduResponse;

import ieee.phd.protocol.ApduType;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

public class MdsAttributesRequest extends ApduRequest<MdsAttributeResponse> {

  @Override
  protected ApduCommand<ApduResponse> buildRequest(NfcSession session) {
    ByteArray data = ByteArray.fromInts(
      0, 12, 0, 5, 1, 3, 0,
      6, 0, 0, 0, 0, 0, 0);

    ApduHeader content = new ApduHeader(ApduType.PresentationAPDU, session.nextMessageCount(), data);

    // Among the updateBinary requests here, only this one sets an explicit (0, 0) header alongside
    // the TLV content.
    return ApduCommandBuilder.updateBinary("Get MDS Attributes", ApduResponse::new)
      .setHeader(ByteArray.fromInts(0, 0))
      .setDataFromTlv(content)
      .build();
  }

  @Override
  protected MdsAttributeResponse parseResponse(ByteArray bytes) {
    return new MdsAttributeResponse(bytes);
  }

}
