/*
 * Runs a DII request against a target whose delegate is a ClientDelegate, substituting empty lists
 * and a default result for any null constructor argument. invoke and send_oneway write the non-out
 * arguments into the request stream the delegate creates and send it. They then read the result
 * and the out and inout arguments back from the reply, starting over from marshalling whenever the
 * delegate asks for a remarshal. send_deferred runs the same two-way invocation on a new thread,
 * which poll_response and get_response watch.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic invocation, sent through the target's delegate. Exceptions are left in env(): a user
 * exception as an UnknownUserException, holding it when exceptions() lists its type.
 */
public class RequestImpl extends Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final Environment env;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    /**
     * Thread of the latest send_deferred call, null until one is made; written and checked under
     * this object's lock.
     */
    private Thread deferred;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Nulls are replaced so that invoke can iterate and fill these without checks. The default
        // result is an ARG_OUT named value with an empty name, holding a new Any from the ORB.
        this.arguments = arguments == null ? orb.create_list(0) : arguments;
        this.result = result == null ? orb.create_named_value("", orb.create_any(), ARG_OUT.value) : result;
        // The environment is always created here; a caller cannot supply one.
        this.env = orb.create_environment();
        this.exceptions = exceptions == null ? orb.create_exception_list() : exceptions;
        this.contexts = contexts == null ? orb.create_context_list() : contexts;
    }

    @Override
    public org.omg.CORBA.Object target() {
        return target;
    }

    @Override
    public String operation() {
        return operation;
    }

    @Override
    public NVList arguments() {
        return arguments;
    }

    @Override
    public NamedValue result() {
        return result;
    }

    @Override
    public Environment env() {
        return env;
    }

    @Override
    public ExceptionList exceptions() {
        return exceptions;
    }

    @Override
    public ContextList contexts() {
        return contexts;
    }

    @Override
    public Context ctx() {
        return ctx;
    }

    @Override
    public void ctx(Context c) {
        throw new BAD_INV_ORDER("the context is set when the request is made");
    }

    @Override
    public Any add_in_arg() {
        // Each add appends a new NamedValue with the given flag and returns its Any for the caller
        // to fill; invoke writes the arguments in that order.
        return arguments.add(ARG_IN.value).value();
    }

    @Override
    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, ARG_IN.value).value();
    }

    @Override
    public Any add_inout_arg() {
        return arguments.add(ARG_INOUT.value).value();
    }

    @Override
    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    @Override
    public Any add_out_arg() {
        return arguments.add(ARG_OUT.value).value();
    }

    @Override
    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    @Override
    public void set_return_type(TypeCode tc) {
        // The type set here decides whether invoke reads a result: tk_null or tk_void leaves the
        // result unread.
        result.value().type(tc);
    }

    @Override
    public Any return_value() {
        return result.value();
    }

    @Override
    public void invoke() {
        invoke(false);
    }

    @Override
    public void send_oneway() {
        invoke(true);
    }

    @Override
    public synchronized void send_deferred() {
        // Each call starts a new thread running the two-way invoke and replaces the previous one,
        // so poll_response and get_response follow only the latest deferred call.
        deferred = new Thread(this::invoke, "deferred " + operation);
        deferred.start();
    }

    @Override
    public synchronized boolean poll_response() {
        if (deferred == null) {
            throw new BAD_INV_ORDER("no deferred request");
        }
        // True once the thread has ended, whether its invoke returned normally or threw.
        return !deferred.isAlive();
    }

    @Override
    public void get_response() {
        // Called for its check: without a prior send_deferred it throws BAD_INV_ORDER before join
        // is reached.
        poll_response();
        try {
            deferred.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the thread may still be running when this returns.
            Thread.currentThread().interrupt();
        }
    }

    private void invoke(boolean oneWay) {
        // The target must be an ObjectImpl whose delegate is a ClientDelegate, or this throws
        // ClassCastException.
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        try {
            while (true) {
                try {
                    // The request the delegate returns is also the stream the arguments are
                    // written to. Each pass creates a fresh one, so after a remarshal every
                    // argument is written again.
                    OutputStream out = (OutputStream) delegate.createRequest(target, operation, oneWay, this);
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue nv = arguments.item(i);
                        // In and inout arguments are sent; out arguments are skipped.
                        if (nv.flags() != ARG_OUT.value) {
                            nv.value().write_value(out);
                        }
                    }
                    InputStream in = delegate.invoke(target, out);
                    // A null reply stream leaves the result and every out argument untouched.
                    if (in != null) {
                        TypeCode returnType = result.value().type();
                        if (returnType.kind() != TCKind.tk_null && returnType.kind() != TCKind.tk_void) {
                            result.value().read_value(in, returnType);
                        }
                        // The return value is read first, then the out and inout arguments in list
                        // order, each with the type its Any already carries, so out arguments need
                        // their types set before invoking.
                        for (int i = 0; i < arguments.count(); i++) {
                            NamedValue nv = arguments.item(i);
                            if (nv.flags() != ARG_IN.value) {
                                nv.value().read_value(in, nv.value().type());
                            }
                        }
                    }
                    return;
                } catch (RemarshalException e) {
                    // marshal again, for the target the delegate has set
                }
            }
        } catch (ApplicationException e) {
            // Exceptions are stored rather than thrown, so invoke, send_oneway and deferred
            // threads return normally and callers must check env().
            env.exception(userException(e));
        } catch (SystemException e) {
            env.exception(e);
        } catch (Bounds e) {
            // An out-of-range NVList index is the one failure thrown to the caller, as BAD_PARAM.
            throw new BAD_PARAM(e.toString());
        }
    }

    private UnknownUserException userException(ApplicationException e) {
        Any any = orb.create_any();
        try {
            // Compares the reply's repository id with each declared exception type code; the first
            // match decodes the exception body into the Any.
            for (int i = 0; i < exceptions.count(); i++) {
                if (exceptions.item(i).id().equals(e.getId())) {
                    any.read_value(e.getInputStream(), exceptions.item(i));
                    break;
                }
            }
        } catch (Bounds | BadKind ex) {
            throw new BAD_PARAM(ex.toString());
        }
        // With no match the Any stays empty, yet the wrapper still marks the result as a user
        // exception.
        return new UnknownUserException(any);
    }
}
