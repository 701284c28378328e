/*
 * Callback for p's background HTTP helper, always invoked on the main thread.
 */
package de.blinkt.openvpn;

/**
 * Answer of a backend call: a with the body of an HTTP 200 reply, b with the error otherwise.
 */
public interface o {
    void a(String body);

    void b(String error);
}
