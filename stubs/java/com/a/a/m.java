/*
 * Stand-in for Volley's Response listeners under the obfuscated names the app uses (com.a.a.m):
 * b is Response.Listener, a is Response.ErrorListener.
 */
package com.a.a;

public class m {

    /** Response.ErrorListener.onErrorResponse */
    public interface a {
        void a(r error);
    }

    /** Response.Listener.onResponse */
    public interface b<T> {
        void a(T response);
    }
}
