/*
 * Turns a Chain into a Response; the Chain exposes the request, forwarding through proceed, and
 * the Connection.
 */
package net.io.stream;

public interface Transport {

    Response openTransport(Chain chain);

    interface Chain {
        Request request();
        Response proceed(Request request);
        Connection call();
    }

}
