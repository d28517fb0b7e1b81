// Stand-in for g.main.ams, an obfuscated type of the host's HTTP client: a body that can be read as
// a stream (com.bytedance.retrofit2.mime.TypedByteArray is one).
package g.main;

import java.io.IOException;
import java.io.InputStream;

/**
 * Readable body.
 */
public interface ams {
    /**
     * A new stream over the body; the reader closes it.
     */
    InputStream in() throws IOException;
}
