/*
 * Drives message features through IMService against the ImServer: opening a chat, paging, reading
 * the loaded list, sending, storing without sending, refusal and resend, recall and delete,
 * receiving, bad input, and reversed order. Each test logs in as ME, usually opens a chat with
 * BOB, and enters it through enter(). enter() records the chat in open, so exitChats closes it
 * even if the test fails. Events turns every observer callback into one text line, and tests wait
 * for lines by prefix. Bob and Carol act through ImTestBase's peer helpers, and serverMessages
 * reads back what the server holds.
 */
package com.bytedance.ttgame.module.im;

import com.bytedance.im.core.proto.ConversationAddParticipantsRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.ModifyBlockListRequestBody;
import com.bytedance.im.core.proto.RecallMessageRequestBody;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.Response;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Message calls through IMService (and the bridge where it has the call) against the stand-in server.
 */
public class MessageTest extends ImTestBase {
    /**
     * A conversation id that no test creates, used in refusals to reach the paths where the
     * conversation is not found.
     */
    private static final String UNKNOWN = "0:1:1:9";
    /** Chats opened with enter(), closed after the test (their models are process-wide). */
    private final List<String> open = new ArrayList<>();

    @After
    public void exitChats() {
        for (String id : open) {
            im.exitChatRoom(id);
        }
    }

