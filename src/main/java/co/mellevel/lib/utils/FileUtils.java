/*
 * Small blocking file helpers: text read and write in a named charset, Java serialization to and
 * from a path, and a close that swallows errors. Each method opens its own stream and closes it in
 * finally, so the stream is released even when reading or writing throws.
 */
package co.mellevel.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A failed close is printed and not rethrown, so callers of close never get an
                // IOException from it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void writeFile(String path, String text, String charset) throws IOException {
        // Opening truncates the file. An unknown charset name then throws
        // UnsupportedEncodingException, an IOException, and leaves the file empty.
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes(charset));
        } finally {
            close(out);
        }
    }

    public static String readFile(String path, String charset) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            // The whole file is held in memory before it is decoded in the given charset.
            return bytes.toString(charset);
        } finally {
            close(in);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T readFromSerializable(String path) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
            // assignment, not here.
            return (T) in.readObject();
        } finally {
            close(in);
        }
    }

    public static void write2Serializable(String path, Object object) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        try {
            out.writeObject(object);
        } finally {
            close(out);
        }
    }
}
