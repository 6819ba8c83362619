/*
 * Client ORB that, when ORB.init calls set_parameters, reads its settings, sets the trace level,
 * creates the GIOP client, loads the optional WLM and PMI plugins by class name and initializes
 * the interceptors. It converts between IORs and object references: an IOR becomes an ObjectImpl
 * whose delegate is a new ClientDelegate, and an object's IOR comes from its delegate's marshal.
 * DII helper objects and type codes are delegated to the singleton ORB, and the operations listed
 * at the end throw NO_IMPLEMENT. The retry, delay and locate settings are read again on every call
 * to their getters.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The client ORB. Settings come from ORB.init's properties, else from system properties. The
 * DII's lists, named values, environments, anys and type codes are made by the singleton ORB.
 */
public class ORB extends org.omg.CORBA_2_3.ORB {
    /**
     * Replaced by ORB.init's properties when they are given; otherwise it stays empty and
     * getProperty falls back to system properties.
     */
    private Properties properties = new Properties();
    /**
     * Null until set_parameters runs, so getClientGIOP returns null before then.
     */
    private ClientGIOP clientGIOP;
    private final InterceptorManager interceptorManager = new InterceptorManager();
    private WLMPlugin wlmPlugin;
    private PMIPlugin pmiServer;

    @Override
    protected void set_parameters(String[] args, Properties props) {
        if (props != null) {
            properties = props;
        }
        // When neither the ORB properties nor the system properties name a level, setLevel gets
        // null and keeps the level Trc already has.
        Trc.setLevel(getProperty("com.ibm.CORBA.Debug", null));
        Version.checkVersions();
        Version.logVersions();
        clientGIOP = new ClientGIOP(this);
        // Each plugin is null when its setting is absent. A class that cannot be loaded or
        // instantiated makes initialization fail with INITIALIZE, and one of the wrong type fails
        // the cast with ClassCastException.
        wlmPlugin = (WLMPlugin) plugin("com.ibm.CORBA.WLMPlugin");
        pmiServer = (PMIPlugin) plugin("com.ibm.CORBA.PMIPlugin");
        // Null args become an empty array, so the interceptor manager always receives an array.
        interceptorManager.initialize(args == null ? new String[0] : args, properties);
    }

    @Override
    protected void set_parameters(Applet app, Properties props) {
        // Applet initialization ignores the applet and proceeds as for an application with no
        // arguments.
        set_parameters((String[]) null, props);
    }

    private String getProperty(String name, String defaultValue) {
        // ORB properties win over system properties, which win over defaultValue; the system
        // property is looked up even when the ORB property is present.
        return properties.getProperty(name, System.getProperty(name, defaultValue));
    }

    private Object plugin(String setting) {
        String name = getProperty(setting, null);
        if (name == null) {
            return null;
        }
        try {
            // Loads and initializes the class through the thread's context class loader. It needs
            // an accessible no-argument constructor; otherwise the reflective failure becomes
            // INITIALIZE.
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw (INITIALIZE) new INITIALIZE("cannot load " + setting + " " + name).initCause(e);
        }
    }

    public int getRequestRetriesCount() {
        // Parsed on every call, so a non-numeric setting throws NumberFormatException here rather
        // than during initialization.
        return Integer.parseInt(getProperty("com.ibm.CORBA.RequestRetriesCount", "0"));
    }

    public int getRequestRetriesDelay() {
        return Integer.parseInt(getProperty("com.ibm.CORBA.RequestRetriesDelay", "0"));
    }

    public boolean getLocateRequest() {
        // Boolean.parseBoolean treats any value other than a case-insensitive true as false.
        return Boolean.parseBoolean(getProperty("com.ibm.CORBA.LocateRequest", "false"));
    }

    public WLMPlugin getWLMPlugin() {
        return wlmPlugin;
    }

    public PMIPlugin getPMIServer() {
        return pmiServer;
    }

    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    public ClientGIOP getClientGIOP() {
        return clientGIOP;
    }

    /** The channel framework can't be had: the ORB's own transport serves. */
    public boolean useChannelFramework() {
        return false;
    }

    public CDRInputStream newInputStream(byte[] data, int length) {
        return new CDRInputStream(this, data, length);
    }

