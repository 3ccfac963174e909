package response;

import app.dose.ByteArray;
import app.dose.ByteArrayReader;
import app.mdc.ApduHeader;

import ieee.phd.protocol.ApduType;

/**
 * The pen's association request (IEEE 11073-20601 AARQ) in the NDEF PHD message read after the
 * capabilities were selected. Its PhdAssociationInformation supplies what the association
 * response echoes:
 * <pre>
 * E2 00 len | assoc-version(4) | data-proto-list count(2) length(2) | data-proto-id(2) length(2) |
 * protocol-version(4) | encoding-rules(2) | nomenclature-version(4) | functional-units(4) |
 * system-type(4) | system-id length(2) + bytes | dev-config-id(2) | data-req-mode-capab(4) | options
 * </pre>
 */
public class CapabilitiesResponse extends ApduHeader {

    private final ByteArray protocolVersion;
    private final ByteArray encodingRules;
    private final ByteArray nomenclatureVersion;
    private final ByteArray functionalUnits;
    private final ByteArray systemType;
    private final ByteArray systemId;
    private final ByteArray configId;

    public CapabilitiesResponse(ByteArray response) {
        super(response);
        ByteArray content = getContent();
        if (ApduType.fromCode(content.readUnsignedShortAt(0)) != ApduType.AssociationRequest) {
            throw new IllegalArgumentException("Not an association request: " + content.toHexDebugString());
        }
        // APDU choice and length (4), assoc-version (4), data-proto-list count and length (4),
        // data-proto-id and its info length (4)
        ByteArrayReader reader = new ByteArrayReader(content, 16);
        protocolVersion = reader.readBytes(4);
        encodingRules = reader.readBytes(2);
        nomenclatureVersion = reader.readBytes(4);
        functionalUnits = reader.readBytes(4);
        systemType = reader.readBytes(4);
        systemId = reader.readBytes(reader.readUnsignedShort());
        configId = reader.readBytes(2);
    }

    public ByteArray getProtocolVersion() {
        return protocolVersion;
    }

    public ByteArray getEncodingRules() {
        return encodingRules;
    }

    public ByteArray getNomenclatureVersion() {
        return nomenclatureVersion;
    }

    public ByteArray getFunctionalUnits() {
        return functionalUnits;
    }

    public ByteArray getSystemType() {
        return systemType;
    }

    /** The agent's EUI-64 system id (8 bytes). */
    public ByteArray getSystemId() {
        return systemId;
    }

    /** dev-config-id, big-endian as sent. */
    public ByteArray getConfigId() {
        return configId;
    }
}
