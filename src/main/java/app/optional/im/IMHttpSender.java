/*
 * Sends one POST request described by a SendRequest and turns the reply into a SendResponse for a
 * SendCallback. sendRequest builds a client for the request URL, uses the request's media type for
 * the Accept header and the body, and enqueues the call. The result arrives later in the anonymous
 * handler. A successful reply has its body read into bytes by readBytes, which delegates to
 * toByteArray. An unsuccessful reply, a missing reply or a thrown error is passed to onFailure
 * instead.
 */
package app.optional.im;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.ttgame.framework.module.network.IRetrofitService;
import com.bytedance.ttgame.framework.module.spi.ServiceManager;
import com.bytedance.ttgame.module.im.utils.IMHttpApi;

import g.main.alm;
import g.main.alu;
import g.main.ama;
import g.main.ame;
import g.main.amg;
import g.main.ams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import timber.log.Timber;

/*
* Http request sender
* */
public class IMHttpSender {
    private static final String TAG = IMHttpSender.class.getSimpleName();

    /**
     * 通用http请求发送 */
    public static void sendRequest(SendRequest sendRequest, final SendCallback callback) {
        // A null request returns at once without calling callback, so the caller gets neither a
        // success nor a failure notice.
        if (null == sendRequest) {
            return;
        }

        String url = sendRequest.getUrl();
        // A new Retrofit instance is created from the request URL on every call, and the same URL
        // is passed again to doPost below.
        IMHttpApi httpApi = ServiceManager.get().getService(IRetrofitService.class).createNewRetrofit(url).create(IMHttpApi.class);
        // The media type serves both as the Accept header value and as the type of the request
        // body.
        ame header = new ame("Accept", sendRequest.getMediaType());
        TypedByteArray typedByteArray = new TypedByteArray(sendRequest.getMediaType(), sendRequest.getData());
        Call<ams> call = httpApi.doPost(sendRequest.getUrl(), Collections.singletonList(header), typedByteArray);
        // sendRequest returns once the call is enqueued, and results reach callback only through
        // the handler methods below.
        call.enqueue(new alm<ams>() {
            @Override
            public void a(alu jException) {
            }


            @Override
            public void b(Call<ams> call, ama<ams> response) {
                if (null == callback) {
                    return;
                }
                // When response or its BP() value is null, the Throwable overload reports the
                // failure with a null cause wrapped in an Exception and fixed status 400.
                if (null == response || null == response.BP()) {
                    a(call, (Throwable) null);
                    return;
                }

                amg jResponse = response.BP();

                // Unsuccessful replies pass their reason text as the exception message and their
                // own status, and the body is never read.
                if (!jResponse.isSuccessful()) {
                    callback.onFailure(new Exception(jResponse.getReason()), "", "", jResponse.getStatus());
                    return;
                }

                // data is null when the body is null or reading it throws, and that null still
                // goes into the SendResponse.
                byte[] data = readBytes(response.BS());

                SendResponse sendResponse = new SendResponse.ResponseBuilder().
                        status(jResponse.getStatus()).reason(jResponse.getReason()).
                        data(data).build();
                callback.onSuccess(sendResponse, "", "", jResponse.getStatus());

            }

            @Override
            public void a(Call<ams> call, ama<ams> response) {
            }

            @Override
            public void a(Call<ams> call, Throwable t) {
                if (null != callback) {
                    // Every thrown error is reported with fixed status 400, because there is no
                    // reply status to pass on.
                    callback.onFailure(new Exception(t), "", "", 400);
                }

            }
        });


    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks. result is assigned only after the
     * loop finishes, so any exception is logged and gives null rather than a partial array.
     */
    private static byte[] toByteArray(ams in) {
        if (in == null) {
            return null;
        }
        byte[] result = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            final int readBuffer = 1024;
            byte[] buffer = new byte[readBuffer];
            int len;
            is = in.in();
            bos = new ByteArrayOutputStream();
            while (-1 != (len = is.read(buffer))) {
                bos.write(buffer, 0, len);
            }
            result = bos.toByteArray();
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != is) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    static byte[] readBytes(ams body) {
        return toByteArray(body);
    }
}
