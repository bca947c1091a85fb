/*
 * Exposes recurrence calculations and Object overrides to Java by forwarding each call to a
 * Clojure function held in a private var of the recurrence-expression.api namespace. Every var is
 * interned while the class initializes, and the static block then loads that namespace so its
 * definitions can bind them. Each static entry point first tries a var named for its exact
 * parameter list, then the general var for that operation, and throws
 * UnsupportedOperationException when neither is bound. The Object overrides fall back to the
 * inherited behaviour instead.
 */
package com.evrivan;

import clojure.lang.IFn;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.List;

import org.joda.time.DateTime;

public class RecurrenceExpression {

    /**
     * When bound, each of these vars replaces the inherited Object method and receives this as its
     * first argument; when unbound, the plain Object behaviour applies.
     */
    private static final Var equalsVar = Var.internPrivate("recurrence-expression.api", "method-equals");
    private static final Var toStringVar = Var.internPrivate("recurrence-expression.api", "method-toString");
    private static final Var hashCodeVar = Var.internPrivate("recurrence-expression.api", "method-hashCode");
    private static final Var cloneVar = Var.internPrivate("recurrence-expression.api", "method-clone");

    /**
     * General vars, one per operation, consulted only when the signature-specific var is unbound.
     * The function bound here must accept every arity its overloads pass: with no specific vars
     * defined, method-nextTime is called with 2, 3 or 4 arguments.
     */
    private static final Var nextTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextTime");
    private static final Var nextTimeAVar = Var.internPrivate("recurrence-expression.api", "method-nextTimeA");
    private static final Var nextNTimesVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimes");
    private static final Var nextNTimesAVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimesA");

    /**
     * Unlike the calculation methods, fromJSON has a single var and no fallback.
     */
    private static final Var fromJSONVar = Var.internPrivate("recurrence-expression.api", "method-fromJSON");

    /**
     * Signature-specific vars: the suffix spells out the Java parameter types, so the namespace
     * can define one function per overload instead of one multi-arity function.
     */
    private static final Var nextTimeDateTimeStringVar = Var.internPrivate("recurrence-expression.api", "method-nextTime-DateTime-String");
    private static final Var nextTimeDateTimeStringDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextTime-DateTime-String-DateTime");
    private static final Var nextTimeDateTimeStringDateTimeDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextTime-DateTime-String-DateTime-DateTime");

    private static final Var nextTimeADateTimeObjectVar = Var.internPrivate("recurrence-expression.api", "method-nextTimeA-DateTime-Object");
    private static final Var nextTimeADateTimeObjectDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextTimeA-DateTime-Object-DateTime");
    private static final Var nextTimeADateTimeObjectDateTimeDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextTimeA-DateTime-Object-DateTime-DateTime");

    private static final Var nextNTimesDateTimeStringIntVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimes-DateTime-String-int");
    private static final Var nextNTimesDateTimeStringIntDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimes-DateTime-String-int-DateTime");
    private static final Var nextNTimesDateTimeStringIntDateTimeDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimes-DateTime-String-int-DateTime-DateTime");

    private static final Var nextNTimesADateTimeObjectIntVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimesA-DateTime-Object-int");
    private static final Var nextNTimesADateTimeObjectIntDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimesA-DateTime-Object-int-DateTime");
    private static final Var nextNTimesADateTimeObjectIntDateTimeDateTimeVar = Var.internPrivate("recurrence-expression.api", "method-nextNTimesA-DateTime-Object-int-DateTime-DateTime");

