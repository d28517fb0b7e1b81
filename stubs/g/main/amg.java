// Stand-in for g.main.amg, an obfuscated type of the host's HTTP client: the raw HTTP response
// (status code and reason phrase).
package g.main;

/**
 * Status line of an HTTP response.
 */
public class amg {
    private final int status;
    private final String reason;

    public amg(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