    /** What the open chat (or conversation list) hears, one line a call: "query 2 [a, b]", "get [c]" ... */
    static class Events implements IIMMessageObserver, IIMSimpleMessageObserver, IIMSimpleConversationObserver {
        /**
         * A CopyOnWriteArrayList, so the test thread can iterate in await while callbacks keep
         * appending.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        private void add(String kind, List<IMMessage> messages) {
            List<String> texts = new ArrayList<>();
            for (IMMessage m : messages) {
                // A recalled message prints as ~ followed by its recalledContent, because a recall
                // empties content; recallAndDelete checks both fields.
                texts.add(m.recalled ? "~" + m.recalledContent : m.content);
            }
            lines.add(kind + " " + texts);
        }

        /** The first line starting with prefix, once there is one. */
        String await(String prefix) throws InterruptedException {
            // The array cell lets the lambda hand the matching line back.
            String[] found = new String[1];
            // The description is built once, so a timeout shows the lines as they stood when the
            // wait began.
            waitFor(prefix + " in " + lines, () -> {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        @Override public void onSendMessage(int code, IMMessage m) { add("send " + code, Collections.singletonList(m)); }
        @Override public void onAddMessage(int code, IMMessage m) { add("add " + code, Collections.singletonList(m)); }
        @Override public void onGetMessage(List<IMMessage> ms) { add("get", ms); }
        @Override public void onDelMessage(IMMessage m) { add("del", Collections.singletonList(m)); }
        @Override public void onQueryMessage(List<IMMessage> ms, int direction) { add("query " + direction, ms); }
        @Override public void onLoadMore(List<IMMessage> ms) { add("more", ms); }
        /**
         * The label carries the first message's status, for example "update 2 [hi]" after a
         * successful send.
         */
        @Override public void onUpdateMessage(List<IMMessage> ms) { add("update " + ms.get(0).msgStatus, ms); }
        @Override public void onRecallMessage(IMMessage m) { add("recall", Collections.singletonList(m)); }
        @Override public void onClearMessage(String id, boolean unreadOnly) { lines.add("clear"); }
        @Override public void onMessageListChange(String id, int type) { lines.add("change " + type); }
        @Override public void onMessageListChange(String id, int type, List<String> before, List<String> after) {
            // Prints the lists as before and after, so openAndCloseChat can match an empty before
            // against the loaded uuids.
            lines.add("list " + type + " " + before + " " + after);
        }
        @Override public void onMessageUpdate(String id, String uuid) { lines.add("msg " + uuid); }
        @Override public void onConversationListChange() { }
        @Override public void onConversationListChange(List<String> before, List<String> after) { }
        @Override public void onConversationUpdate(String id) { lines.add("conv " + id); }
        @Override public void onMemberUpdate(String id) { }
    }

    private IMConversation chatWithBob() throws Exception {
        login(ME);
        return createConversation(1, BOB);
    }

    /** Opens the chat with a full observer and waits for its first page. */
    private Events enter(String conversationId) throws Exception {
        Events events = new Events();
        // The cast picks the IIMMessageObserver overload, since Events implements more than one
        // observer type.
        im.enterChatRoom(conversationId, (IIMMessageObserver) events);
        open.add(conversationId);
        // The first query line is the first page, loaded on entering; later lines in the test come
        // after it.
        events.await("query");
        return events;
    }

    static List<String> texts(List<IMMessage> messages) {
        List<String> texts = new ArrayList<>();
        for (IMMessage m : messages) {
            texts.add(m.content);
        }
        return texts;
    }

    private int serverCount(long uid, IMConversation c) {
        return serverMessages(uid, c.conversationId).size();
    }

    private static String uuidOf(Response peerSent) {
        // This is the client_message_id that peerSend generated, echoed in the server's reply and
        // used by the SDK as the message uuid.
        return peerSent.body.send_message_body.message.client_message_id;
    }

    @Test
    public void openAndCloseChat() throws Exception {
        IMConversation chat = chatWithBob();
        String id = chat.conversationId;
        send(id, "a");
        send(id, "b");
        Events full = enter(id);
        // Both sends happened before entering, so the first page comes as one query line holding
        // both texts, with direction 2.
        assertEquals("query 2 [a, b]", full.lines.get(0));

        // While the chat is stopped, the incoming c is still loaded (getLoadMessage finds it) but
        // the observer hears nothing. resumeChatRoom then delivers it as one get line.
        im.stopChatRoom(id);
        String c = uuidOf(peerSend(BOB, chat, "c"));
        waitFor("c loaded", () -> im.getLoadMessage(id, c) != null);
        assertFalse(full.lines.toString(), full.lines.toString().contains("get"));
        im.resumeChatRoom(id);
        assertEquals("get [c]", full.await("get"));

        full.lines.clear();
        // initMessageList reloads the first page, now holding all three messages, as one fresh
        // query line.
        im.initMessageList(id);
        assertEquals("query 2 [a, b, c]", full.await("query"));
        im.exitChatRoom(id);
        // Once the chat is exited its list is gone, so getMessageList returns null.
        assertNull(im.getMessageList(id));

        Events simple = new Events();
        // With the simple observer the first page arrives as a "list 2" line whose before is empty
        // and whose after holds the loaded uuids in list order.
        im.enterChatRoom(id, (IIMSimpleMessageObserver) simple);
        String list = simple.await("list 2");
        List<String> uuids = new ArrayList<>();
        for (IMMessage m : im.getMessageList(id)) {
            uuids.add(m.uuid);
        }
        assertEquals("list 2 [] " + uuids, list);
        assertTrue(simple.lines.contains("change 2"));
        im.exitChatRoom(id);
    }

    /** Bob's group with Carol: he sends before he adds ME and after, so ME's store lacks the first ones. */
    private IMConversation bobsGroup(List<String> before, List<String> after) {
        // A type 2 conversation that starts with Bob and Carol only. ME joins between the two
        // batches, so only the after messages reach ME as new messages.
        IMConversation group = peerCreate(BOB, 2, CAROL);
        for (String text : before) {
            peerSend(BOB, group, text);
        }
        peerRequest(BOB, IMCMD.ADD_CONVERSATION_PARTICIPANTS, new RequestBody.Builder().conversation_add_participants_body(
                new ConversationAddParticipantsRequestBody.Builder().conversation_id(group.conversationId)
                        .conversation_short_id(group.conversationShortId).conversation_type(2)
                        .participants(Collections.singletonList(ME)).build()).build());
        for (String text : after) {
            peerSend(BOB, group, text);
        }
        return group;
    }

    @Test
    public void pageOlderAndNewer() throws Exception {
        // The later asserts expect pages of two messages under this five-argument setConfig: [6,
        // 7] on entering, then older pages of two.
        im.setConfig("role-1", "server-1", false, 2, 2);
        login(ME);
        String id = bobsGroup(Arrays.asList("1", "2", "3", "4"), Arrays.asList("5", "6", "7")).conversationId;
        // The group reaches the SDK only through the server, so the test waits until its last
        // message, 7, has arrived.
        waitFor("7 received", () -> im.getConversation(id) != null && im.getConversation(id).lastMessage != null
                && "7".equals(im.getConversation(id).lastMessage.content));
        Events events = enter(id);
        assertEquals("query 2 [6, 7]", events.lines.get(0));

        // Only 5 is stored before 6: 1 to 4 come from the server.
        Result<Boolean> older = new Result<>();
        im.loadOldMessages(id, older.listener());
        assertTrue(older.get());
        // Older pages go back two at a time, [4, 5] then [2, 3], and then the single remaining
        // [1]; 2 + 2 + 2 + 1 = 7 messages in all.
        assertEquals("more [4, 5]", events.await("more"));
        im.loadOldMessages(id);
        waitFor("second page", () -> events.lines.contains("more [2, 3]"));
        im.loadOldMessages(id);
        waitFor("last page", () -> events.lines.contains("more [1]"));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), texts(im.getMessageList(id)));

        events.lines.clear();
        Result<Boolean> newer = new Result<>();
        // Nothing is newer than 7, so the listener still reports true and the observer gets an
        // empty query line.
        im.loadNewMessages(id, newer.listener());
        assertTrue(newer.get());
        assertEquals("query 2 []", events.await("query"));
        events.lines.clear();
        im.loadNewMessages(id);
        // The call without a listener also ends in a query line.
        events.await("query");
    }

