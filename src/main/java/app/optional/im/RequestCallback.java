/*
 * Per-request outcome listener: onSuccess gets the successful response, and onFailure gets the
 * failed response or one built locally with ImResponse.error.
 */
package app.optional.im;

/**
 * Per-request callback handed to RequestTask.sendRequest and given back by
 * ImResponse.getCallback. RequestTask never calls it by itself on each reply (a paged request
 * hands it on to the next page): callbackSuccess(result, response) and callbackError(response)
 * call it once, and a handler may call onFailure before anything is sent.
 */
public interface RequestCallback {
    void onSuccess(ImResponse response);

    void onFailure(ImResponse response);
}
