package app.ble.decode;

import result.DecodeResult;

import reader.ByteReader;
import reader.ValueReader;

import codec.DecodeContext;
import codec.FrameDecoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ResponseDecoder extends FrameDecoder {
  @Override
  public DecodeResult decode(DecodeContext ctx, ByteBuffer frame) {
    // The reader covers only the frame's bytes from its position to its limit, wherever they lie
    // in the backing array.
    ByteReader in = new ByteReader(Arrays.copyOfRange(frame.array(), frame.arrayOffset() + frame.position(), frame.arrayOffset() + frame.limit()), frame.remaining());
    return new DecodeResult(new DecodeResult.Part[] {
      parseRecord(in)
    });
  }

  /**
   * Fields are read in a fixed order: two strings, sequence, start time, then whatever bytes
   * remain as the payload.
   */
  public ResponseRecord parseRecord(ByteReader in) {
    String topic = ValueReader.toText(in.readString());
    String text = ValueReader.toText(in.readString());
    long sequence = in.readLong();
    long startedAt = in.readLong();
    // The rest of the frame is the record's payload.
    byte[] payload = Arrays.copyOfRange(in.array(), in.start(), in.end());
    return new ResponseRecord(topic, text, sequence, startedAt, payload);
  }
}
