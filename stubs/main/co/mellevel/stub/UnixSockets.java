/*
 * Stand-in for the AF_UNIX stream sockets of the device (Android's LocalSocket, openvpn's
 * "management <path> unix" client): JVM unix-domain socket channels (Java 16+), reached through
 * reflection because the tree compiles for Java 8. Used by the openvpn stand-in process and by the
 * LocalSocket/LocalServerSocket shadows of stubs/test.
 */
package co.mellevel.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public class UnixSockets {

    /**
     * A listening socket at path; an old socket file there is removed first, as Android's
     * filesystem-namespace bind does.
     */
    public static ServerSocketChannel bind(String path) throws IOException {
        new File(path).delete();
        ServerSocketChannel server = (ServerSocketChannel) open(ServerSocketChannel.class);
        server.bind(address(reachable(path)));
        return server;
    }

    public static SocketChannel connect(String path) throws IOException {
        SocketChannel channel = (SocketChannel) open(SocketChannel.class);
        channel.connect(address(reachable(path)));
        return channel;
    }

    /**
     * A socket address holds at most about 100 bytes of path (Robolectric's data dirs are longer),
     * so a longer path is reached through a short symbolic link to its directory; the socket file
     * itself still is at path.
     */
    private static String reachable(String path) throws IOException {
        File file = new File(path).getAbsoluteFile();
        if (file.getPath().getBytes("UTF-8").length < 100) {
            return path;
        }
        Path dir = file.getParentFile().toPath();
        Path link = new File(System.getProperty("java.io.tmpdir"), "uds-" + Integer.toHexString(dir.hashCode())).toPath();
        if (!Files.isSymbolicLink(link) || !Files.readSymbolicLink(link).equals(dir)) {
            Files.deleteIfExists(link);
            try {
                Files.createSymbolicLink(link, dir);
                link.toFile().deleteOnExit();
            } catch (FileAlreadyExistsException e) {
                // made at the same moment by the other end
            }
        }
        return link.resolve(file.getName()).toString();
    }

    /**
     * Streams that call the channel directly, so a blocked read doesn't hold up a write from
     * another thread (Channels.newInputStream/newOutputStream share one lock).
     */
    public static InputStream in(final SocketChannel channel) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    public static OutputStream out(final SocketChannel channel) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    private static Object open(Class<?> channelClass) throws IOException {
        try {
            ProtocolFamily unix = StandardProtocolFamily.valueOf("UNIX");
            return channelClass.getMethod("open", ProtocolFamily.class).invoke(null, unix);
        } catch (InvocationTargetException e) {
            throw (IOException) e.getCause();
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IOException("unix-domain sockets need Java 16 or later", e);
        }
    }

    private static SocketAddress address(String path) throws IOException {
        try {
            return (SocketAddress) Class.forName("java.net.UnixDomainSocketAddress")
                    .getMethod("of", String.class).invoke(null, path);
        } catch (ReflectiveOperationException e) {
            throw new IOException("unix-domain sockets need Java 16 or later", e);
        }
    }
}
