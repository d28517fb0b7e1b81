/*
 * Drives core handlers directly against the test server. Each test logs ME in, builds
 * conversations and peer messages, calls a handler, and checks both the local state and what the
 * server holds for ME or a peer. Result turns each handler callback into a value or an error.
 * waitFor and await poll for state that changes after the call returns. Tests that change the
 * shared ImSettings rely on restoreSettings to put four values back after each test.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ClearConversationMessageRequestBody;
import com.bytedance.im.core.proto.ClientMetric;
import com.bytedance.im.core.proto.ClientMetricType;
import com.bytedance.im.core.proto.Config;
import com.bytedance.im.core.proto.ConversationCheckInfo;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkConversationReadRequestBody;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.ParticipantMinIndex;
import com.bytedance.im.core.proto.ParticipantReadIndex;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.StatusCode;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.ttgame.module.im.ImTestBase;
import com.bytedance.ttgame.module.im.api.model.IMConversation;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The core's public handlers that no facade method reaches, against the stand-in server. */
public class CoreHandlersTest extends ImTestBase {

    @After
    public void restoreSettings() {
        // Resets the settings that serverConfigs and the p2p test change to fixed values, so that
        // a later test does not inherit them.
        ImSettings.applyConfigs(Arrays.asList(new Config("p2pEnabled", "true"), new Config("p2pMinInterval", "100"),
                new Config("repairEnabled", "false"), new Config("dbReportRate", "0.02")));
    }

