/*
 * Single-method notification with no arguments; the listener is not handed a new token.
 */
package com.bytedance.ttgame.module.im.api.listener;

/**
 * Told when the server no longer accepts the login token; the game should call refreshToken.
 */
public interface TokenListener {
    void onTokenInvalid();
}
