/*
 * Selects the tag's capabilities with a SELECT command that carries the encoded
 * CapabilitiesParams, and parses the response file into a CapabilitiesResponse.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import response.CapabilitiesParams;
import response.CapabilitiesResponse;
import response.ApduResponse;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class CapabilitiesRequest extends ApduRequest<CapabilitiesResponse> {

  private final CapabilitiesParams params;

  private CapabilitiesRequest(CapabilitiesParams params) {
    this.params = params;
  }

  public static CapabilitiesResponse fetch(NfcSession session, CapabilitiesParams params)
    throws ByteArrayException, IOException {

    return new CapabilitiesRequest(params).execute(session);
  }

  @Override
  protected ApduCommand<ApduResponse> buildRequest(NfcSession session) {
    // Among these requests, only this one uses select rather than updateBinary, and it sends
    // params.encode() directly, without an ApduHeader and without taking a message count from the
    // session.
    return ApduCommandBuilder.select("SELECT_CAPABILITIES", ApduResponse::new)
      .setHeader(ByteArray.fromInts(0, 12))
      .setData(params.encode())
      .build();
  }

  @Override
  protected CapabilitiesResponse parseResponse(ByteArray bytes) {
    return new CapabilitiesResponse(bytes);
  }

}
