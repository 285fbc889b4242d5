/*
 * Host piece for Robolectric, which creates no AF_UNIX sockets: android.net.LocalSocket in the
 * filesystem namespace (bind, then LocalServerSocket(getFileDescriptor()), as the openvpn
 * management interface is opened) over JVM unix-domain sockets. No descriptors travel with the
 * data (no SCM_RIGHTS on the JVM): descriptors set for sending are dropped, none are received.
 */
package co.mellevel.stub;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * The listening channel behind each bound socket's descriptor.
     */
    static final Map<FileDescriptor, ServerSocketChannel> bound = Collections.synchronizedMap(new WeakHashMap<FileDescriptor, ServerSocketChannel>());

    SocketChannel channel;
    private ServerSocketChannel server;
    private FileDescriptor fd;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        // Abstract and reserved names throw here, while Android's LocalSocket binds in those
        // namespaces too.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only the filesystem namespace is supported here");
        }
        server = UnixSockets.bind(address.getName());
        // This FileDescriptor is never opened (valid() is false) and serves only as the key into
        // bound, unlike Android's, which is the socket's real descriptor.
        fd = new FileDescriptor();
        bound.put(fd, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return UnixSockets.in(connected());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return UnixSockets.out(connected());
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}
