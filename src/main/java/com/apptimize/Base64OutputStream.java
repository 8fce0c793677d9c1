/*
 * Wraps an OutputStream and either Base64-encodes the bytes written to it or decodes Base64 text
 * written to it, as bit 1 of the options selects. Bytes gather in a group buffer of three when
 * encoding and four when decoding. Each full group goes through Base64Codec, the result is written
 * to the wrapped stream, and the buffer position resets. flushBuffer handles a partial group left
 * at the end, and close runs it before closing the wrapped stream, so output is complete only
 * after close or an explicit flushBuffer.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    /**
     * Lookup table from Base64Codec for these options, indexed by the low seven bits of a written
     * byte. Entries above WHITE_SPACE mark Base64 characters, and entries equal to it mark
     * whitespace that is skipped.
     */
    private byte[] decodabet;
    private boolean breakLines;
    private byte[] buffer;
    private int bufferLength;
    private int bufferPos;
    private byte[] encodeBuffer;
    private int lineLength;
    private int options;
    private boolean passThrough;
    private boolean encode;
    private static final String[] messages;

    /**
     * Bit 1 of options selects encoding and bit 8 adds line breaks, so options 9 encodes with
     * breaks and 0 decodes without them.
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean enabled = DebugConfig.enabled;
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferLength = this.encode ? 3 : 4;
        this.buffer = new byte[this.bufferLength];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.passThrough = false;
        this.encodeBuffer = new byte[4];
        this.options = options;
        this.decodabet = Base64Codec.getDecodabet(options);
        if (FlagState.toggled) {
            DebugConfig.enabled = !enabled;
        }
    }

    /**
     * In encode mode every third byte completes a group, whose four characters are written and
     * counted toward the line. With breakLines, a newline byte (10) follows once 76 characters are
     * reached, which is after 19 groups or 57 input bytes. In decode mode, Base64 characters fill
     * a four-character group. Whitespace is ignored, and any other byte raises an IOException.
     */
    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(int theByte) throws IOException {
        boolean enabled = DebugConfig.enabled;
        if (this.passThrough) {
            this.out.write(theByte);
            return;
        }
        if (this.encode) {
            this.buffer[this.bufferPos++] = (byte) theByte;
            if (this.bufferPos < this.bufferLength) {
                return;
            }
            this.out.write(Base64Codec.encode(this.encodeBuffer, this.buffer, this.bufferLength, this.options));
            this.lineLength += 4;
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write(10);
                this.lineLength = 0;
            }
            this.bufferPos = 0;
            if (!enabled) {
                return;
            }
        }
        if (this.decodabet[theByte & 0x7f] > Base64Codec.WHITE_SPACE) {
            this.buffer[this.bufferPos++] = (byte) theByte;
            if (this.bufferPos < this.bufferLength) {
                return;
            }
            // Only the length reported by decode is written, since a group can decode to fewer
            // than three bytes.
            int length = Base64Codec.decode(this.buffer, 0, this.encodeBuffer, 0, this.options);
            this.out.write(this.encodeBuffer, 0, length);
            this.bufferPos = 0;
            if (!enabled) {
                return;
            }
        }
        if (this.decodabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) {
            throw new IOException(messages[1]);
        }
    }

    /**
     * Feeds the bytes one at a time through write(int), so group and line state carry across
     * calls. When DebugConfig.enabled is true on entry, the loop ends after the first byte.
     */
    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(byte[] theBytes, int off, int len) throws IOException {
        boolean enabled = DebugConfig.enabled;
        if (this.passThrough) {
            this.out.write(theBytes, off, len);
            return;
        }
        int i = 0;
        while (i < len) {
            write(theBytes[off + i]);
            i++;
            if (enabled) {
                break;
            }
        }
    }

    /**
     * In encode mode the one or two pending bytes go to Base64Codec.encode with bufferPos as the
     * length; after writing four bytes, for example, one is left and is encoded here. In decode
     * mode leftover characters raise an IOException. An empty buffer does nothing.
     */
    public void flushBuffer() throws IOException {
        if (this.bufferPos > 0) {
            if (this.encode) {
                this.out.write(Base64Codec.encode(this.encodeBuffer, this.buffer, this.bufferPos, this.options));
                this.bufferPos = 0;
                if (!DebugConfig.enabled) {
                    return;
                }
            }
            throw new IOException(messages[0]);
        }
    }

    /**
     * Flushes first so a pending partial group reaches the wrapped stream, then drops buffer and
     * out, so a later write that is not passed through fails with a NullPointerException.
     */
    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void close() throws IOException {
        flushBuffer();
        super.close();
        this.buffer = null;
        this.out = null;
    }

    // Decodes the obfuscated string constants.
    static {
        // Fills messages one entry per pass of the outer loop. Each character is XORed with a key
        // picked by its position modulo 5, the string is interned, and step chooses the next index
        // or publishes the array.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        outer:
        while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length <= 1 && length > 0) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 51;
                                break;
                            case 1:
                                key = 118;
                                break;
                            case 2:
                                key = 93;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 88;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
