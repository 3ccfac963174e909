package response;

import app.dose.ByteArrayException;

/**
 * The response to READ BINARY of the first two bytes of the NDEF file: NLEN, the length of the
 * NDEF message that follows, big-endian.
 */
public class ReadInfo extends ReadFileCommand {

    private final int length;

    public ReadInfo(byte[] response) throws ByteArrayException {
        super(response);
        if (getPayload().length() < 2) {
            throw new ByteArrayException("NDEF length needs two bytes", getPayload());
        }
        length = getPayload().readUnsignedShortAt(0);
    }

    public int getLength() {
        return length;
    }
}
