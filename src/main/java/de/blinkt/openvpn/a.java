package de.blinkt.openvpn;

/**
 * Holds the callback of the location list fetch.
 */
public class a {
    public interface b {
        void a(String error);

        void a();
    }
}
