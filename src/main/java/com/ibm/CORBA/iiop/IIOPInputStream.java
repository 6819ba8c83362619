/*
 * Gives access to the connection that an input stream's data arrived on.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

public interface IIOPInputStream {
    Connection getConnection();
}