    @Test
    public void readLoadedList() throws Exception {
        String id = chatWithBob().conversationId;
        IMMessage a = send(id, "a");
        send(id, "b");
        IMMessage c = send(id, "c");
        enter(id);
        assertEquals(Arrays.asList("a", "b", "c"), texts(im.getMessageList(id)));
        assertEquals(3, im.getMessageCount(id));
        assertEquals("a", im.getMessageByPosition(id, 0).content);
        // Only positions 0 to 2 exist for three messages, so position 3 gives null.
        assertNull(im.getMessageByPosition(id, 3));
        assertEquals(2, im.getMessagePosition(id, c.uuid));
        // -1 is what getMessagePosition returns for a uuid that is not in the loaded list.
        assertEquals(-1, im.getMessagePosition(id, "nope"));
        assertEquals(c.msgId, im.getLoadMessage(id, c.uuid).msgId);
        assertEquals(c.msgId, stored(id, c.uuid).msgId);
        // The bridge hands back the same message, with its server id under the name
        // serverMessageId.
        assertEquals(a.msgId, bridge.getMessageWithID(id, a.uuid).serverMessageId);

        im.exitChatRoom(id);
        // After exitChatRoom the loaded copy is gone, but getMessage still finds the message in
        // the local store.
        assertNull(im.getLoadMessage(id, a.uuid));
        assertEquals(a.msgId, stored(id, a.uuid).msgId);
        assertNull(stored(id, "nope"));
    }

    @Test
    public void sendTextAndCustom() throws Exception {
        String id = chatWithBob().conversationId;
        Events events = enter(id);
        IMMessage sent = send(id, "hi");
        // A finished send reports status 2 and a positive server id. The observer first hears
        // "send 0", then an update with status 2.
        assertEquals(2, sent.msgStatus);
        assertTrue(sent.msgId > 0);
        assertEquals("send 0 [hi]", events.await("send"));
        assertEquals("update 2 [hi]", events.await("update"));
        // Bob reading the server copy shows the SDK's uuid went up as client_message_id.
        MessageBody onServer = serverMessages(BOB, id).get(0);
        assertEquals(Long.valueOf(sent.msgId), onServer.server_message_id);
        assertEquals(sent.uuid, onServer.client_message_id);
        waitFor("last message", () -> im.getConversation(id).lastMessage != null
                && sent.uuid.equals(im.getConversation(id).lastMessage.uuid));

        // A caller-built message: the caller chooses the uuid, and sendMessage returns that same
        // uuid. Type 50 and its JSON content reach the server unchanged.
        IMMessage custom = new IMMessage();
        custom.uuid = UUID.randomUUID().toString();
        custom.conversationId = id;
        custom.msgType = 50;
        custom.content = "{\"level\":3}";
        Result<IMMessage> r = new Result<>();
        // The third argument is passed as null, as it stands.
        assertEquals(custom.uuid, im.sendMessage(id, custom, null, r.msgListener()));
        assertTrue(r.get().msgId > 0);
        List<MessageBody> all = serverMessages(BOB, id);
        assertEquals(Arrays.asList("hi", "{\"level\":3}"), Arrays.asList(all.get(0).content, all.get(1).content));
        assertEquals(Integer.valueOf(50), all.get(1).message_type);
    }

    @Test
    public void storeWithoutSending() throws Exception {
        String id = chatWithBob().conversationId;
        Events events = enter(id);
        Result<IMMessage> added = new Result<>();
        // addMessage stores the message on the device only. It reports status 2 and an "add 0"
        // line, and nothing reaches the server.
        String uuid = im.addMessage(id, text("local"), added.msgListener());
        IMMessage local = added.get();
        assertEquals(uuid, local.uuid);
        assertEquals(2, local.msgStatus);
        assertEquals("add 0 [local]", events.await("add"));

        MsgSendData skip = text("skipped");
        // With skip set, the message joins the list and the listener succeeds, yet the server
        // stays empty, as the last assert shows.
        skip.setSkipRealSend(true);
        Result<IMMessage> skipped = new Result<>();
        String skipUuid = im.sendMessage(id, skip, skipped.msgListener());
        assertEquals(skipUuid, skipped.get().uuid);
        assertEquals("local", stored(id, uuid).content);
        assertEquals(Arrays.asList("local", "skipped"), texts(im.getMessageList(id)));
        assertTrue(serverMessages(BOB, id).isEmpty());
    }