    private static void await(String what, Callable<Boolean> condition) throws InterruptedException {
        // An exception inside the condition counts as false, so a read that throws before the
        // state exists is simply polled again.
        waitFor(what, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A one-to-one chat that peer opens with ME and writes in: a stranger conversation for ME. */
    private IMConversation strangerChat(long peer, String... texts) {
        // Type 1 is one-to-one, created by the peer; the texts are sent in the order given.
        IMConversation c = peerCreate(peer, 1, ME);
        for (String text : texts) {
            peerSend(peer, c, text);
        }
        return c;
    }

    @Test
    public void markAllRead() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        peerSend(BOB, chat, "one");
        peerSend(BOB, chat, "two");
        // Two peer messages give ME an unread count of 2.
        waitFor("two unread", () -> im.getConversation(chat.conversationId).unreadCount == 2);

        // markAll clears the unread count locally and moves ME's server read index to 2, the index
        // of the second message.
        new MarkAllReadHandler().markAll();
        waitFor("read locally", () -> im.getConversation(chat.conversationId).unreadCount == 0);
        waitFor("read on the server", () -> serverInfo(ME, chat.conversationId).conversation_setting_info.read_index == 2);
    }

    @Test
    public void strangerMarkRead() throws Exception {
        login(ME);
        IMConversation bob = strangerChat(BOB, "hi", "there");
        IMConversation carol = strangerChat(CAROL, "hey");

        Result<Boolean> one = new Result<>();
        // Only BOB's chat moves to read index 2; CAROL's stays at 0 until the mark-all call.
        new MarkStrangerReadHandler(one.callback()).sendMarkStrangerRead(0, bob.conversationShortId);
        assertTrue(one.get());
        assertEquals(Long.valueOf(2), serverInfo(ME, bob.conversationId).conversation_setting_info.read_index);
        assertEquals(Long.valueOf(0), serverInfo(ME, carol.conversationId).conversation_setting_info.read_index);

        Result<Boolean> all = new Result<>();
        // Marking all stranger chats brings CAROL's chat to 1, matching its single message.
        new MarkAllStrangerReadHandler(all.callback()).sendMarkAllStrangerRead(0);
        assertTrue(all.get());
        assertEquals(Long.valueOf(1), serverInfo(ME, carol.conversationId).conversation_setting_info.read_index);
    }

    @Test
    public void strangerDelete() throws Exception {
        login(ME);
        IMConversation bob = strangerChat(BOB, "first", "second");
        IMConversation carol = strangerChat(CAROL, "hey");
        List<MessageBody> before = serverMessages(ME, bob.conversationId);

        // The message is named only by its short conversation id and server message id.
        Message first = new Message();
        first.setConversationShortId(bob.conversationShortId);
        first.setMsgId(before.get(0).server_message_id);
        Result<Message> message = new Result<>();
        new DeleteStrangerMessageHandler(message.callback()).sendDeleteStrangerMessage(0, first);
        // The callback returns the same Message object that was passed in.
        assertEquals(first, message.get());
        List<MessageBody> after = serverMessages(ME, bob.conversationId);
        assertEquals(1, after.size());
        assertEquals("second", after.get(0).content);

        Result<Boolean> one = new Result<>();
        // Deleting the conversation removes all of ME's messages in it and leaves CAROL's chat
        // alone.
        new DeleteStrangerConversationHandler(one.callback()).sendDeleteStrangerConversation(0, bob.conversationShortId);
        assertTrue(one.get());
        assertTrue(serverMessages(ME, bob.conversationId).isEmpty());
        assertEquals(1, serverMessages(ME, carol.conversationId).size());

        Result<Boolean> all = new Result<>();
        new DeleteAllStrangerConversationsHandler(all.callback()).deleteAllStrangerConversations(0);
        assertTrue(all.get());
        assertTrue(serverMessages(ME, carol.conversationId).isEmpty());
        // Deletion applies only to ME's view; CAROL still sees her message.
        assertEquals(1, serverMessages(CAROL, carol.conversationId).size());
    }

    @Test
    public void readReceipts() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        send(chat.conversationId, "one");
        send(chat.conversationId, "two");
        // BOB marks read up to index 2 and then clears his history up to index 1.
        peerRequest(BOB, IMCMD.MARK_CONVERSATION_READ_V3, new RequestBody.Builder().mark_conversation_read_body(
                new MarkConversationReadRequestBody.Builder().conversation_id(chat.conversationId)
                        .read_message_index(2L).build()).build());
        peerRequest(BOB, IMCMD.CLEAR_CONVERSATION_MESSAGE, new RequestBody.Builder().clear_conversation_message_body(
                new ClearConversationMessageRequestBody.Builder().conversation_id(chat.conversationId).clear_index(1L).build()).build());

        Result<List<ParticipantReadIndex>> read = new Result<>();
        new ParticipantReadIndexRequest(read.callback()).requestReadIndex(chat.conversationId);
        // contains is used, so other entries in the returned list do not affect the check.
        assertTrue(read.get().toString(), read.get().contains(new ParticipantReadIndex(BOB, 2L)));

        Result<List<ParticipantMinIndex>> min = new Result<>();
        new ParticipantMinIndexRequest(min.callback()).requestMinIndex(chat.conversationId);
        assertTrue(min.get().toString(), min.get().contains(new ParticipantMinIndex(BOB, 2L)));
    }

