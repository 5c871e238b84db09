/*
 * Static helpers that each do one small step: integer arithmetic, building strings, logging a
 * joined message, passing an exception to a listener, or wrapping one key/value pair in a HashMap
 * or Bundle. The class keeps no state of its own; each call works from its arguments.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import support.ads.AdsHelper;
import support.view.Renderer;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzeps;
import com.inmobi.media.fn;
import com.inmobi.media.gk;

import app.circuit.CircuitManager;

import support.logging.LogWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
    /**
     * Multiplies before dividing, so truncation happens once: scaleAndOffset(7, 3, 2, 1) is 21 / 2
     * + 1 = 11. The product can overflow int, and a div of 0 throws ArithmeticException.
     */
    public static int scaleAndOffset(int value, int mul, int div, int extra) {
        return value * mul / div + extra;
    }
    public static int textLengthOffset(String s, int extra) {
        // String.valueOf turns null into "null", so textLengthOffset(null, 1) returns 5.
        return String.valueOf(s).length() + extra;
    }
    public static int hashMix(String s, int extra, int mul) {
        // A null s throws NullPointerException, and the multiplication can overflow and wrap
        // around.
        return (s.hashCode() + extra) * mul;
    }
    public static RemoteException logRemoteError(String tag, Throwable e) {
        // Logs the error and returns a new RemoteException with no message or cause; the caller
        // has to throw it.
        AdsHelper.Checks.logError(tag, e);
        return new RemoteException();
    }
    public static IObjectWrapper readObjectWrapper(Parcel p) {
        // The binder is read before the parcel is recycled; after this call the caller must not
        // use p again.
        IObjectWrapper w = IObjectWrapper.Stub.asInterface(p.readStrongBinder());
        p.recycle();
        return w;
    }
    public static String concatStrInt(int cap, String s, int n) {
        // cap only presizes the builder and does not change the result, but a negative cap throws
        // NegativeArraySizeException.
        return new StringBuilder(cap).append(s).append(n).toString();
    }
    public static String concatStrIntStrInt(int cap, String s1, int n1, String s2, int n2) {
        return new StringBuilder(cap).append(s1).append(n1).append(s2).append(n2).toString();
    }
    public static String concatTwoStrings(int cap, String s1, String s2) {
        return new StringBuilder(cap).append(s1).append(s2).toString();
    }
    public static String concatThreeStrings(int cap, String s1, String s2, String s3) {
        return new StringBuilder(cap).append(s1).append(s2).append(s3).toString();
    }
    public static String concatFourStrings(int cap, String s1, String s2, String s3, String s4) {
        return new StringBuilder(cap).append(s1).append(s2).append(s3).append(s4).toString();
    }
    public static String appendKey(Renderer r, StringBuilder sb) {
        // Appends to the caller's builder, so the builder keeps the key after the call; the return
        // value is its full contents.
        sb.append(r.key());
        return sb.toString();
    }
    public static String concatWithFragment(String s1, Fragment f, String s2) {
        // The fragment is rendered through its toString, and a null fragment shows as "null".
        return s1 + f + s2;
    }
    public static String concatPair(String s1, String s2) {
        return s1 + s2;
    }
    public static String concatTriple(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }
    public static String appendTrimmed(String s, StringBuilder sb, String suffix) {
        // Only s is trimmed, not suffix; a null s throws NullPointerException.
        sb.append(s.trim());
        sb.append(suffix);
        return sb.toString();
    }
    public static String appendPair(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }
    public static String appendParserPosition(XmlPullParser p, StringBuilder sb, String tail) {
        // The parser's position description is appended before the tail.
        sb.append(p.getPositionDescription());
        sb.append(tail);
        return sb.toString();
    }
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }
    public static void sendError(Exception e, fn listener) {
        listener.a(new gk(e));
    }
    public static void storeCallback(String tag, String name, zzeps result, String key, LinkedHashMap map, String k, zzeps value) {
        // The map is changed only after both checkNotNull calls have returned.
        AdsHelper.Checks.checkNotNull(tag, name);
        AdsHelper.Checks.checkNotNull(result, key);
        map.put(k, value);
    }
    public static void sendConcatenated(String a, String b, CircuitManager manager, String tag) {
        // tag goes first and the joined a + b second.
        manager.writeLog(tag, a + b);
    }
    public static void logConcatenated(String a, String b, LogWriter logger) {
        logger.log(a + b);
    }
    public static void appendConcatenated(String a, String b, StringBuffer sb) {
        sb.append(a + b);
    }
    public static void appendWithSeparator(StringBuilder sb, String a, char sep, String b) {
        // sep is a char, so it is appended as a character rather than as its numeric value.
        sb.append(a);
        sb.append(sep);
        sb.append(b);
    }
    public static void sendJsonError(JSONException e, fn listener) {
        listener.a(new gk(e));
    }
    public static String concatWithNumber(String s, int n) {
        // n is written in decimal, so concatWithNumber("x", -3) gives "x-3".
        return s + n;
    }
    public static StringBuilder buildStringBuilder(int cap, String s1, String s2, String s3, String s4) {
        // Returns the builder itself, not a String, so the caller can keep appending.
        return new StringBuilder(cap).append(s1).append(s2).append(s3).append(s4);
    }
    public static StringBuilder newStringBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
    public static HashMap singletonMap(String k, String v) {
        // A new mutable map on every call, so callers can add to it.
        HashMap map = new HashMap();
        map.put(k, v);
        return map;
    }
    public static Bundle bundleOf(String k, String v) {
        // The Bundle holds a single String entry under k.
        Bundle b = new Bundle();
        b.putString(k, v);
        return b;
    }
}