    private void blockMe(boolean block) throws Exception {
        // add(true) puts ME on Bob's block list on the server, and add(false) takes ME off it
        // again.
        peerRequest(BOB, IMCMD.MODIFY_BLOCKLIST, new RequestBody.Builder().modify_blocklist_body(
                new ModifyBlockListRequestBody.Builder().users(Collections.singletonList(ME)).add(block).build()).build());
    }

    /** Sends while Bob blocks ME: the server refuses it. Returns the failed message's uuid. */
    private String refusedSend(String id, String content) throws Exception {
        // A blocked send fails. The MsgOpResult carries blockListStatus 1, checkCode -1 and the
        // server's text, and the message is left in status 3 both in detail and in the store.
        blockMe(true);
        Result<IMMessage> refused = new Result<>();
        String uuid = im.sendMessage(id, text(content), refused.msgListener());
        MsgOpResult result = (MsgOpResult) refused.error();
        assertEquals(1, result.blockListStatus);
        assertEquals(-1, result.checkCode);
        assertEquals("blocked by the receiver", result.checkMsg);
        assertEquals(3, ((IMMessage) refused.detail).msgStatus);
        assertEquals(3, stored(id, uuid).msgStatus);
        // The unblock runs only when every assert above has passed. A leftover block stays on this
        // test's server, because each test starts a new one.
        blockMe(false);
        return uuid;
    }

    @Test
    public void resendAfterRefusal() throws Exception {
        String id = chatWithBob().conversationId;
        String uuid = refusedSend(id, "let me in");
        assertTrue(serverMessages(BOB, id).isEmpty());

        Result<IMMessage> again = new Result<>();
        // Resending reuses the failed uuid. Its status goes from 3 to 2, and the server gets
        // exactly one copy.
        im.resendMessage(id, uuid, again.msgListener());
        IMMessage resent = again.get();
        assertEquals(2, resent.msgStatus);
        assertEquals(2, stored(id, uuid).msgStatus);
        MessageBody onServer = serverMessages(BOB, id).get(0);
        assertEquals(Long.valueOf(resent.msgId), onServer.server_message_id);
        assertFalse(onServer.ext.containsKey("a:im_shark_msg_type"));
    }

    @Test
    public void recallAndDelete() throws Exception {
        IMConversation chat = chatWithBob();
        String id = chat.conversationId;
        IMMessage a = send(id, "a");
        IMMessage b = send(id, "b");
        IMMessage c = send(id, "c");
        Events events = enter(id);

        Result<IMMessage> recall = new Result<>();
        // A recall empties content, keeps the old text in recalledContent, and marks the server
        // copy with s:is_recalled set to "true".
        im.recallMessage(id, a.uuid, recall.listener());
        IMMessage recalled = recall.get();
        assertTrue(recalled.recalled);
        assertEquals("", recalled.content);
        assertEquals("a", recalled.recalledContent);
        assertEquals("recall [~a]", events.await("recall"));
        assertTrue(stored(id, a.uuid).recalled);
        assertEquals("true", serverMessages(BOB, id).get(0).ext.get("s:is_recalled"));

        Result<IMMessage> older = new Result<>();
        // Both deletes succeed locally and mark the stored messages deleted, with a del line for
        // each.
        im.deleteMessage(id, b.uuid, older.msgListener());
        assertEquals(b.uuid, older.get().uuid);
        assertEquals("del [b]", events.await("del"));
        assertTrue(stored(id, b.uuid).deleted);
        Result<IMMessage> delete = new Result<>();
        im.deleteMessage(id, c.uuid, delete.msgListener());
        assertEquals(c.uuid, delete.get().uuid);
        // The prefix includes "[c" because the earlier "del [b]" line is still in lines, and await
        // returns the first match.
        assertEquals("del [c]", events.await("del [c"));
        assertTrue(stored(id, c.uuid).deleted);
        // The server delete is not waited for.
        waitFor("deleted on the server", () -> serverCount(ME, chat) == 1);
        assertEquals(3, serverCount(BOB, chat));
    }

