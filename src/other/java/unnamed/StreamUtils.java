/*
 * Reads until the buffer is full or the stream ends and returns the bytes read. A result below
 * buffer.length means the stream ended early. An empty buffer returns 0 without reading.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int length = buffer.length;
        int i = 0;
        while (i < length) {
            int read = inputStream.read(buffer, i + 0, length - i);
            if (read < 0) {
                break;
            }
            i += read;
        }
        return i;
    }
}
