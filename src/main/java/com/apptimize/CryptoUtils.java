/*
 * Helpers for bytes and text. Strings are gzipped and un-gzipped through readAllBytes, and
 * rsaEncrypt splits data into chunks for cipherBlocks, joins the ciphertext with concatBytes and
 * Base64-encodes it. digestOf hashes the sorted union of four string lists and hex-encodes the
 * hash with toHexString. checksumOf and mapChecksum call each other to build Adler-32 checksums of
 * nested collections and maps that don't depend on element order. Charset, algorithm, format and
 * log-message strings all come from the strings table, which the static initializer fills.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {
    /**
     * Indexed by fixed positions across the class, so entry order must match every strings[n] use.
     */
    private static final String[] strings;

    /**
     * X.509-encoded key bytes that rsaEncrypt reads through X509EncodedKeySpec; assigned once in
     * the static initializer.
     */
    public static final byte[] publicKey;
    private static final String tag;
    /**
     * Chunk size that cipherBlocks uses in every mode other than encryption.
     */
    private static final int CHUNK_SIZE = 128;
    /**
     * Plaintext chunk size that cipherBlocks uses when encrypting.
     */
    private static final int INTERNAL_CHUNK_SIZE = 100;

    static {
        // XOR-decodes the obfuscated string table
        final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] encryptedChars = encoded[index].toCharArray();
            int i = 0;
            while (i < encryptedChars.length) {
                final int cipherByte;
                // The key repeats every five characters, so character i is XORed with the entry
                // chosen by i % 5.
                switch (i % 5) {
                    case 0:
                        cipherByte = 105;
                        break;
                    case 1:
                        cipherByte = 96;
                        break;
                    case 2:
                        cipherByte = 55;
                        break;
                    case 3:
                        cipherByte = 42;
                        break;
                    default:
                        cipherByte = 34;
                        break;
                }
                encryptedChars[i] = (char) (encryptedChars[i] ^ cipherByte);
                i++;
            }
            // intern() makes each entry the canonical instance of its string.
            decoded[index] = new String(encryptedChars).intern();
        }
        strings = decoded;
        tag = CryptoUtils.class.getSimpleName();
        publicKey = new byte[]{};
    }

    /**
     * Copies the stream into memory with 4096-byte reads and closes it; the finally block closes
     * it again along with the buffer. Any Throwable, including a checked IOException, is rethrown
     * unchanged through sneakyThrow, so this method declares no throws clause.
     */
    public static byte[] readAllBytes(final InputStream is) {
        try {
            final boolean shortCircuit = ValueSupplier.shortCircuit;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {

                final byte[] buf = new byte[4096];
                int readLen;
                // read returns -1 at end of stream, and each positive count is appended as it is,
                // so partial reads are kept.
                while((readLen = is.read(buf)) != -1)
                {

                    baos.write(buf, 0, readLen);
                    // When ValueSupplier.shortCircuit is set, only the bytes of the first read are
                    // kept.
                    if(shortCircuit)
                        break;
                }

                is.close();
                return baos.toByteArray();
            } finally {
                is.close();
                baos.close();
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Encodes str with the charset named at strings[7], gzips it, and rethrows any failure
     * unchecked.
     */
    public static byte[] gzipCompress(final String str) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] bytes = str.getBytes(strings[7]);
            final GZIPOutputStream gzos = new GZIPOutputStream(baos);
            try {
                gzos.write(bytes);
            } finally {
                // Closing the GZIPOutputStream writes the gzip trailer, which is why toByteArray
                // is called only after this finally block.
                gzos.close();
                baos.close();
            }
            return baos.toByteArray();
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reverses gzipCompress, decoding with the charset at strings[13]; a bad gzip header throws
     * IOException from the GZIPInputStream constructor.
     */
    public static String gzipDecompressToString(final byte[] data) throws IOException {
        final byte[] result = readAllBytes(new GZIPInputStream(new ByteArrayInputStream(data)));
        return new String(result, strings[13]);
    }

    static public String toHexString(final byte[] data) {
        final StringBuilder buf = new StringBuilder();
        for (final byte b : data) {
            // Each byte is formatted with the pattern at strings[0] and appended in array order.
            buf.append(String.format(strings[0], b));
        }
        return buf.toString();
    }

    /**
     * Builds the public key with the algorithm at strings[3] and the cipher with the
     * transformation at strings[4], then encrypts the bytes of data in the charset at strings[5].
     * Key, algorithm or cipher failures, and an unsupported charset, are always logged and give an
     * empty string rather than an exception.
     */
    static public String rsaEncrypt(final String data) {
        try {
            final PublicKey key = KeyFactory.getInstance(strings[3]).generatePublic(new X509EncodedKeySpec(publicKey));
            final Cipher cipher = Cipher.getInstance(strings[4]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64Codec.encode(cipherBlocks(data.getBytes(strings[5]), Cipher.ENCRYPT_MODE, cipher));
        } catch (final GeneralSecurityException e) {
            Logger.errorAlways(tag, strings[2], e);
            return "";
        } catch (final UnsupportedEncodingException e) {
            Logger.errorAlways(tag, strings[6], e);
            return "";
        }
    }

    /**
     * Runs doFinal on each chunk, 100 bytes when encrypting and 128 otherwise, and joins the
     * outputs. After a flush, the next buffer is sized to the bytes left. For example, 250 bytes
     * being encrypted become chunks of 100, 100 and 50, which means three doFinal calls. Input
     * shorter than one chunk, or empty input, goes through as a single chunkSize buffer with zero
     * bytes after the data.
     */
    private static byte[] cipherBlocks(final byte[] bytes, final int cipherMode, final Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        boolean shortCircuit = ValueSupplier.shortCircuit;
        byte[] result = new byte[0];
        final int chunkSize = (cipherMode == Cipher.ENCRYPT_MODE) ? INTERNAL_CHUNK_SIZE : CHUNK_SIZE;
        byte[] block = new byte[chunkSize];

        int ctr = 0;
        while (ctr < bytes.length) {
            // The ctr > 0 test stops the empty first buffer from being flushed at position 0.
            if ((ctr > 0) && (ctr % chunkSize == 0)) {
                block = cipher.doFinal(block);
                result = concatBytes(result, block);

                final int blockSize = ctr+chunkSize > bytes.length ? (bytes.length - ctr) : chunkSize;
                block = new byte[blockSize];
            }

            // ctr % chunkSize is the offset inside the current chunk.
            block[ctr % chunkSize] = bytes[ctr];

            ctr++;
            if(shortCircuit)
                break;
        }

        final byte[] fin = cipher.doFinal(block);
        return concatBytes(result, fin);
    }

    /**
     * Returns a new array holding block followed by fin; neither input is changed.
     */
    private static byte[] concatBytes(final byte[] block, final byte[] fin) {
        byte[] concat = new byte[block.length + fin.length];
        System.arraycopy(block, 0, concat, 0, block.length);
        System.arraycopy(fin, 0, concat, block.length, fin.length);
        return concat;
    }

    /**
     * Null lists are skipped, and the TreeSet drops duplicates across lists and sorts the rest, so
     * list order and membership in a given list don't affect the result. Items are hashed in
     * sorted order with the algorithm at strings[12] and the result is hex-encoded. A missing
     * algorithm or charset is logged and yields an empty string.
     */
    public static String digestOf(final List<String> experiments,
                                  final List<String> priorityExperiments,
                                  final List<String> devices,
                                  final List<String> priorityDevices) {
        
        try {
            final byte zeroByte = 0;
            final SortedSet<String> input = new TreeSet<String>();
            if (experiments != null)
            {
                input.addAll(experiments);
            }
            if (priorityExperiments != null)
            {
                input.addAll(priorityExperiments);
            }
            if (devices != null)
            {
                input.addAll(devices);
            }
            if (priorityDevices != null)
            {
                input.addAll(priorityDevices);
            }
            final MessageDigest messageDigest = MessageDigest.getInstance(strings[12]);
            for (final String item : input)
            {
                // Two zero bytes come before every entry, which keeps neighbours from running
                // together, so {"ab","c"} and {"a","bc"} hash differently.
                messageDigest.update(zeroByte);
                messageDigest.update(zeroByte);
                messageDigest.update(item.getBytes(strings[10]));
            } 
            final byte[] digest = messageDigest.digest();
            return toHexString(digest);
        } catch (final NoSuchAlgorithmException e) {
            Logger.error(tag, strings[11], e);
        } catch (final UnsupportedEncodingException e) {
            Logger.error(tag, strings[9], e);
        }
        return "";
    }

    /**
     * Converts whole-number Double and Float values into Long.
     */
    static private Object normalizeNumber(final Object value) {
        if (value instanceof Double) {
            final double doubleValue = (double) value;
            // A double counts as whole when casting it to long and back gives the same value. For
            // example, 3.0 becomes 3L while 3.5 is returned as it is, so 3.0 and 3 checksum alike.
            if (doubleValue == ((double) (long) doubleValue)) {
                return (long) doubleValue;
            } else {
                if(!ValueSupplier.shortCircuit)
                    return value;
            }
        }
        if (value instanceof Float) {
            final float floatValue = (float) value;
            // Floats follow the same rule; 2.0f becomes 2L.
            if (floatValue == ((float) (long) floatValue)) {
                return (long) floatValue;
            }
        }
        return value;
    }

    /**
     * Computes an Adler-32 checksum of a value; collections and maps are combined
     * independently of their element order.
     */
    public static long checksumOf(final Object obj) {
        boolean shortCircuit = ValueSupplier.shortCircuit;

        final Adler32 adler32 = new Adler32();
        // Element checksums are XORed together, so order doesn't matter; the combined value's 8
        // bytes then feed a fresh Adler32. Two equal elements cancel out, so [x, x] gives the same
        // checksum as an empty collection.
        if (obj instanceof Collection) {
            long returnValue = 0;
            @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
            final Collection<Object> collectionObj = (Collection<Object>) obj;
            for (final Object subObj : collectionObj) {
                returnValue ^= checksumOf(subObj);
                if(shortCircuit) break;
            }
            updateChecksum(adler32, returnValue);

            if(!shortCircuit)
                return adler32.getValue();
        }

        if (obj instanceof Map) {
            @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
            final Map<Object, Object> mapObj = (Map<Object, Object>) obj;
            // Map contents are reduced by mapChecksum and then wrapped the same way as
            // collections.
            updateChecksum(adler32, mapChecksum(mapObj));

            if(!shortCircuit)
                return adler32.getValue();
        }

        // null hashes the bytes of strings[8]. Anything else hashes the default-charset bytes of
        // its normalized toString, so Integer 3, Double 3.0 and the String "3" all give the same
        // checksum.
        if (obj == null) {
            adler32.update(strings[8].getBytes());


            if(shortCircuit)
                adler32.update(normalizeNumber(obj).toString().getBytes());


        } else {
            adler32.update(normalizeNumber(obj).toString().getBytes());

        }

        return adler32.getValue();
    }

    /**
     * For each entry, the key checksum and then the value checksum feed one Adler32, whose value
     * is XORed into the total before a reset. Entry order therefore doesn't matter, but which key
     * goes with which value does. An empty map gives 0.
     */
    public static long mapChecksum(final Map<?, ?> mapObj) {
        boolean shortCircuit = ValueSupplier.shortCircuit;

        long returnValue = 0;
        final Adler32 adler32 = new Adler32();
        for (final Map.Entry<?, ?> entry : mapObj.entrySet()) {
            updateChecksum(adler32, checksumOf(entry.getKey()));
            updateChecksum(adler32, checksumOf(entry.getValue()));
            returnValue ^= adler32.getValue();
            adler32.reset();
            if(shortCircuit) break;
        }
        return returnValue;
    }

    public static void updateChecksum(final Checksum checksum, final long value) {
        // ByteBuffer's default order is big-endian, so the 8 bytes run from most to least
        // significant.
        final byte[] bytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    public static void checkSerializable(final Object o) {
        // Only in debug builds, tries Java serialization of o into a buffer that is thrown away
        // and logs any IOException, such as NotSerializableException.
        if (BuildFlags.debug) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (final IOException e) {
                Logger.error(tag, strings[1], e);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so thrown propagates unchanged even when it is
        // checked. The method never returns; callers write throw sneakyThrow(t) so the compiler
        // treats the statement as terminal.
        throw (T) thrown;
    }
}
