/*
 * Callback contract for conversation events delivered as IMConversation and IMMember models, with
 * one method per kind of change. A query result arrives as a map of conversations, and member
 * changes arrive as member lists. onLoadMember alone also names the conversation id, because the
 * other member callbacks pass only the members themselves.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;

import java.util.List;
import java.util.Map;

/**
 * Full conversation and member events, with the converted models.
 */
public interface IIMConversationObserver {
    void onQueryIMConversation(Map<String, IMConversation> conversations);

    void onDeleteIMConversation(IMConversation conversation);

    void onUpdateIMConversation(IMConversation conversation);

    void onCreateIMConversation(IMConversation conversation);

    void onDissolveIMConversation(IMConversation conversation);

    void onLeaveIMConversation(IMConversation conversation);

    void onLoadMember(String conversationId, List<IMMember> members);

    void onUpdateMembers(List<IMMember> members);

    void onAddMembers(List<IMMember> members);

    void onRemoveMembers(List<IMMember> members);
}
