/*
 * Drives the conversation calls of `im`, and of `bridge` where it has them, as ME. Each result is
 * read back both from the client's local state and from the server as another user sees it,
 * through serverInfo, serverMembers and peerRequest. Answers arrive through listeners wrapped in
 * `Result`: `op` serves ConversationOpListener calls and `call` serves IMRequestListener calls,
 * while `opError` and `code` pull out the failure details. `Events` logs observer callbacks as
 * strings, so a test can wait for an expected sequence of create, update, member and list changes.
 * Refusals are told apart by code: -1001 for a conversation the client does not hold, -1003 for
 * bad parameters, and -9999 for a server refusal whose text names the origin code or reason.
 */
package com.bytedance.ttgame.module.im;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.DissolveConversationRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MarkConversationReadRequestBody;
import com.bytedance.im.core.proto.Participant;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The conversation calls as the game makes them: IMService (and the bridge where it has the call)
 * against the stand-in server, each result read back from the client and the server.
 */
public class ConversationTest extends ImTestBase {

    /**
     * An id in the same colon-separated form as real ones that no test creates: local lookups give
     * null, most calls fail with -1001, and updateConversation, which asks the server, fails with
     * -9999 and origin code 7.
     */
    private static final String UNKNOWN = "0:2:424242";

    @Test
    public void listsConversationsByDataSource() throws Exception {
        login(ME);
        String single = createConversation(1, BOB).conversationId;
        String group = createConversation(2, BOB, CAROL).conversationId;
        // initWithInboxes gives a data-source key for inbox 0; both that source and the sorted
        // global list put the newer group before the single chat.
        String ds = im.initWithInboxes(Collections.singletonList(0L));
        assertEquals(Arrays.asList(group, single), idsOf(im.getConversationList(ds)));
        assertEquals(2, im.getConversationList(false).size());
        assertEquals(Arrays.asList(group, single), idsOf(im.getConversationList(true)));
        assertEquals(2, im.getConversationCount());
        assertEquals(2, im.getConversationCount(ds));
        // A source for empty inbox 7 counts 0, while the never-issued key "dataSource_9" counts -1
        // and looks up null.
        assertEquals(0, im.getConversationCount(im.initWithInboxes(Collections.singletonList(7L))));
        assertEquals(-1, im.getConversationCount("dataSource_9"));
        // Positions out of range are clamped: -3 gives the first conversation (group) and 99 gives
        // the last (single).
        assertEquals(group, im.getConversationByPosition(-3).conversationId);
        assertEquals(single, im.getConversationByPosition(ds, 99).conversationId);
        assertNull(im.getConversationByPosition("dataSource_9", 0));
    }