    static {
        try {
            // Static field initializers run before this block in textual order, so every var
            // already exists, unbound, when the namespace loads, and its definitions bind those
            // same Var objects. A load failure is rethrown as is; if it is not an Error, the JVM
            // wraps it in ExceptionInInitializerError and the class cannot be used.
            Util.loadWithClass("/recurrence_expression/api", RecurrenceExpression.class);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // An unbound or nil var falls back to identity equality. The function's result is cast to
        // Boolean and unboxed, so it must return a Boolean.
        final Object v = equalsVar.isBound() ? equalsVar.get() : null;
        if (v != null) {
            return (Boolean)((IFn)v).invoke(this, obj);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        final Object v = toStringVar.isBound() ? toStringVar.get() : null;
        if (v != null) {
            return (String)((IFn)v).invoke(this);
        }
        return super.toString();
    }

    @Override
    public int hashCode() {
        final Object v = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if (v != null) {
            // Any Number is accepted because Clojure functions usually return Long; intValue keeps
            // the low 32 bits, so 4294967297 becomes 1.
            return ((Number)((IFn)v).invoke(this)).intValue();
        }
        return super.hashCode();
    }

    @Override
    public Object clone() {
        try {
            Object v = cloneVar.isBound() ? cloneVar.get() : null;
            if (v != null) {
                return ((IFn)v).invoke(this);
            }
            // Object.clone throws the checked CloneNotSupportedException unless the runtime class
            // implements Cloneable. Because this override declares no checked exceptions, the
            // catch passes it on unchanged through rethrow.
            return super.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static DateTime nextTime(DateTime baseTime, String expression) {
        Object method = nextTimeDateTimeStringVar.isBound() ? nextTimeDateTimeStringVar.get() : null;
        // Fallback order: with only method-nextTime defined, nextTime(base, "expr") finds the
        // specific var unbound, picks the general one and invokes it with the same two arguments.
        if (method == null) method = nextTimeVar.isBound() ? nextTimeVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTime (recurrence-expression.api/method-nextTime not defined?)");
        // The result is cast to DateTime, so any other type fails here with ClassCastException,
        // while null passes through to the caller.
        return (DateTime)((IFn)method).invoke(baseTime, expression);
    }

    /**
     * Same lookup as the two-argument form. excludeTime is passed as the third argument, and the
     * general fallback receives it at that position.
     */
    public static DateTime nextTime(DateTime baseTime, String expression, DateTime excludeTime) {
        Object method = nextTimeDateTimeStringDateTimeVar.isBound() ? nextTimeDateTimeStringDateTimeVar.get() : null;
        if (method == null) method = nextTimeVar.isBound() ? nextTimeVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTime (recurrence-expression.api/method-nextTime not defined?)");
        return (DateTime)((IFn)method).invoke(baseTime, expression, excludeTime);
    }

    public static DateTime nextTime(DateTime baseTime, String expression, DateTime excludeTime, DateTime includeTime) {
        Object method = nextTimeDateTimeStringDateTimeDateTimeVar.isBound() ? nextTimeDateTimeStringDateTimeDateTimeVar.get() : null;
        if (method == null) method = nextTimeVar.isBound() ? nextTimeVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTime (recurrence-expression.api/method-nextTime not defined?)");
        return (DateTime)((IFn)method).invoke(baseTime, expression, excludeTime, includeTime);
    }

    /**
     * The A variants accept the expression as any Object and hand it to the function untouched.
     * Lookup and fallback work as for nextTime, but against the nextTimeA vars.
     */
    public static DateTime nextTimeA(DateTime baseTime, Object expression) {
        Object method = nextTimeADateTimeObjectVar.isBound() ? nextTimeADateTimeObjectVar.get() : null;
        if (method == null) method = nextTimeAVar.isBound() ? nextTimeAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTimeA (recurrence-expression.api/method-nextTimeA not defined?)");
        return (DateTime)((IFn)method).invoke(baseTime, expression);
    }

    public static DateTime nextTimeA(DateTime baseTime, Object expression, DateTime excludeTime) {
        Object method = nextTimeADateTimeObjectDateTimeVar.isBound() ? nextTimeADateTimeObjectDateTimeVar.get() : null;
        if (method == null) method = nextTimeAVar.isBound() ? nextTimeAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTimeA (recurrence-expression.api/method-nextTimeA not defined?)");
        return (DateTime)((IFn)method).invoke(baseTime, expression, excludeTime);
    }

    public static DateTime nextTimeA(DateTime baseTime, Object expression, DateTime excludeTime, DateTime includeTime) {
        Object method = nextTimeADateTimeObjectDateTimeDateTimeVar.isBound() ? nextTimeADateTimeObjectDateTimeDateTimeVar.get() : null;
        if (method == null) method = nextTimeAVar.isBound() ? nextTimeAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextTimeA (recurrence-expression.api/method-nextTimeA not defined?)");
        return (DateTime)((IFn)method).invoke(baseTime, expression, excludeTime, includeTime);
    }

    /**
     * numTimes is autoboxed to Integer by the invoke call. The result is cast to a raw List, so
     * its elements are not checked here.
     */
    public static List nextNTimes(DateTime baseTime, String expression, int numTimes) {
        Object method = nextNTimesDateTimeStringIntVar.isBound() ? nextNTimesDateTimeStringIntVar.get() : null;
        if (method == null) method = nextNTimesVar.isBound() ? nextNTimesVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimes (recurrence-expression.api/method-nextNTimes not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes);
    }

    public static List nextNTimes(DateTime baseTime, String expression, int numTimes, DateTime excludeTime) {
        Object method = nextNTimesDateTimeStringIntDateTimeVar.isBound() ? nextNTimesDateTimeStringIntDateTimeVar.get() : null;
        if (method == null) method = nextNTimesVar.isBound() ? nextNTimesVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimes (recurrence-expression.api/method-nextNTimes not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes, excludeTime);
    }

    /**
     * With both exclude and include times, five arguments reach the function, the general
     * method-nextNTimes fallback included.
     */
    public static List nextNTimes(DateTime baseTime, String expression, int numTimes, DateTime excludeTime, DateTime includeTime) {
        Object method = nextNTimesDateTimeStringIntDateTimeDateTimeVar.isBound() ? nextNTimesDateTimeStringIntDateTimeDateTimeVar.get() : null;
        if (method == null) method = nextNTimesVar.isBound() ? nextNTimesVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimes (recurrence-expression.api/method-nextNTimes not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes, excludeTime, includeTime);
    }

    /**
     * Mirrors nextNTimes with an Object expression. The int count is boxed the same way, and the
     * List result is unchecked.
     */
    public static List nextNTimesA(DateTime baseTime, Object expression, int numTimes) {
        Object method = nextNTimesADateTimeObjectIntVar.isBound() ? nextNTimesADateTimeObjectIntVar.get() : null;
        if (method == null) method = nextNTimesAVar.isBound() ? nextNTimesAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimesA (recurrence-expression.api/method-nextNTimesA not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes);
    }

    public static List nextNTimesA(DateTime baseTime, Object expression, int numTimes, DateTime excludeTime) {
        Object method = nextNTimesADateTimeObjectIntDateTimeVar.isBound() ? nextNTimesADateTimeObjectIntDateTimeVar.get() : null;
        if (method == null) method = nextNTimesAVar.isBound() ? nextNTimesAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimesA (recurrence-expression.api/method-nextNTimesA not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes, excludeTime);
    }

    /**
     * This widest overload passes all five arguments in declaration order to whichever nextNTimesA
     * var is bound first.
     */
    public static List nextNTimesA(DateTime baseTime, Object expression, int numTimes, DateTime excludeTime, DateTime includeTime) {
        Object method = nextNTimesADateTimeObjectIntDateTimeDateTimeVar.isBound() ? nextNTimesADateTimeObjectIntDateTimeDateTimeVar.get() : null;
        if (method == null) method = nextNTimesAVar.isBound() ? nextNTimesAVar.get() : null;
        if (method == null) throw new UnsupportedOperationException("nextNTimesA (recurrence-expression.api/method-nextNTimesA not defined?)");
        return (List)((IFn)method).invoke(baseTime, expression, numTimes, excludeTime, includeTime);
    }

    public static Object fromJSON(String json) {
        final Object method = fromJSONVar.isBound() ? fromJSONVar.get() : null;
    
        // Only a bound, non-nil var is invoked. Whatever the function returns comes back as a
        // plain Object, with no cast.
        if (method != null) {
            return ((IFn)method).invoke(json);
        }
        
        throw new UnsupportedOperationException("fromJSON (recurrence-expression.api/method-fromJSON not defined?)");
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("all")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        // Because of erasure, the cast to T is not checked at run time, so checked exceptions
        // escape without a throws clause. The RuntimeException return type lets callers write
        // throw rethrow(e), which tells the compiler the path ends there.
        throw (T)e;
    }
}
