/*
 * Builds the association response sent after the tag's capabilities are known, echoing the
 * protocol fields of a CapabilitiesResponse, and parses the tag's reply as a ConfirmedEventReport.
 * The constructor is private, so fetch is the way in, and it creates a new request for each call.
 */
package app.apdu;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;
import app.mdc.ConfirmedEventReport;

import response.ApduResponse;
import response.CapabilitiesResponse;

import ieee.phd.protocol.ApduType;
import ieee.phd.protocol.AssociationResult;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

public class AssociationRequest extends ApduRequest<ConfirmedEventReport> {

  private final CapabilitiesResponse params;

  private AssociationRequest(CapabilitiesResponse params) {
    this.params = params;
  }

  public static ConfirmedEventReport fetch(NfcSession session, CapabilitiesResponse params)
    throws ByteArrayException, IOException {

    return new AssociationRequest(params).execute(session);
  }

  @Override
  protected ApduCommand<ApduResponse> buildRequest(NfcSession session) {
    ByteArray prefs = ByteArray.fromInts(0x80, 0, 0, 0);

    // Fields are appended without tags of their own, so the order of these calls is the encoded
    // layout: the result code, the echoed version and rule fields, the functional units and system
    // type, the preferences, the system id, the config id in reversed byte order, and ten zero
    // bytes.
    ByteArray data = ByteArray.fromInts(0, AssociationResult.ACCEPTED_UNKNOWN_CONFIG.code)
      .append(params.getProtocolVersion())
      .append(params.getEncodingRules())
      .append(params.getNomenclatureVersion())
      .appendInts(0x80, 0)
      .append(params.getFunctionalUnits())
      .append(params.getSystemType())
      .append(prefs)
      .append(params.getSystemId())
      .append(params.getConfigId().reversed())
      .appendBytes(new byte[10]);

    // nextMessageCount is called once for each build, and execute later checks the reply's size
    // against the session.
    ApduHeader content = new ApduHeader(ApduType.AssociationResponse, session.nextMessageCount(), data);

    return ApduCommandBuilder.updateBinary("ASSOCIATION_REQUEST", ApduResponse::new)
      .setDataFromTlv(content)
      .build();
  }

  @Override
  protected ConfirmedEventReport parseResponse(ByteArray bytes) {
    return new ConfirmedEventReport(bytes);
  }

}
