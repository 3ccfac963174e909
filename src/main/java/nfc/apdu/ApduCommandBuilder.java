/*
 * Collects the parts of an ApduCommand step by step and passes them to its constructor in build.
 * Builders come only from the readBinary, select and updateBinary factories, which are the only
 * places that set the instruction and parser. The public setters then override the defaults:
 * header 00 00, no data and expected length -1, meaning no Le byte.
 */
package nfc.apdu;

import app.dose.ByteArray;

import app.mdc.ApduHeader;

import response.ReadFileCommand;

import nfc.iso7816.Iso7816Command;

public class ApduCommandBuilder<T extends ReadFileCommand> {
    private final String name;
    private Iso7816Command instruction;
    private ByteArray header = ByteArray.fromInts(0x0, 0x0);
    private ByteArray data;
    private int expectedLength = -1;
    private ResponseParser<T> parser;

    ApduCommandBuilder(final String name) {
        this.name = name;
    }

    public static <T extends ReadFileCommand> ApduCommandBuilder<T> readBinary(final String name, final ResponseParser<T> parser) {
        return new ApduCommandBuilder<T>(name)
                .setInstruction(Iso7816Command.READ_BINARY)
                .setParser(parser);
    }

    public static <T extends ReadFileCommand> ApduCommandBuilder<T> select(final String name, final ResponseParser<T> parser) {
        return new ApduCommandBuilder<T>(name)
                .setInstruction(Iso7816Command.SELECT)
                .setParser(parser);
    }

    public static <T extends ReadFileCommand> ApduCommandBuilder<T> updateBinary(final String name, final ResponseParser<T> parser) {
        return new ApduCommandBuilder<T>(name)
                .setInstruction(Iso7816Command.UPDATE_BINARY)
                .setParser(parser);
    }

    private ApduCommandBuilder<T> setInstruction(final Iso7816Command instruction) {
        this.instruction = instruction;
        return this;
    }

    private ApduCommandBuilder<T> setParser(final ResponseParser<T> parser) {
        this.parser = parser;
        return this;
    }

    /**
     * Each call creates a new ApduCommand from the current fields, so one builder can produce
     * several commands.
     */
    public ApduCommand<T> build() {
        return new ApduCommand<>(name, instruction, header, data, expectedLength, parser);
    }

    public ApduCommandBuilder<T> setData(final ByteArray data) {
        this.data = data;
        return this;
    }

    public ApduCommandBuilder<T> setExpectedLength(final int expectedLength) {
        this.expectedLength = expectedLength;
        return this;
    }

    /**
     * Wraps the encoded TLV in a two-byte prefix of 0x00 and its one-byte length. transmit later
     * adds its own Lc on top, so 10 encoded bytes go out as Lc 0C, then 00 0A and the 10 bytes.
     */
    public ApduCommandBuilder<T> setDataFromTlv(final ApduHeader header) {
        final ByteArray encoded = header.encode();
        return setData(ByteArray.fromInts(0x0, encoded.length()).append(encoded));
    }

    public ApduCommandBuilder<T> setHeader(final ByteArray header) {
        this.header = header;
        return this;
    }
}
