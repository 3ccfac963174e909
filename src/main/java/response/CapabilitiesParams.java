package response;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

/**
 * The capability container of the NFC Forum Type 4 tag (15 bytes): CCLEN, mapping version, MLe,
 * MLc, then the NDEF File Control TLV (T 04, L 06, file id, maximum NDEF size, read and write
 * access). The session selects the NDEF file by the file id it holds.
 */
public class CapabilitiesParams extends ReadFileCommand {

    private static final int NDEF_FILE_CONTROL_TAG = 0x04;
    private static final int CC_LENGTH = 15;

    private final ByteArray fileId;
    private final int maxNdefSize;

    public CapabilitiesParams(byte[] response) throws ByteArrayException {
        super(response);
        ByteArray cc = getPayload();
        if (cc.length() < CC_LENGTH) {
            throw new ByteArrayException("Capability container too short", cc);
        }
        if (cc.getUnsignedByte(7) != NDEF_FILE_CONTROL_TAG) {
            throw new ByteArrayException("No NDEF File Control TLV in the capability container", cc);
        }
        fileId = cc.subArray(9, 11);
        maxNdefSize = cc.readUnsignedShortAt(11);
    }

    /** The NDEF file id, the data of the SELECT of the NDEF file. */
    public ByteArray encode() {
        return fileId;
    }

    @Override
    public String toString() {
        return "CapabilitiesParams{fileId=" + fileId.toHexDebugString() + ", maxNdefSize=" + maxNdefSize + '}';
    }
}
