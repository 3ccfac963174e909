package response;

import app.dose.ByteArrayException;

/**
 * The response to a SELECT or UPDATE BINARY, which carries no data the session reads: only its
 * status words are checked.
 */
public class ApduResponse extends ReadFileCommand {

    public ApduResponse(byte[] response) throws ByteArrayException {
        super(response);
    }
}
