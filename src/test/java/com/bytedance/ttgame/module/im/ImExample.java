/*
 * Runs the basic flow once against the ImServer that ImTestBase starts: user 1 logs in, creates a
 * one-to-one conversation with user 2, sends two texts, then opens the chat and prints the
 * messages it loads. getMessageList has something to return only after the chat is entered. The
 * first page arrives asynchronously, so its size is polled. exitChatRoom at the end closes the
 * chat again.
 */
package com.bytedance.ttgame.module.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMessage;

import org.junit.Test;

import java.util.List;

/**
 * The host's part in short: ImTestBase starts the stand-in IM server on loopback, gives the SDK a
 * config whose hosts point at it, registers IMService and the HTTP client, calls onInit and
 * setConfig. Here user 1 logs in, opens a chat with user 2, sends two texts and reads them back.
 * Run with: mvn -q test -Dtest=ImExample
 */
public class ImExample extends ImTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("server: " + server.getHttpBaseUrl() + " and " + server.getWsUrl());
        login(ME);
        System.out.println("logged in as " + im.getCurrentUid());

        IMConversation chat = createConversation(1, BOB);
        System.out.println("created conversation " + chat.conversationId + " (short id "
                + chat.conversationShortId + ", type " + chat.conversationType + ", members " + chat.memberIds + ")");

        for (String text : new String[]{"hello", "how are you?"}) {
            IMMessage sent = send(chat.conversationId, text);
            System.out.println("sent \"" + sent.content + "\": server id " + sent.msgId + ", index " + sent.index
                    + ", status " + sent.msgStatus);
        }

        // The observer does nothing; entering the chat is what starts the load of its message
        // list, which the next line polls.
        im.enterChatRoom(chat.conversationId, new com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver() {
            @Override
            public void onMessageListChange(String conversationId, int type) {
            }

            @Override
            public void onMessageListChange(String conversationId, int type, List<String> oldList, List<String> newList) {
            }

            @Override
            public void onMessageUpdate(String conversationId, String uuid) {
            }
        });
        // Two is exactly the number sent above; if the page never reaches it, waitFor fails the
        // test after ten seconds.
        waitFor("the chat's first page", () -> im.getMessageList(chat.conversationId).size() == 2);
        for (IMMessage m : im.getMessageList(chat.conversationId)) {
            System.out.println("read back from " + m.sender + ": \"" + m.content + "\" server id " + m.msgId
                    + ", index " + m.index + ", at " + m.createdAt);
        }
        im.exitChatRoom(chat.conversationId);
    }
}
