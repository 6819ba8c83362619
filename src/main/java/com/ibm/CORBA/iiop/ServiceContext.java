/*
 * Holds one service context: its numeric id and its data bytes, stored as given.
 */
package com.ibm.CORBA.iiop;

public class ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }
}