    @Test
    public void observersHearCreateUpdateMembersAndDelete() throws Exception {
        login(ME);
        String ds = im.initWithInboxes(Collections.singletonList(0L));
        // Five recorders: the full observer, a global simple one, one on the inbox-0 source, one
        // registered through the bridge on that source, and one on inbox 7's source. Because
        // Events implements both interfaces, the casts pick the registerConversationObserver
        // overload.
        Events full = new Events(), all = new Events(), byDs = new Events(), viaBridge = new Events(), other = new Events();
        im.registerConversationObserver((IIMConversationObserver) full);
        im.registerConversationObserver((IIMSimpleConversationObserver) all);
        im.registerConversationObserver(ds, byDs);
        bridge.registerConversationDataSourceObserver(ds, viaBridge);
        im.registerConversationObserver(im.initWithInboxes(Collections.singletonList(7L)), other);
        try {
            String id = createConversation(2, BOB).conversationId;
            op(l -> im.setConversationName(id, "team", l)).get();
            this.<List<IMMember>>call(l -> im.addMembers(id, ids(CAROL), null, l)).get();
            assertTrue(this.<Boolean>call(l -> im.deleteConversation(id, true, l)).get());

            // The full observer sees the create, the rename with no draft ("team null"), Carol's
            // addition as her sorted uid list, and the delete.
            for (String e : new String[]{"create " + id, "update " + id + " team null", "add " + id + " [3]", "delete " + id}) {
                full.expect(e);
            }
            for (Events simple : new Events[]{all, byDs, viaBridge}) {
                // Each simple observer sees the list grow from empty to the new id, then a
                // conversation change, then a member change, then the list shrink back to empty.
                for (String e : new String[]{"list [] -> [" + id + "]", "conversation " + id, "member " + id, "list [" + id + "] -> []"}) {
                    simple.expect(e);
                }
            }
            // another inbox's source hears member changes, but its list does not change
            assertFalse(other.log.toString(), other.log.toString().contains("list"));

            // With all four unregistered, a further create must leave every log the same size.
            im.unregisterConversationObserver((IIMConversationObserver) full);
            im.unregisterConversationObserver((IIMSimpleConversationObserver) all);
            im.unregisterConversationObserver(ds, byDs);
            bridge.unregisterConversationDataSourceObserver(ds, viaBridge);
            int before = full.log.size() + all.log.size() + byDs.log.size() + viaBridge.log.size();
            createConversation(2, CAROL);
            assertEquals(before, full.log.size() + all.log.size() + byDs.log.size() + viaBridge.log.size());
        } finally {
            // Unregistering again here means a failed assertion above does not leave the full
            // observer registered.
            im.unregisterConversationObserver((IIMConversationObserver) full);
        }
    }

    @Test
    public void getsAndRefreshesOneConversation() throws Exception {
        login(ME);
        String id = createConversation(2, BOB).conversationId;
        assertNull(im.getConversation(UNKNOWN));
        // Bob renames the group from his device: this client sees it after a refresh
        peerRequest(BOB, IMCMD.UPDATE_CONVERSATION_CORE_INFO, new RequestBody.Builder().update_conversation_core_info_body(
                new UpdateConversationCoreInfoRequestBody.Builder().conversation_id(id).name("renamed").build()).build());
        // The client's copy keeps the old null name until updateConversation fetches the server's;
        // then both the result and the cached copy show "renamed".
        assertNull(im.getConversation(id).coreInfo.name);
        assertEquals("renamed", op(l -> im.updateConversation(id, l)).get().coreInfo.name);
        assertEquals("renamed", im.getConversation(id).coreInfo.name);

        // a group Bob made with me, not yet known here, comes in by its id
        String bobs = peerCreate(BOB, 2, ME).conversationId;
        // updateConversation also pulls in a conversation the client never held, with its members
        // and BOB as owner.
        assertEquals(Arrays.asList(ME, BOB), sorted(op(l -> im.updateConversation(bobs, l)).get().memberIds));
        assertEquals(BOB, im.getConversation(bobs).coreInfo.owner);

        ConversationOpResult unknown = opError(l -> im.updateConversation(UNKNOWN, l));
        assertEquals(-9999, unknown.status);
        assertTrue(unknown.extraInfo, unknown.extraInfo.contains("origin code = 7"));
    }

    @Test
    public void createsSingleAndGroupConversations() throws Exception {
        login(ME);
        IMConversation single = createConversation(1, BOB);
        // A single chat between ME and BOB always gets this fixed id, and the server lists the
        // same two members.
        assertEquals("0:1:1:2", single.conversationId);
        assertEquals(Arrays.asList(ME, BOB), sorted(single.memberIds));
        assertEquals(Arrays.asList(ME, BOB), serverMembers(BOB, single.conversationId));

        Map<String, String> ext = Collections.singletonMap("k", "v");
        // Arguments are inbox 0, type 2, the members, the unique id "guild-7" and ext. The creator
        // joins as owner, so two listed members give a count of 3, and the ext entry is visible to
        // CAROL on the server.
        IMConversation group = op(l -> im.createConversation(0, 2, ids(BOB, CAROL), "guild-7", ext, l)).get();
        assertEquals(3, group.memberCount);
        assertEquals(ME, group.coreInfo.owner);
        assertEquals("v", serverInfo(CAROL, group.conversationId).conversation_core_info.ext.get("k"));
        // a unique id makes the create idempotent; without one every call makes a new group
        assertEquals(group.conversationId, op(l -> im.createConversation(0, 2, ids(BOB), "guild-7", null, l)).get().conversationId);
        assertNotEquals(createConversation(2, BOB).conversationId, createConversation(2, BOB).conversationId);
    }

