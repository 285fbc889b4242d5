/*
 * Host piece for Robolectric, which creates no AF_UNIX sockets: android.net.LocalServerSocket
 * built on the descriptor of a LocalSocket bound by ShadowLocalSocket; accept() gives LocalSockets
 * over the accepted JVM unix-domain channels.
 */
package co.mellevel.stub;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // A descriptor not made by ShadowLocalSocket.bind throws here, whereas Android's
        // constructor listens on any socket descriptor.
        server = ShadowLocalSocket.bound.get(fd);
        if (server == null) {
            throw new IOException("not a bound socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
