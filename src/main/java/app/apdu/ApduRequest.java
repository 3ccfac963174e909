/*
 * Runs one command and response exchange with an NFC tag. A subclass builds the outgoing command,
 * and execute transmits it, waits if asked to, reads the reply length, pulls the reply in chunks
 * and hands the bytes to the subclass parser. The parsed size is then checked against the
 * session's message count, or the count is reset when the size is zero. A final NDEF update
 * command closes the exchange.
 */
package app.apdu;

import android.util.Log;

import app.dose.ByteArray;
import app.dose.ByteArrayException;

import app.mdc.ApduHeader;

import app.novo.ThreadUtil;

import response.ReadFileCommand;
import response.ReadInfo;

import nfc.apdu.ApduCommand;
import nfc.apdu.ApduCommandBuilder;
import nfc.apdu.NfcSession;

import java.io.IOException;

/**
 * Sends a command to the tag, then reads back and parses the response file.
 */
abstract class ApduRequest<T extends ApduHeader> {

  private static final String TAG = "c";

  protected abstract ApduCommand<?> buildRequest(NfcSession session);

  protected abstract T parseResponse(ByteArray bytes);

  /**
   * Zero makes execute skip the sleep; subclasses override this to wait between sending and
   * reading.
   */
  protected long getDelay() {
    return 0;
  }

  private static void logSleep(long time) {
    Log.d(TAG, "SLEEPING: " + time);
  }

  public T execute(NfcSession session) throws ByteArrayException, IOException {
    buildRequest(session).transmit(session.getIsoDep());

    long time = getDelay();

    if (time > 0) {
      try {
        ThreadUtil.runOnMainThread(() -> logSleep(time));
        Thread.sleep(time);
      } catch (InterruptedException e) {
        // An interruption is rethrown as ByteArrayException, so callers handle one failure type
        // for tag errors and waits.
        throw new ByteArrayException("WAIT EXCEPTION", e);
      }
    }

    ReadInfo info = ApduCommand.FILE_LENGTH_READ.transmit(session.getIsoDep());
    ByteArray data = ByteArray.of();
    int length = info.getLength();
    // With a length of 600, chunks of 255, 255 and 90 are read at offsets 0, 1 and 2, giving
    // headers (0,2), (1,1) and (2,0); a length of 0 skips the loop and the parser gets an empty
    // array.
    int size = Math.min(255, length);
    int offset = 0;

    // Read the response file in chunks of at most 255 bytes
    while (size > 0) {
      data = data.append(ApduCommandBuilder.readBinary("READ_FILE", ReadFileCommand::new)
        .setHeader(ByteArray.fromInts(offset, 2 - offset))
        .setExpectedLength(size)
        .build()
        .transmit(session.getIsoDep())
        .getPayload());

      length -= size;
      size = Math.min(255, length);
      offset += 1;
    }

    T result = parseResponse(data);

    int count = result.getSize();

    // A zero size resets the session's message count, while any other size is checked against it.
    if (count == 0) {
      session.resetMessageCount();
    } else {
      session.validateResponseCount(count);
    }

    // This is sent only after parsing and the count check succeed; if either throws, it is not
    // sent.
    ApduCommand.NDEF_UPDATE.transmit(session.getIsoDep());
    return result;
  }

}