    @Test
    public void createRefusesBadParametersAndReportsServerRefusal() throws Exception {
        login(ME);
        assertEquals(-1003, createError(0, 0, ids(BOB)).status);           // no type
        assertEquals(-1003, createError(7, 2, ids(BOB)).status);           // inbox not synced
        assertEquals(-1003, createError(0, 2, ids(BOB, -1L)).status);      // member -1
        assertEquals(-1003, createError(0, 2, null).status);               // no members
        ConversationOpResult refused = createError(0, 1, ids(BOB, CAROL)); // a single chat has two
        assertEquals(-9999, refused.status);
        assertTrue(refused.extraInfo, refused.extraInfo.contains("origin code = 4"));
        // None of the refused creates left a conversation behind locally.
        assertEquals(0, im.getConversationCount());
    }

    @Test
    public void deletesConversationsLocallyOrOnTheServer() throws Exception {
        login(ME);
        String single = createConversation(1, BOB).conversationId;
        send(single, "one");
        String group = createConversation(2, BOB).conversationId;

        // Both forms remove the conversation locally. With the flag true the server's min_index
        // for ME stays 0; with false, after one message, it becomes 2, one past the last index.
        assertTrue(this.<Boolean>call(l -> im.deleteConversation(group, true, l)).get());
        assertNull(im.getConversation(group));
        assertEquals(Long.valueOf(0), serverInfo(ME, group).conversation_setting_info.min_index);

        assertTrue(this.<Boolean>call(l -> im.deleteConversation(single, false, l)).get());
        assertNull(im.getConversation(single));
        assertEquals(Long.valueOf(2), serverInfo(ME, single).conversation_setting_info.min_index);
        assertEquals(0, im.getConversationCount());
        // Deleting an id the client does not hold fails with -1001.
        assertEquals(-1001, this.<Boolean>code(l -> im.deleteConversation(UNKNOWN, false, l)));
    }

    @Test
    public void clearsAConversationsMessages() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        String id = chat.conversationId;
        send(id, "one");
        peerSend(BOB, chat, "two");
        // Waits until BOB's message is stored here, making it index 2.
        waitFor("bob's message", () -> im.getConversation(id).lastMessageIndex == 2);

        // Clearing drops lastMessage, zeroes unread and moves minIndex to 3, one past index 2.
        // Only ME's server setting moves; BOB's min_index stays 0.
        assertTrue(this.<Boolean>call(l -> im.clearConversationMsg(id, l)).get());
        IMConversation after = im.getConversation(id);
        assertNull(after.lastMessage);
        assertEquals(Arrays.asList(0L, 3L), Arrays.asList(after.unreadCount, after.minIndex));
        assertEquals(Long.valueOf(3), serverInfo(ME, id).conversation_setting_info.min_index);
        assertEquals(Long.valueOf(0), serverInfo(BOB, id).conversation_setting_info.min_index);

