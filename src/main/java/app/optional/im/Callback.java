package app.optional.im;

/**
 * The same outcome as ResultCallback under the name the conversation model and a few requests use.
 * Being a ResultCallback, it can be given to every request that takes one.
 */
public interface Callback<T> extends ResultCallback<T> {
}