    @Test
    public void ticket() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        Result<String> r = new Result<>();
        new TicketRequest(r.callback()).requestTicket(0, chat.conversationShortId, BOB);
        String ticket = r.get();
        assertTrue(ticket, ticket != null && !ticket.isEmpty());
        // The returned ticket is the one the server stores in ME's view of the chat.
        assertEquals(ticket, serverInfo(ME, chat.conversationId).ticket);
    }

    @Test
    public void userActionSend() throws Exception {
        login(ME);
        IMConversation group = createConversation(2, BOB);
        Result<Boolean> action = new Result<>();
        new SendMessageHandler(action.callback()).sendMessage(new MessageContent(group.conversationId, "wave"));
        assertTrue(action.get());

        List<MessageBody> bobSees = serverMessages(BOB, group.conversationId);
        assertEquals(1, bobSees.size());
        // The content only has to contain "wave", and the server records the message as type 1.
        assertTrue(bobSees.get(0).content, bobSees.get(0).content.contains("wave"));
        assertEquals(Integer.valueOf(1), bobSees.get(0).message_type);
    }

    @Test
    public void serverConfigs() throws Exception {
        login(ME);
        server.setConfig("p2pMinInterval", "60000");
        server.setConfig("repairEnabled", "true");
        server.setConfig("dbReportRate", "0.5");
        // A value that is not a number, used to check that a bad config leaves the repair count at
        // 100.
        server.setConfig("conversationMsgRepairCount", "many");
        Result<Void> r = new Result<>();
        // The handler fetches the configs and applies them before the callback fires, so the
        // checks below read the applied values.
        new GetConfigsHandler(r.callback()).get();
        r.get();
        assertEquals(60000, ImSettings.getP2pMinInterval());
        assertTrue(ImSettings.isRepairEnabled());
        assertEquals(100, ImSettings.getRepairCount());
        // The rate is stored in SnapshotStorage; 0f is the value loadDbReportRate returns when
        // nothing is stored.
        assertEquals(0.5f, SnapshotStorage.getInstance().loadDbReportRate(0f), 0f);
    }

    @Test
    public void metrics() throws Exception {
        login(ME);
        Result<ImResponse> r = new Result<>();
        MetricReporter reporter = new MetricReporter() {
            @Override
            protected void handleResponse(ImResponse response, Runnable runnable) {
                r.succeed(response);
            }
        };
        // The counter value 3 and the tag map reach the server as one COUNTER metric with value
        // 3L.
        reporter.reportCount(0, "launch", 3, Collections.singletonMap("k", "v"));
        ImResponse response = r.get();
        assertTrue(response.isSuccess() && reporter.checkResponse(response));
        assertEquals(Collections.singletonList(new ClientMetric(ClientMetricType.COUNTER, "launch", 3L, Collections.singletonMap("k", "v"))),
                server.getMetrics(ME));
    }

    @Test
    public void conversationRepair() throws Exception {
        login(ME);
        IMConversation group = createConversation(2, BOB);
        send(group.conversationId, "hello");
        // BOB renames the group on the server; ME's local copy is then repaired from the server.
        peerRequest(BOB, IMCMD.UPDATE_CONVERSATION_CORE_INFO, new RequestBody.Builder().update_conversation_core_info_body(
                new UpdateConversationCoreInfoRequestBody.Builder().conversation_id(group.conversationId)
                        .conversation_short_id(group.conversationShortId).conversation_type(2).name("renamed").build()).build());

        // The repair task gets the check info for this one conversation and refreshes the local
        // copy; await polls until the new name appears.
        new ConversationRepairTask().requestInBatches(0, Collections.singletonList(new ConversationCheckInfo(
                group.conversationId, group.conversationShortId, 2)));
        await("repaired", () -> "renamed".equals(im.getConversation(group.conversationId).coreInfo.name));
    }

    @Test
    public void snapshot() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        // Robolectric's clock starts at 100 ms, inside the 3 s interval: the write waits for it.
        SnapshotManager.getInstance().scheduleWrite();
        // Null because the delayed write has not run yet.
        assertNull(SnapshotManager.getInstance().readSnapshot());
        // Advances the main looper past the 3 s interval so the scheduled write runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Polls until the written snapshot can be read back.
        await("snapshot", () -> SnapshotManager.getInstance().readSnapshot() != null);
        List<Conversation> read = SnapshotManager.getInstance().readSnapshot();
        assertEquals(chat.conversationId, read.get(0).getConversationId());
    }

    @Test
    public void monitoring() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        timber.log.Timber.Tree tree = new timber.log.Timber.DebugTree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // Only entries with the MonitorManager tag are kept, so other logging does not
                // match.
                if ("MonitorManager".equals(tag)) {
                    logs.add(message);
                }
            }
        };
        timber.log.Timber.plant(tree);
        try {
            EventBuilder.create().setModule("core").name("probe_event").addTag("k", 7).monitor();
            // Checked without waiting, so monitor() must log before it returns.
            assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains("category=core")
                    && l.contains("\"name\":\"probe_event\"") && l.contains("\"k\":7")));

            login(ME);
            IMConversation chat = createConversation(1, BOB);
            Result<String> r = new Result<>();
            new TicketRequest(r.callback()).requestTicket(0, chat.conversationShortId, BOB);
            r.get();
            // The network event for the ticket request carries its name and command value; it is
            // polled because the log may appear after the callback.
            waitFor("request event", () -> logs.stream().anyMatch(l -> l.contains("category=network")
                    && l.contains("\"name\":\"get_ticket\"") && l.contains("\"cmd\":" + IMCMD.GET_TICKET.getValue())));
        } finally {
            // Uprooted in finally so the capturing tree does not outlive the test.
            timber.log.Timber.uproot(tree);
        }
    }

    @Test
    public void p2pToOneMemberSwitchAndInterval() throws Exception {
        login(ME);
        IMConversation group = createConversation(2, BOB, CAROL);
        Conversation conversation = ConversationManager.getInstance().getConversation(group.conversationId);
        // Each step sets p2pEnabled and p2pMinInterval, then sends its text to BOB. a goes out
        // with no interval. b is dropped by the 60000 interval since a. c is dropped while p2p is
        // off. d goes out with interval 0 again.
        String[][] steps = {{"true", "0", "a"}, {"true", "60000", "b"}, {"false", "0", "c"}, {"true", "0", "d"}};
        for (String[] step : steps) {
            ImSettings.applyConfigs(Arrays.asList(new Config("p2pEnabled", step[0]), new Config("p2pMinInterval", step[1])));
            new P2PSendHandler().sendMessageTo(new Message.Builder().setConversation(conversation).setMsgType(1)
                    .setContent(step[2]).build(), BOB);
        }
        // A normal group send, which both members receive.
        send(group.conversationId, "e");
        assertEquals(Arrays.asList("a", "d", "e"), contents(serverMessages(BOB, group.conversationId)));
        // the p2p messages went to Bob only
        assertEquals(Collections.singletonList("e"), contents(serverMessages(CAROL, group.conversationId)));
    }

    @Test
    public void refusals() throws Exception {
        login(ME);
        // A conversation marked local and placed in the cache without going through the server.
        Conversation local = new Conversation();
        local.setConversationId("local-only");
        local.setLocal(true);
        ConversationManager.getInstance().cacheIfAbsent(local);
        // Both an unknown id and a local-only conversation get -1017 from the read index and min
        // index requests.
        for (String id : new String[]{"no-such-conversation", "local-only"}) {
            Result<List<ParticipantReadIndex>> read = new Result<>();
            new ParticipantReadIndexRequest(read.callback()).requestReadIndex(id);
            assertEquals(-1017, ((ImError) read.error()).getCode());
            Result<List<ParticipantMinIndex>> min = new Result<>();
            new ParticipantMinIndexRequest(min.callback()).requestMinIndex(id);
            assertEquals(-1017, ((ImError) min.error()).getCode());
        }

        Result<Boolean> action = new Result<>();
        new SendMessageHandler(action.callback()).sendMessage(new MessageContent("no-such-conversation", "x"));
        assertEquals(-1017, ((ImError) action.error()).getCode());
        Result<Boolean> invalid = new Result<>();
        new SendMessageHandler(invalid.callback()).sendMessage(new MessageContent("", "x"));
        // An empty conversation id is refused with -1015.
        assertEquals(-1015, ((ImError) invalid.error()).getCode());

        // ME created this chat and wrote in it, so the server refuses to treat it as a stranger
        // conversation.
        IMConversation own = createConversation(1, BOB);
        send(own.conversationId, "mine");
        Result<Boolean> deleteRefused = new Result<>();
        new DeleteStrangerConversationHandler(deleteRefused.callback()).sendDeleteStrangerConversation(0, own.conversationShortId);
        assertEquals(StatusCode.INVALID_REQUEST.getValue(), ((ImError) deleteRefused.error()).getStatus());
        // The refused delete leaves ME's message in place.
        assertEquals(1, serverMessages(ME, own.conversationId).size());
    }
}
