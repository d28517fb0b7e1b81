// Stand-in for g.main.alm, an obfuscated type of the host's HTTP client: the callback of
// com.bytedance.retrofit2.Call.enqueue. The stand-in client (com.bytedance.retrofit2.HttpCall) calls
// b(...) with the response and a(Call, Throwable) when the request could not be made.
package g.main;

import com.bytedance.retrofit2.Call;

/**
 * Callback of an enqueued call.
 */
public interface alm<T> {
    /**
     * Hook with an opaque argument; the stand-in client never calls it.
     */
    void a(alu x);

    /**
     * The call got a response (any HTTP status).
     */
    void b(Call<T> call, ama<T> response);

    /**
     * Second response hook; the stand-in client never calls it.
     */
    void a(Call<T> call, ama<T> response);

    /**
     * The request failed before a response came (connection or I/O error).
     */
    void a(Call<T> call, Throwable t);
}
