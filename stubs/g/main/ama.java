// Stand-in for g.main.ama, an obfuscated type of the host's HTTP client: the response of a call,
// holding the raw HTTP response (BP()) and the body (BS()).
package g.main;

/**
 * Response of a call.
 */
public class ama<T> {
    private final amg raw;
    private final T body;

    public ama(amg raw, T body) {
        this.raw = raw;
        this.body = body;
    }

    /**
     * The raw HTTP response (status and reason).
     */
    public amg BP() {
        return raw;
    }

    /**
     * The body; null when the response had none.
     */
    public T BS() {
        return body;
    }
}
