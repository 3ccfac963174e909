package response;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

/**
 * A response APDU (ISO/IEC 7816-4) read back from the pen: the response data followed by the two
 * status bytes SW1 SW2. Only 90 00 (normal processing) is accepted; any other status, or a
 * response shorter than the status bytes, is refused with a ByteArrayException, so a command the
 * card rejected never reaches the parsing of its data.
 */
public class ReadFileCommand {

    /** SW1 SW2 = 90 00. */
    public static final int SW_NO_ERROR = 0x9000;

    private final ByteArray payload;

    public ReadFileCommand(byte[] response) throws ByteArrayException {
        if (response == null || response.length < 2) {
            throw new ByteArrayException("Response APDU without status words",
                    response == null ? ByteArray.of() : ByteArray.of(response));
        }
        ByteArray bytes = ByteArray.of(response);
        int statusWord = bytes.readUnsignedShortAt(response.length - 2);
        if (statusWord != SW_NO_ERROR) {
            throw new ByteArrayException(String.format("Response APDU status %04X", statusWord), bytes);
        }
        payload = bytes.subArray(0, response.length - 2);
    }

    /** The response data without the status words. */
    public ByteArray getPayload() {
        return payload;
    }
}
