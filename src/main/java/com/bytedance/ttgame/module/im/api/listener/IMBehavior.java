/*
 * Interface the module calls into. The on* methods report inbox sync and login outcomes, with the
 * sync events given per inbox. getRequestCommonHeader, getSecUid and doDBProxy let the game supply
 * data or work on demand.
 */
package com.bytedance.ttgame.module.im.api.listener;

import java.util.Map;

/**
 * Hooks the game gives the IM module: sync and login events, and values the module asks for.
 */
public interface IMBehavior {
    void onIMInitResult(int inbox, int result);

    void onIMInitPageResult(int inbox, long minCursor, long maxCursor);

    void onPullMsg(int inbox, int result);

    void onGlobalPulling(int inbox, int result);

    void onTokenInvalid();

    /**
     * Headers added to every request; may be null.
     */
    Map<String, String> getRequestCommonHeader();

    void doDBProxy();

    String getSecUid();

    void onLogin(boolean success, long uid);
}
