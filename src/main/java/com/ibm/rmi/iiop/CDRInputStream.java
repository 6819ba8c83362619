/*
 * Reads CDR primitives, strings, octet sequences, object references and valuetypes from a byte
 * array, honouring alignment, byte order and a length limit. Every read passes through at, which
 * first enters the next chunk when a chunked value's chunk is used up, and then aligns and
 * bounds-checks. Valuetype reading tracks chunk ends and nesting depth in shared fields, and
 * records each value, code base and repository id by position so that later indirections can
 * resolve it. The byte order is big-endian until consumeEndian or readMessageHeader sets it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ORB;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.IndirectionException;

/**
 * A CDR reader over a byte array, in either byte order. Alignment counts from the array's first
 * byte: the start of a GIOP message or of an encapsulation.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {
    private static final String WSTRING_VALUE = "IDL:omg.org/CORBA/WStringValue:1.0";
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\U(\\p{XDigit}{4})");

    protected final ORB orb;
    protected final byte[] buf;
    /**
     * Reads stop at length, which may be shorter than buf.
     */
    private final int length;
    private final ByteBuffer bytes;
    protected int pos;
    /**
     * Defaults to GIOP 1.2; the minor version decides how wide characters and wide strings are
     * read.
     */
    private int giopMinor = 2;

    // value state: the end of the current chunk (0 outside chunks), the depth of chunked values,
    // and the depth down to which an end tag already read closed the enclosing values
    private int chunkEnd;
    private int chunkLevel;
    private int endLevel;
    // values, repository ids and code bases read, by position, for indirections
    private final Map<Integer, Object> read = new HashMap<>();

    public CDRInputStream(ORB orb, byte[] data, int length) {
        this.orb = orb;
        this.buf = data;
        this.length = length;
        this.bytes = ByteBuffer.wrap(data);
    }

    @Override
    public void consumeEndian() {
        setLittleEndian(read_boolean());
    }

    private void setLittleEndian(boolean little) {
        bytes.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /** The GIOP version whose encoding of wide characters applies. */
    public void setGIOPVersion(int major, int minor, boolean encapsulated) {
        // Only the minor version is kept; major and encapsulated are not used.
        giopMinor = minor;
    }

    /** Reads past a GIOP message header, in the byte order that its flags give. */
    protected void readMessageHeader() {
        // Indexes are absolute, so the header must begin at buf's first byte. In the 12-byte GIOP
        // header, offset 5 holds the minor version and bit 0 of the flags at offset 6 is the byte
        // order.
        setLittleEndian((buf[6] & 1) != 0);
        giopMinor = buf[5];
        pos = 12;
    }

    /** In GIOP 1.2 a message body begins on an 8-byte boundary. */
    protected void alignBody() {
        // Rounds up to a multiple of 8 counted from buf's start, so 12 becomes 16; a message with
        // no body leaves pos at the end.
        if (pos < length) {
            pos = (pos + 7) & ~7;
        }
    }

    /** Aligns, steps over the data to be read and returns its position. */
    private int at(int align, int size) {
        nextChunk();
        // Rounds pos up to a multiple of align, which must be a power of two: with pos 5 and align
        // 4, (5 + 3) & -4 gives 8.
        pos = (pos + align - 1) & -align;
        int start = pos;
        pos += size;
        // A negative size from a corrupt count, a position beyond length, or an int overflow
        // throws MARSHAL, with pos already moved past the failing data.
        if (size < 0 || pos > length || pos < 0) {
            throw new MARSHAL("read past the end of the data at " + start);
        }
        return start;
    }

    /** At the end of a chunk, a chunk size (a long below the value tags) starts the next chunk. */
    private void nextChunk() {
        // Chunk sizes are longs, so they sit on the next 4-byte boundary. A positive long below
        // the value-tag range starts a new chunk only when the current one is used up and four
        // bytes remain; a negative end tag or a nested value tag is left for the caller. For
        // example, a size of 16 read at 40 sets pos to 44 and chunkEnd to 60.
        int start = (pos + 3) & ~3;
        if (chunkEnd > 0 && pos >= chunkEnd && start + 4 <= length) {
            int size = bytes.getInt(start);
            if (size > 0 && size < 0x7fffff00) {
                pos = start + 4;
                chunkEnd = pos + size;
            }
        }
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    @Override
    public boolean read_boolean() {
        // Any nonzero octet reads as true.
        return read_octet() != 0;
    }

    @Override
    public char read_char() {
        return (char) (read_octet() & 0xff);
    }

    @Override
    public char read_wchar() {
        // Before GIOP 1.2 a wchar is one 2-byte unit. From 1.2 on it is an octet count followed by
        // that many UTF-16 bytes, of which only the first char is kept.
        if (giopMinor < 2) {
            return (char) read_ushort();
        }
        int n = read_octet() & 0xff;
        return new String(buf, at(1, n), n, StandardCharsets.UTF_16).charAt(0);
    }

    @Override
    public byte read_octet() {
        return buf[at(1, 1)];
    }

    @Override
    public short read_short() {
        return bytes.getShort(at(2, 2));
    }

    @Override
    public short read_ushort() {
        // Unsigned reads return the same bits as their signed counterparts, and callers mask them
        // when needed, as IOR does for the port.
        return read_short();
    }

    @Override
    public int read_long() {
        return bytes.getInt(at(4, 4));
    }

    @Override
    public int read_ulong() {
        return read_long();
    }

    @Override
    public long read_longlong() {
        return bytes.getLong(at(8, 8));
    }

    @Override
    public long read_ulonglong() {
        return read_longlong();
    }

    @Override
    public float read_float() {
        return bytes.getFloat(at(4, 4));
    }

    @Override
    public double read_double() {
        return bytes.getDouble(at(8, 8));
    }

    @Override
    public String read_string() {
        int n = read_ulong();
        // The count includes the terminating null, which is dropped: a count of 4 yields 3
        // characters. A count of 0 gives a negative length, and the String constructor throws
        // IndexOutOfBoundsException.
        return new String(buf, at(1, n), n - 1, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String read_wstring() {
        int n = read_ulong();
        // Before 1.2 the count is in 2-byte units and includes a terminating unit, which is
        // dropped. From 1.2 on it is a byte count of UTF-16 data with no terminator.
        if (giopMinor < 2) {
            char[] chars = new char[n];
            for (int i = 0; i < n; i++) {
                chars[i] = (char) read_ushort();
            }
            return new String(chars, 0, Math.max(n - 1, 0));
        }
        return new String(buf, at(1, n), n, StandardCharsets.UTF_16);
    }

    /** A sequence of octets. */
    public byte[] read_octets() {
        int n = read_ulong();
        int start = at(1, n);
        // Returns a copy, so the result does not share storage with buf.
        return Arrays.copyOfRange(buf, start, start + n);
    }

    @Override
    public void read_boolean_array(boolean[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_boolean();
    }

    @Override
    public void read_char_array(char[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_char();
    }

    @Override
    public void read_wchar_array(char[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_wchar();
    }

    @Override
    public void read_octet_array(byte[] value, int offset, int n) {
        // One alignment and bounds check covers all n octets, unlike the element-by-element loops
        // of the other array reads.
        System.arraycopy(buf, at(1, n), value, offset, n);
    }

    @Override
    public void read_short_array(short[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_short();
    }

    @Override
    public void read_ushort_array(short[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_ushort();
    }

    @Override
    public void read_long_array(int[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_long();
    }

    @Override
    public void read_ulong_array(int[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_ulong();
    }

    @Override
    public void read_longlong_array(long[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_longlong();
    }

    @Override
    public void read_ulonglong_array(long[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_ulonglong();
    }

    @Override
    public void read_float_array(float[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_float();
    }

    @Override
    public void read_double_array(double[] value, int offset, int n) {
        for (int i = 0; i < n; i++) value[offset + i] = read_double();
    }

    @Override
    public org.omg.CORBA.Object read_Object() {
        // Reads an IOR inline at the current position and turns it into a reference; a nil IOR
        // yields null.
        return orb.toObject(new IOR(this));
    }

    @Override
    public TypeCode read_TypeCode() {
        throw new NO_IMPLEMENT("read_TypeCode");
    }

    @Override
    public Any read_any() {
        throw new NO_IMPLEMENT("read_any");
    }

    @Override
    public Serializable read_value() {
        return readValue(null);
    }

    @Override
    public Serializable read_value(Class clz) {
        return readValue(clz);
    }

    @Override
    public Object read_abstract_interface() {
        // A leading true means an object reference follows; false means a value follows.
        return read_boolean() ? read_Object() : read_value();
    }

    /**
     * Reads a value: its header (null, indirection, code base, repository ids, chunking), then
     * its state, which a ValueHandler rebuilds.
     */
    private Serializable readValue(Class<?> expected) {
        // A value header may start at a chunk boundary of the enclosing value, so the next chunk
        // is entered first. The enclosing chunk end is then saved and cleared so that the header's
        // own reads do not switch chunks.
        nextChunk();
        int outerChunkEnd = chunkEnd;
        chunkEnd = 0;
        // The aligned position of the tag is the position that indirections refer to and the key
        // under which the value is recorded.
        int start = (pos + 3) & ~3;
        int tag = read_long();
        // Tag 0 is a null value and -1 an indirection to a value read earlier; both restore the
        // enclosing chunk end and return at once.
        if (tag == 0 || tag == -1) {
            Serializable value = tag == 0 ? null : (Serializable) indirect();
            chunkEnd = outerChunkEnd;
            return value;
        }
        // Real value tags are at or above 0x7fffff00, and their low bits flag what follows. For
        // example, 0x7fffff0a has bits 1 and 3 set, so (tag & 6) is 2 and a single repository id
        // follows, in chunked encoding.
        if (tag < 0x7fffff00) {
            throw new MARSHAL("bad value tag " + Integer.toHexString(tag) + " at " + start);
        }
        String codebase = (tag & 1) != 0 ? readIndirectable() : null;
        String repositoryId = null;
        if ((tag & 6) == 2) {
            repositoryId = readIndirectable();
        } else if ((tag & 6) == 6) {
            repositoryId = readRepositoryIds();
        }
        boolean chunked = (tag & 8) != 0;
        // Entering a chunked value raises the depth and sets chunkEnd to pos, so the first read of
        // state finds the chunk used up and nextChunk reads the first chunk size.
        if (chunked) {
            chunkLevel++;
            chunkEnd = pos;
        }
        Serializable value;
        // A boxed wide string is read directly as a wstring, without a value handler.
        if (WSTRING_VALUE.equals(repositoryId)) {
            value = read_wstring();
        } else {
            Class<?> clz = expected;
            // For RMI ids the class name lies between the RMI: prefix and the next colon, and it
            // is loaded with the value's code base; other ids fall back to the expected class.
            if (repositoryId != null && repositoryId.startsWith("RMI:")) {
                // characters such as $ stand as \Uxxxx in the class name
                String name = UNICODE_ESCAPE.matcher(repositoryId.substring(4, repositoryId.indexOf(':', 4)))
                        .replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
                try {
                    clz = Util.loadClass(name, codebase, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    throw (MARSHAL) new MARSHAL("cannot load " + name).initCause(e);
                }
            }
            if (clz == null) {
                throw new MARSHAL("no class for value " + repositoryId);
            }
            // The ValueHandler reads the state through this stream, so nested values re-enter
            // readValue and share the chunk fields.
            value = Util.createValueHandler().readValue(this, start, clz, repositoryId, null);
        }
        // Recorded only after the state is read, so an indirection from within the value's own
        // state back to it finds nothing and throws IndirectionException.
        read.put(start, value);
        if (chunked) {
            // If no inner value's end tag has already closed this value (endLevel is 0), any
            // unread rest of the chunk is skipped and the end tag is read. The end tag is a
            // negative long whose negation is the depth it closes.
            if (endLevel == 0) {
                if (chunkEnd > pos) {
                    pos = chunkEnd;
                }
                chunkEnd = 0;
                endLevel = -read_long();
            }
            // An end tag closes every value from the current depth down to its own. If -1 is read
            // at depth 2, endLevel 1 stays set, so the depth-1 value skips reading a tag and
            // clears it.
            if (endLevel >= chunkLevel) {
                endLevel = 0;
            }
            chunkLevel--;
        }
        // the enclosing chunked value goes on in a new chunk
        chunkEnd = chunkLevel > 0 ? pos : 0;
        return value;
    }

    private Object indirect() {
        int at = pos;
        // The offset counts from the aligned position of the offset long itself: an offset of -16
        // read at 24 points to position 8.
        int target = at + read_long();
        Object value = read.get(target);
        // A position with nothing recorded throws IndirectionException carrying that position.
        if (value == null) {
            throw new IndirectionException(target);
        }
        return value;
    }

    private String readIndirectable() {
        int start = (pos + 3) & ~3;
        if (read_long() == -1) {
            return (String) indirect();
        }
        // Not an indirection: rewind to the long and read it again as the string's length.
        pos = start;
        String s = read_string();
        // Recorded at the position of its length so that later indirections to the same code base
        // or id resolve.
        read.put(start, s);
        return s;
    }

    /** A list of repository ids; the first, the value's own, is kept. */
    private String readRepositoryIds() {
        int start = (pos + 3) & ~3;
        int n = read_long();
        if (n == -1) {
            return (String) indirect();
        }
        String first = null;
        for (int i = 0; i < n; i++) {
            String id = readIndirectable();
            // Every id is read so the stream moves past the whole list, but only the first is
            // returned; an empty list yields null.
            first = i == 0 ? id : first;
        }
        // The list is recorded under its first id at the list's position, so an indirection to the
        // whole list resolves to that id.
        read.put(start, first);
        return first;
    }
}
