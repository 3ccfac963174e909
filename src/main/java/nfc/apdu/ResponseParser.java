/*
 * Turns the raw bytes from transceive into a typed response.
 */
package nfc.apdu;

import app.dose.ByteArrayException;

import response.ReadFileCommand;

@FunctionalInterface
public interface ResponseParser<T extends ReadFileCommand> {
    T parse(byte[] response) throws ByteArrayException;
}