    /** A reference whose delegate is a new ClientDelegate for the IOR; null for the nil IOR. */
    public org.omg.CORBA.Object toObject(IOR ior) {
        // The nil IOR, which has no profiles, maps to a null reference rather than to an object.
        if (ior.isNull()) {
            return null;
        }
        ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        // The cast requires this ORB to be a com.ibm.CORBA.iiop.ORB; a plain instance of this
        // class fails here with ClassCastException.
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) this);
        // The stub claims only the base CORBA Object type id, whatever the IOR's type id is; every
        // call goes through the delegate.
        ObjectImpl object = new ObjectImpl() {
            @Override
            public String[] _ids() {
                return new String[] {"IDL:omg.org/CORBA/Object:1.0"};
            }
        };
        object._set_delegate(delegate);
        return object;
    }

    public IOR objectToIOR(org.omg.CORBA.Object object) {
        // Works only for an ObjectImpl whose delegate is one of this package's ClientSubcontract,
        // such as those toObject makes; any other fails with ClassCastException.
        return ((ClientSubcontract) ((ObjectImpl) object)._get_delegate()).marshal();
    }

    @Override
    public org.omg.CORBA.Object string_to_object(String ior) {
        // A malformed string fails in the IOR constructor with BAD_PARAM.
        return toObject(new IOR(ior));
    }

    @Override
    public String object_to_string(org.omg.CORBA.Object object) {
        return objectToIOR(object).stringify();
    }

    private static org.omg.CORBA.ORB singleton() {
        // The no-argument ORB.init returns the process-wide singleton ORB, which supplies the DII
        // objects and type codes below.
        return org.omg.CORBA.ORB.init();
    }

    @Override
    public NVList create_list(int count) {
        return singleton().create_list(count);
    }

    @Override
    public NamedValue create_named_value(String name, Any value, int flags) {
        return singleton().create_named_value(name, value, flags);
    }

    @Override
    public ExceptionList create_exception_list() {
        return singleton().create_exception_list();
    }

    @Override
    public ContextList create_context_list() {
        return singleton().create_context_list();
    }

    @Override
    public Environment create_environment() {
        return singleton().create_environment();
    }

    @Override
    public Any create_any() {
        return singleton().create_any();
    }

    @Override
    public TypeCode get_primitive_tc(TCKind kind) {
        return singleton().get_primitive_tc(kind);
    }

    @Override
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return singleton().create_struct_tc(id, name, members);
    }

    @Override
    public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) {
        return singleton().create_union_tc(id, name, discriminator, members);
    }

    @Override
    public TypeCode create_enum_tc(String id, String name, String[] members) {
        return singleton().create_enum_tc(id, name, members);
    }

    @Override
    public TypeCode create_alias_tc(String id, String name, TypeCode original) {
        return singleton().create_alias_tc(id, name, original);
    }

    @Override
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return singleton().create_exception_tc(id, name, members);
    }

    @Override
    public TypeCode create_interface_tc(String id, String name) {
        return singleton().create_interface_tc(id, name);
    }

    @Override
    public TypeCode create_string_tc(int bound) {
        return singleton().create_string_tc(bound);
    }

    @Override
    public TypeCode create_wstring_tc(int bound) {
        return singleton().create_wstring_tc(bound);
    }

    @Override
    public TypeCode create_sequence_tc(int bound, TypeCode element) {
        return singleton().create_sequence_tc(bound, element);
    }

    @Override
    @SuppressWarnings("deprecation")
    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        return singleton().create_recursive_sequence_tc(bound, offset);
    }

    @Override
    public TypeCode create_array_tc(int length, TypeCode element) {
        return singleton().create_array_tc(length, element);
    }

    @Override
    public String[] list_initial_services() {
        // This and each operation after it are unsupported and throw NO_IMPLEMENT naming the
        // operation.
        throw new NO_IMPLEMENT("list_initial_services");
    }

    @Override
    public org.omg.CORBA.Object resolve_initial_references(String name) {
        throw new NO_IMPLEMENT("resolve_initial_references");
    }

    @Override
    public Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context");
    }

    @Override
    public OutputStream create_output_stream() {
        throw new NO_IMPLEMENT("create_output_stream");
    }

    @Override
    public void send_multiple_requests_oneway(Request[] requests) {
        throw new NO_IMPLEMENT("send_multiple_requests_oneway");
    }

    @Override
    public void send_multiple_requests_deferred(Request[] requests) {
        throw new NO_IMPLEMENT("send_multiple_requests_deferred");
    }

    @Override
    public boolean poll_next_response() {
        throw new NO_IMPLEMENT("poll_next_response");
    }

    @Override
    public Request get_next_response() {
        throw new NO_IMPLEMENT("get_next_response");
    }
}
