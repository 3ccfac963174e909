/*
 * Assembles short ISO 7816 command APDUs, sends them over an IsoDep link and turns each reply into
 * a typed result. Each instance holds a name, an instruction, two header bytes, optional data, an
 * optional expected length and a ResponseParser. transmit lays these out in order: class byte
 * 0x00, instruction code, header, length-prefixed data and an optional Le byte. It then logs the
 * request, calls transceive, logs the reply and hands the raw bytes to the parser. The four shared
 * constants are built once through ApduCommandBuilder and can be reused, since no field changes
 * after construction.
 */
package nfc.apdu;

import android.nfc.tech.IsoDep;
import android.util.Log;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.novo.ThreadUtil;

import response.ApduResponse;
import response.CapabilitiesParams;
import response.ReadFileCommand;
import response.ReadInfo;

import nfc.iso7816.Iso7816Command;

import java.io.IOException;

public class ApduCommand<T extends ReadFileCommand> {

    private static final String TAG = "g";

    /**
     * No expected length is set, so the request ends after the data: 00, the SELECT code, 00 0C,
     * then Lc 02 and E1 03.
     */
    public static final ApduCommand<ApduResponse> CAPABILITY_CONTAINER_SELECT = ApduCommandBuilder
            .select("SELECT_CAPABILITY_CONTAINER", ApduCommand::parseCapabilityContainer)
            .setHeader(ByteArray.fromInts(0x0, 0xC))
            .setData(ByteArray.fromInts(0xE1, 0x03))
            .build();

    /**
     * Five data bytes, so transmit inserts Lc 05 before them and appends no Le byte.
     */
    public static final ApduCommand<ApduResponse> NDEF_UPDATE = ApduCommandBuilder
            .updateBinary("UPDATE_NDEF", ApduCommand::parseUpdateResponse)
            .setHeader(ByteArray.fromInts(0x0, 0x0))
            .setData(ByteArray.fromInts(0x00, 0x03, 0xD0, 0x00, 0x00))
            .build();

    /**
     * With no data the request is 00, the READ_BINARY code, 00 00 and Le 02, five bytes in all.
     */
    public static final ApduCommand<ReadInfo> FILE_LENGTH_READ = ApduCommandBuilder
            .readBinary("READ_FILE_LENGTH", ApduCommand::parseFileLength)
            .setHeader(ByteArray.fromInts(0x0, 0x00))
            .setExpectedLength(2)
            .build();

    /**
     * Same layout as FILE_LENGTH_READ, but Le is 15 (0x0F) and the reply goes to
     * CapabilitiesParams.
     */
    public static final ApduCommand<CapabilitiesParams> CAPABILITIES_READ = ApduCommandBuilder
            .readBinary("READ_CAPABILITIES", ApduCommand::parseCapabilities)
            .setHeader(ByteArray.fromInts(0x0, 0x00))
            .setExpectedLength(15)
            .build();

    private final String name;
    private final Iso7816Command instruction;
    private final ByteArray header;
    private final ByteArray data;
    /**
     * -1 means no Le byte is sent; 0 and above are appended as a single trailing byte.
     */
    private final int expectedLength;
    private final ResponseParser<T> parser;

    protected ApduCommand(final String name, final Iso7816Command instruction, final ByteArray header,
                          final ByteArray data, final int expectedLength, final ResponseParser<T> parser) {
        this.name = name;
        this.instruction = instruction;
        this.header = header;
        this.data = data;
        this.expectedLength = expectedLength;
        this.parser = parser;
    }

    private void logRequest(final ByteArray request) {
        Log.d(TAG, String.format("----------\nname: %s\nrequest: %s", name, request.toHexDebugString()));
    }

    private static void logResponse(final byte[] responseBytes) {
        final byte [] response = responseBytes;
        Log.d(TAG, String.format("\nresponse: %s\n", ByteArray.of(response).toHexDebugString()));
    }

    private static ApduResponse parseCapabilityContainer(final byte[] responseBytes) throws ByteArrayException {
        return new ApduResponse(responseBytes);
    }

    private static ApduResponse parseUpdateResponse(final byte[] responseBytes) throws ByteArrayException {
        return new ApduResponse(responseBytes);
    }

    private static ReadInfo parseFileLength(final byte[] responseBytes) throws ByteArrayException {
        return new ReadInfo(responseBytes);
    }

    private static CapabilitiesParams parseCapabilities(final byte[] bytesIn) throws ByteArrayException {
        return new CapabilitiesParams(bytesIn);
    }

    public T transmit(final IsoDep isoDep) throws ByteArrayException, IOException {
        // Null or empty data yields no Lc byte at all; otherwise a one-byte length from fromInts
        // comes before the data, so two data bytes give 02 E1 03.
        final ByteArray dataBytes = data != null && data.length() > 0
                ? ByteArray.fromInts(data.length()).append(data)
                : ByteArray.of();

        ByteArray requestBytes = ByteArray.fromInts(0x0, instruction.code)
                .append(header)
                .append(dataBytes);

        if (expectedLength > -1) {
            requestBytes = requestBytes.append(ByteArray.fromInts(expectedLength));
        }

        // A final copy is needed because requestBytes is reassigned above and so cannot be
        // captured by the lambda.
        final ByteArray request = requestBytes;
        // Only the logging is posted to the main thread; transceive runs on the calling thread and
        // blocks until the card answers or an IOException is raised.
        ThreadUtil.runOnMainThread(() -> logRequest(request));
        final byte[] responseBytes = isoDep.transceive(requestBytes.toByteArray());
        ThreadUtil.runOnMainThread(() -> logResponse(responseBytes));
        // Errors while parsing surface as ByteArrayException from the parser given at
        // construction.
        return parser.parse(responseBytes);
    }

}
