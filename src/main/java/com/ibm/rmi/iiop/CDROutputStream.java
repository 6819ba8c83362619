/*
 * Marshals CORBA values in big-endian CDR into one growable ByteBuffer, whose default byte order
 * is big-endian. Every write goes through at, which pads the position up to the value's natural
 * alignment and enlarges the array when needed before the value is put; alignment counts from
 * offset 0 of the buffer. Strings and octet sequences are built from a ulong count plus octets,
 * and arrays from one write per element. toByteArray and create_input_stream hand out a copy of
 * the bytes written so far.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.ORB;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;

/** A big-endian CDR writer. Alignment counts from the first byte written. */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /**
     * Handed to the input streams this class creates, and used to turn object references into
     * IORs.
     */
    protected final ORB orb;
    /**
     * The position is the number of bytes written; anything past it is spare capacity.
     */
    private ByteBuffer bytes = ByteBuffer.allocate(256);

    public CDROutputStream(ORB orb) {
        this.orb = orb;
    }

    /** Aligns and makes room for size bytes. */
    private ByteBuffer at(int align, int size) {
        // Rounds the position up to a multiple of align, which must be a power of two: at position
        // 5 with align 4, (5 + 3) & -4 gives 8. The skipped padding bytes are not written and keep
        // the zeros of the array.
        int start = (bytes.position() + align - 1) & -align;
        if (start + size > bytes.capacity()) {
            // Grows to at least double the capacity, so repeated writes copy rarely: with capacity
            // 256 and 300 bytes needed, the new array has 512. After reset the capacity is 0, so
            // the first growth is to exactly start + size. wrap sets the position to 0, which is
            // why the position is set again below.
            bytes = ByteBuffer.wrap(Arrays.copyOf(bytes.array(), Math.max(start + size, 2 * bytes.capacity())));
        }
        return bytes.position(start);
    }

    public int size() {
        return bytes.position();
    }

    public byte[] toByteArray() {
        // A copy trimmed to the written length, so later writes do not change it.
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    protected void reset() {
        // Drops everything written, including the marshalled arguments of a request; size then
        // returns 0.
        bytes = ByteBuffer.allocate(0);
    }

    /** In GIOP 1.2 a message body begins on an 8-byte boundary. */
    public void alignBody() {
        // Reserves no bytes and only moves the position, for example from 26 to 32.
        at(8, 0);
    }

    @Override
    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    @Override
    public InputStream create_input_stream() {
        return new CDRInputStream(orb, toByteArray(), size());
    }

    @Override
    public void write_boolean(boolean value) {
        write_octet((byte) (value ? 1 : 0));
    }

    @Override
    public void write_char(char value) {
        // Only the low 8 bits of the char are kept.
        write_octet((byte) value);
    }

    @Override
    public void write_wchar(char value) {
        // A char is one UTF-16 unit, so a BMP character gives two bytes. They follow a one-octet
        // length, with no alignment.
        byte[] b = String.valueOf(value).getBytes(StandardCharsets.UTF_16BE);
        write_octet((byte) b.length);
        write_octet_array(b, 0, b.length);
    }

    @Override
    public void write_octet(byte value) {
        at(1, 1).put(value);
    }

    @Override
    public void write_short(short value) {
        at(2, 2).putShort(value);
    }

    @Override
    public void write_ushort(short value) {
        // Java has no unsigned types, so each unsigned write puts the same bits as its signed
        // counterpart.
        write_short(value);
    }

    @Override
    public void write_long(int value) {
        at(4, 4).putInt(value);
    }

    @Override
    public void write_ulong(int value) {
        write_long(value);
    }

    @Override
    public void write_longlong(long value) {
        at(8, 8).putLong(value);
    }

    @Override
    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    @Override
    public void write_float(float value) {
        at(4, 4).putFloat(value);
    }

    @Override
    public void write_double(double value) {
        at(8, 8).putDouble(value);
    }

    @Override
    public void write_string(String value) {
        // The length counts the terminating NUL: "ab" is written as 3, 'a', 'b', 0, and an empty
        // string as 1 and a single 0.
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    @Override
    public void write_wstring(String value) {
        // The wstring has no terminator, and its length is in bytes, not characters: "ab" becomes
        // the count 4 followed by four octets.
        write_octets(value.getBytes(StandardCharsets.UTF_16BE));
    }

    /** A sequence of octets. */
    public void write_octets(byte[] value) {
        write_ulong(value.length);
        write_octet_array(value, 0, value.length);
    }

    @Override
    public void write_boolean_array(boolean[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_boolean(value[offset + i]);
    }

    @Override
    public void write_char_array(char[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_char(value[offset + i]);
    }

    @Override
    public void write_wchar_array(char[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_wchar(value[offset + i]);
    }

    @Override
    public void write_octet_array(byte[] value, int offset, int n) {
        // A single at call covers the whole run, so the room check and any growth happen once;
        // octets need no alignment.
        at(1, n).put(value, offset, n);
    }

    @Override
    public void write_short_array(short[] value, int offset, int n) {
        // Each element goes through its own write, so multi-byte elements are aligned one by one.
        for (int i = 0; i < n; i++) write_short(value[offset + i]);
    }

    @Override
    public void write_ushort_array(short[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_ushort(value[offset + i]);
    }

    @Override
    public void write_long_array(int[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_long(value[offset + i]);
    }

    @Override
    public void write_ulong_array(int[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_ulong(value[offset + i]);
    }

    @Override
    public void write_longlong_array(long[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_longlong(value[offset + i]);
    }

    @Override
    public void write_ulonglong_array(long[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_ulonglong(value[offset + i]);
    }

    @Override
    public void write_float_array(float[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_float(value[offset + i]);
    }

    @Override
    public void write_double_array(double[] value, int offset, int n) {
        for (int i = 0; i < n; i++) write_double(value[offset + i]);
    }

    @Override
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            // A null reference is written as an IOR with an empty type id and zero profiles.
            write_string("");
            write_ulong(0);
        } else {
            // The object's IOR writes itself into this stream.
            orb.objectToIOR(value).write(this);
        }
    }

    @Override
    public void write_TypeCode(TypeCode value) {
        throw new NO_IMPLEMENT("write_TypeCode");
    }

    @Override
    public void write_any(Any value) {
        throw new NO_IMPLEMENT("write_any");
    }
}