    @Test
    public void receive() throws Exception {
        IMConversation chat = chatWithBob();
        String id = chat.conversationId;
        Events events = enter(id);
        // Registering the same Events as a conversation observer adds the "conv <id>" line awaited
        // below.
        im.registerConversationObserver(events);
        Response pushed = peerSend(BOB, chat, "pushed");
        assertEquals("get [pushed]", events.await("get"));
        events.await("conv " + id);
        assertEquals(BOB, stored(id, uuidOf(pushed)).sender);
        // The pushed message becomes the conversation's last message and raises the unread count
        // to 1.
        waitFor("last message, unread", () -> "pushed".equals(im.getConversation(id).lastMessage.content)
                && im.getConversation(id).unreadCount == 1);

        // Bob recalls on the server, and the recall reaches the open chat as a recall line.
        peerRequest(BOB, IMCMD.RECALL_MESSAGE, new RequestBody.Builder().recall_message_body(new RecallMessageRequestBody.Builder()
                .conversation_id(id).conversation_short_id(chat.conversationShortId).conversation_type(1)
                .server_message_id(pushed.body.send_message_body.server_message_id).build()).build());
        assertEquals("recall [~pushed]", events.await("recall"));

        // The message is sent while the socket is down; refreshToken brings the SDK back, and the
        // message then arrives as a get line.
        im.disconnectWebSocket();
        peerSend(BOB, chat, "while away");
        im.refreshToken(app, token(ME));
        assertEquals("get [while away]", events.await("get [while"));

        im.exitChatRoom(id);
        // After logout Bob sends again; the next login pulls that message, as the new last message
        // and into the store.
        im.logout();
        String out = uuidOf(peerSend(BOB, chat, "while out"));
        login(ME);
        waitFor("pulled at login", () -> im.getConversation(id) != null && im.getConversation(id).lastMessage != null
                && out.equals(im.getConversation(id).lastMessage.uuid));
        assertEquals("while out", stored(id, out).content);
    }

    @Test
    public void refusals() throws Exception {
        String id = chatWithBob().conversationId;
        List<MsgOpResult> results = new CopyOnWriteArrayList<>();
        // These calls give their results through callbacks, in call order with codes 2, 3, 3, 2,
        // 2. The three calls that return a uuid return null here.
        assertNull(im.sendMessage(id, null, (r, m) -> results.add(r)));
        assertNull(im.sendMessage(UNKNOWN, text("x"), (r, m) -> results.add(r)));
        assertNull(im.addMessage(UNKNOWN, text("x"), (r, m) -> results.add(r)));
        im.resendMessage(id, "nope", (r, m) -> results.add(r));
        im.deleteMessage(id, "nope", (r, m) -> results.add(r));
        // The results come through callbacks, so the count is polled rather than read at once.
        waitFor("unknown messages", () -> results.size() == 5);
        assertEquals(Arrays.asList(2, 3, 3, 2, 2), Arrays.asList(results.get(0).resultCode, results.get(1).resultCode,
                results.get(2).resultCode, results.get(3).resultCode, results.get(4).resultCode));
        Result<IMMessage> recall = new Result<>();
        // Recalling an unknown uuid fails through onFailure with code -1003.
        im.recallMessage(id, "nope", recall.listener());
        assertEquals(-1003, ((IMErrorInfo) recall.error()).code);

        enter(id);
        // Entering an unknown conversation does not throw. loadOldMessages on it then fails with
        // -1001, and loadNewMessages on an id never entered fails with -9999.
        im.enterChatRoom(UNKNOWN, (IIMMessageObserver) new Events());
        Result<Boolean> noConversation = new Result<>();
        im.loadOldMessages(UNKNOWN, noConversation.listener());
        assertEquals(-1001, ((IMErrorInfo) noConversation.error()).code);
        Result<Boolean> noModel = new Result<>();
        im.loadNewMessages("0:1:1:8", noModel.listener());
        assertEquals(-9999, ((IMErrorInfo) noModel.error()).code);
        im.exitChatRoom(UNKNOWN);
    }

    @Test
    public void reverseOrder() throws Exception {
        String id = chatWithBob().conversationId;
        send(id, "a");
        send(id, "b");
        // The finally block restores the default order even when an assert fails.
        im.setReverseMessagerOrder(true);
        try {
            assertEquals("query 2 [b, a]", enter(id).lines.get(0));
            // Two reads in a row must both come back reversed, so reading the list does not flip
            // it back.
            for (int i = 0; i < 2; i++) {   // reading the list does not turn it back
                assertEquals(Arrays.asList("b", "a"), texts(im.getMessageList(id)));
            }
            assertEquals("b", im.getMessageByPosition(id, 0).content);
            im.setReverseMessagerOrder(false);
            assertEquals(Arrays.asList("a", "b"), texts(im.getMessageList(id)));
        } finally {
            im.setReverseMessagerOrder(false);
        }
    }
}