        Result<Map<String, Object>> viaBridge = new Result<>();
        // The bridge form reports success as code 0 in its map.
        bridge.deleteAllMessages(id, viaBridge.bridgeCallback());
        assertEquals(0, viaBridge.get().get("code"));
        assertEquals(-1001, this.<Boolean>code(l -> im.clearConversationMsg(UNKNOWN, l)));
    }

    @Test
    public void editsInfoMutesAndSavesDrafts() throws Exception {
        login(ME);
        String id = createConversation(2, BOB).conversationId;
        assertEquals("name", op(l -> im.setConversationName(id, "name", l)).get().coreInfo.name);
        assertEquals("desc", op(l -> im.setConversationDesc(id, "desc", l)).get().coreInfo.desc);
        assertEquals("icon", op(l -> im.setConversationIcon(id, "icon", l)).get().coreInfo.icon);
        // The notice call's returned conversation still has the earlier name; the notice itself
        // shows up in BOB's server view below.
        assertEquals("name", op(l -> im.setConversationNotice(id, "notice", l)).get().coreInfo.name);
        ConversationInfoV2 seen = serverInfo(BOB, id);
        assertEquals(Arrays.asList("name", "desc", "icon", "notice"), Arrays.asList(seen.conversation_core_info.name,
                seen.conversation_core_info.desc, seen.conversation_core_info.icon, seen.conversation_core_info.notice));

        // Mute is per user: ME's server setting turns on, BOB's stays off.
        assertTrue(op(l -> im.setConversationMute(id, true, l)).get().settingInfo.mute);
        assertTrue(serverInfo(ME, id).conversation_setting_info.mute);
        assertFalse(serverInfo(BOB, id).conversation_setting_info.mute);

        // each draft is stored, then told to observers
        Events drafts = new Events();
        im.registerConversationObserver((IIMConversationObserver) drafts);
        try {
            // A non-empty draft sets draftTime, an empty one resets it to 0, and each save fires
            // an update whose last field is the draft.
            im.saveDraft(id, "half a thought");
            drafts.expect("update " + id + " name half a thought");
            assertTrue(im.getConversation(id).draftTime > 0);
            im.saveDraft(id, "");
            drafts.expect("update " + id + " name ");
            assertEquals(0, im.getConversation(id).draftTime);
            im.saveDraft(id, "kept");
            drafts.expect("update " + id + " name kept");
        } finally {
            im.unregisterConversationObserver((IIMConversationObserver) drafts);
        }
        // Logging out and in again reloads from storage, so the last draft and the name must have
        // been kept.
        im.logout();
        login(ME);
        assertEquals("kept", im.getConversation(id).draftContent);
        assertEquals("name", im.getConversation(id).coreInfo.name);
    }

    @Test
    public void editRefusals() throws Exception {
        login(ME);
        assertEquals(-1001, opError(l -> im.setConversationName(UNKNOWN, "x", l)).status);
        assertEquals(-1001, opError(l -> im.setConversationMute(UNKNOWN, true, l)).status);
        // my other device dissolves the group this client still holds
        String id = createConversation(2, BOB).conversationId;
        // Sent as ME from another connection, this dissolve is not seen by this client. Its rename
        // therefore reaches the server, which refuses with -9999 and "dissolved", and the local
        // name stays null.
        peerRequest(ME, IMCMD.DISSOLVE_CONVERSATION, new RequestBody.Builder().dissolve_conversation_body(
                new DissolveConversationRequestBody.Builder().conversation_id(id).build()).build());
        ConversationOpResult refused = opError(l -> im.setConversationName(id, "late", l));
        assertEquals(-9999, refused.status);
        assertTrue(refused.extraInfo, refused.extraInfo.contains("dissolved"));
        assertNull(im.getConversation(id).coreInfo.name);
    }

    @Test
    public void marksReadHereAndFromAnotherDevice() throws Exception {
        login(ME);
        IMConversation chat = createConversation(1, BOB);
        String id = chat.conversationId;
        peerSend(BOB, chat, "one");
        peerSend(BOB, chat, "two");
        waitFor("two unread", () -> im.getConversation(id).unreadCount == 2);
        // markRead zeroes unread and sets readIndex to 2 locally, then the server's read_index
        // follows.
        im.markRead(id);
        waitFor("read", () -> im.getConversation(id).unreadCount == 0 && im.getConversation(id).readIndex == 2);
        waitFor("server read index 2", () -> serverInfo(ME, id).conversation_setting_info.read_index == 2);

        peerSend(BOB, chat, "three");
        waitFor("unread", () -> im.getConversation(id).unreadCount == 1);
        // setConversationRead and the bridge's markAllMessagesAsRead do the same; the bridge call
        // returns 0 at once and the server index catches up later.
        im.setConversationRead(id);
        waitFor("server read index 3", () -> serverInfo(ME, id).conversation_setting_info.read_index == 3);
        assertEquals(3, im.getConversation(id).readIndex);

        peerSend(BOB, chat, "four");
        waitFor("unread", () -> im.getConversation(id).unreadCount == 1);
        assertEquals(0, bridge.markAllMessagesAsRead(id));
        waitFor("server read index 4", () -> serverInfo(ME, id).conversation_setting_info.read_index == 4);

        // my other device reads up to the fifth of two new ones: the server pushes the mark here
        peerSend(BOB, chat, "five");
        peerSend(BOB, chat, "six");
        waitFor("unread", () -> im.getConversation(id).unreadCount == 2);
        // With six messages, reading up to 5 leaves exactly one unread.
        peerRequest(ME, IMCMD.MARK_CONVERSATION_READ_V3, new RequestBody.Builder().mark_conversation_read_body(
                new MarkConversationReadRequestBody.Builder().conversation_id(id).read_message_index(5L).build()).build());
        waitFor("pushed read mark", () -> im.getConversation(id).readIndex == 5);
        assertEquals(1, im.getConversation(id).unreadCount);
    }

    @Test
    public void addsListsAndRemovesMembers() throws Exception {
        login(ME);
        String id = createConversation(2, BOB).conversationId;
        // addMembers and removeMembers each hand back only the members they changed; the count,
        // the local ids, the server list and getConversationMembers all follow.
        assertEquals(ids(CAROL), uidsOf(this.<List<IMMember>>call(l -> im.addMembers(id, ids(CAROL), null, l)).get()));
        assertEquals(3, im.getConversation(id).memberCount);
        assertEquals(ids(ME, BOB, CAROL), sorted(im.getConversation(id).memberIds));
        assertEquals(ids(ME, BOB, CAROL), serverMembers(BOB, id));
        assertEquals(ids(ME, BOB, CAROL), uidsOf(members(id)));

        assertEquals(ids(CAROL), uidsOf(this.<List<IMMember>>call(l -> im.removeMembers(id, ids(CAROL), null, l)).get()));
        assertEquals(2, im.getConversation(id).memberCount);
        assertEquals(ids(ME, BOB), serverMembers(BOB, id));
        assertEquals(ids(ME, BOB), uidsOf(members(id)));
    }

    @Test
    public void listsMembersPastTheFirstPage() throws Exception {
        List<Long> others = new ArrayList<>();
        // Sixty other users plus the creator give 61 members. waitFor lets members that arrive
        // after the create returns still be stored before the count is checked.
        for (long uid = 10; uid < 70; uid++) {
            others.add(uid);
        }
        login(ME);
        IMConversation group = op(l -> im.createConversation(0, 2, others, null, null, l)).get();
        assertEquals(61, group.memberCount);
        waitFor("all 61 members stored", () -> members(group.conversationId).size() == 61);
    }

    @Test
    public void setsMemberRoleAndAlias() throws Exception {
        login(ME);
        String id = createConversation(2, BOB, CAROL).conversationId;
        // status() waits for the answer and returns 0 on success; the role and alias are then
        // checked both locally and on the server.
        assertEquals(0, op(l -> im.setMemberRole(id, BOB, 2, l)).status());
        assertEquals(0, op(l -> im.setMemberName(id, BOB, "bobby", l)).status());
        IMMember bob = memberOf(members(id), BOB);
        assertEquals(Arrays.asList(2, "bobby"), Arrays.asList(bob.role, bob.alias));
        Participant stored = serverInfo(CAROL, id).first_page_participants.participants.get(1);   // Bob
        assertEquals(Arrays.asList(2, "bobby"), Arrays.asList(stored.role, stored.alias));
    }

    @Test
    public void memberRefusals() throws Exception {
        login(ME);
        String single = createConversation(1, BOB).conversationId;
        assertEquals(-9999, this.<List<IMMember>>code(l -> im.addMembers(single, ids(CAROL), null, l)));   // not a group
        assertEquals(ids(ME, BOB), serverMembers(BOB, single));
        assertEquals(-1001, this.<List<IMMember>>code(l -> im.addMembers(UNKNOWN, ids(CAROL), null, l)));
        // An empty member list is refused with -1003 for both adding and removing.
        assertEquals(-1003, this.<List<IMMember>>code(l -> im.addMembers(single, ids(), null, l)));
        assertEquals(-1001, this.<List<IMMember>>code(l -> im.removeMembers(UNKNOWN, ids(CAROL), null, l)));
        assertEquals(-1003, this.<List<IMMember>>code(l -> im.removeMembers(single, ids(), null, l)));
        assertEquals(-9999, opError(l -> im.setMemberRole(single, 99, 2, l)).status);                 // not a member
    }

    @Test
    public void leavesAndDissolvesConversations() throws Exception {
        login(ME);
        String left = createConversation(2, BOB, CAROL).conversationId;
        // Leaving removes the group locally and from the server's member list, while the others
        // stay.
        assertEquals(0, op(l -> im.leaveConversation(left, l)).status());
        assertNull(im.getConversation(left));
        assertEquals(ids(BOB, CAROL), serverMembers(BOB, left));

        String dissolved = createConversation(2, BOB).conversationId;
        assertEquals(0, op(l -> im.dissolveConversation(dissolved, l)).status());
        assertNull(im.getConversation(dissolved));
        // A dissolved group is gone locally, and BOB's server view shows status 1.
        assertEquals(Integer.valueOf(1), serverInfo(BOB, dissolved).status);

        String single = createConversation(1, BOB).conversationId;
        // A single chat can be neither left nor dissolved; both calls fail with -9999 and the chat
        // stays local.
        ConversationOpResult cannotLeave = opError(l -> im.leaveConversation(single, l));
        assertEquals(-9999, cannotLeave.status);
        assertTrue(cannotLeave.extraInfo, cannotLeave.extraInfo.contains("cannot be left"));
        assertEquals(-9999, opError(l -> im.dissolveConversation(single, l)).status);
        assertNotNull(im.getConversation(single));
        assertEquals(-1001, opError(l -> im.leaveConversation(UNKNOWN, l)).status);
        assertEquals(-1001, opError(l -> im.dissolveConversation(UNKNOWN, l)).status);
    }

    // ---- helpers ----

    /** Records the events that matter here, as "kind id detail". */
    private static class Events implements IIMConversationObserver, IIMSimpleConversationObserver {
        /**
         * Callbacks append while waitFor reads the log, so a list that is safe to read during
         * writes is used.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        /**
         * Polls until this exact string is logged; on timeout the message shows the whole log.
         */
        void expect(String event) throws InterruptedException {
            waitFor(event + " in " + log, () -> log.contains(event));
        }

        @Override public void onQueryIMConversation(Map<String, IMConversation> conversations) { }
        @Override public void onDeleteIMConversation(IMConversation c) { log.add("delete " + c.conversationId); }
        @Override public void onUpdateIMConversation(IMConversation c) {
            // Logs the name as "null" when coreInfo is absent, followed by the draft text.
            log.add("update " + c.conversationId + " " + (c.coreInfo == null ? null : c.coreInfo.name) + " " + c.draftContent);
        }
        @Override public void onCreateIMConversation(IMConversation c) { log.add("create " + c.conversationId); }
        @Override public void onDissolveIMConversation(IMConversation c) { }
        @Override public void onLeaveIMConversation(IMConversation c) { }
        @Override public void onLoadMember(String id, List<IMMember> members) { }
        @Override public void onUpdateMembers(List<IMMember> members) { }
        /**
         * Takes the conversation id from the first member, so it expects a non-empty list.
         */
        @Override public void onAddMembers(List<IMMember> m) { log.add("add " + m.get(0).conversationId + " " + uidsOf(m)); }
        @Override public void onRemoveMembers(List<IMMember> m) { }
        @Override public void onConversationListChange() { }
        @Override public void onConversationListChange(List<String> oldList, List<String> newList) { log.add("list " + oldList + " -> " + newList); }
        @Override public void onConversationUpdate(String id) { log.add("conversation " + id); }
        @Override public void onMemberUpdate(String id) { log.add("member " + id); }
    }

    /**
     * Some successes still carry a ConversationOpResult in detail; status() waits for the answer
     * and returns that status.
     */
    private static class OpResult extends Result<IMConversation> {
        int status() throws InterruptedException {
            get();
            return ((ConversationOpResult) detail).status;
        }
    }

    /**
     * Starts the call with the listener wired to a fresh OpResult and returns without waiting.
     */
    private OpResult op(Consumer<ConversationOpListener> call) {
        OpResult r = new OpResult();
        call.accept(r.opListener());
        return r;
    }

    /**
     * Blocks for the failure and casts it to ConversationOpResult, which carries status and
     * extraInfo.
     */
    private ConversationOpResult opError(Consumer<ConversationOpListener> call) throws InterruptedException {
        return (ConversationOpResult) op(call).error();
    }

    /**
     * Creates with no unique id and no ext, so only inbox, type and members vary.
     */
    private ConversationOpResult createError(int inbox, int type, List<Long> members) throws InterruptedException {
        return opError(l -> im.createConversation(inbox, type, members, null, null, l));
    }

    private <T> Result<T> call(Consumer<IMRequestListener<T>> call) {
        Result<T> r = new Result<>();
        call.accept(r.listener());
        return r;
    }

    /**
     * Blocks for the failure and returns its IMErrorInfo code.
     */
    private <T> int code(Consumer<IMRequestListener<T>> call) throws InterruptedException {
        return ((IMErrorInfo) call(call).error()).code;
    }

    /**
     * Wraps InterruptedException so this can be used inside waitFor predicates and other lambdas.
     */
    private List<IMMember> members(String id) {
        try {
            return this.<List<IMMember>>call(l -> im.getConversationMembers(id, l)).get();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads only first_page_participants as that user sees them and returns the uids sorted.
     */
    private List<Long> serverMembers(long uid, String id) {
        List<Long> uids = new ArrayList<>();
        for (Participant p : serverInfo(uid, id).first_page_participants.participants) {
            uids.add(p.user_id);
        }
        return sorted(uids);
    }

    /**
     * Returns null when no member has that uid.
     */
    private static IMMember memberOf(List<IMMember> members, long uid) {
        for (IMMember m : members) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }

    /**
     * Sorted, so comparisons do not depend on the order members come back in.
     */
    private static List<Long> uidsOf(List<IMMember> members) {
        List<Long> uids = new ArrayList<>();
        for (IMMember m : members) {
            uids.add(m.uid);
        }
        return sorted(uids);
    }

    private static List<String> idsOf(List<IMConversation> list) {
        List<String> ids = new ArrayList<>();
        for (IMConversation c : list) {
            ids.add(c.conversationId);
        }
        return ids;
    }

    /**
     * Sorts a copy, leaving the caller's list unchanged.
     */
    private static List<Long> sorted(List<Long> uids) {
        List<Long> copy = new ArrayList<>(uids);
        Collections.sort(copy);
        return copy;
    }
}
