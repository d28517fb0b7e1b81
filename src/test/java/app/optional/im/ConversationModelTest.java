/*
 * Checks ConversationModel end to end. Each test logs ME in through group, which creates a group
 * conversation with the given others and builds the model on its id. The test then drives model
 * calls and reads the results back from the server as BOB or ME sees them. The helpers turn the
 * two callback styles into values: api, sent and refused serve ApiCallback calls, while callback,
 * done and failed serve Callback<T> calls, each through a Result. Heard records listener events as
 * strings so that expect can wait for one exact entry.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;
import com.bytedance.im.core.proto.ConversationAddParticipantsRequestBody;
import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.ConversationRemoveParticipantsRequestBody;
import com.bytedance.im.core.proto.ConversationSettingInfo;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.Participant;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.StatusCode;
import com.bytedance.ttgame.module.im.ImTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The per-conversation API of ConversationModel against the stand-in server, each change read
 * back from the server as another member sees it.
 */
public class ConversationModelTest extends ImTestBase {

    /**
     * Conversation id of the group built by group(); leavesAndDissolves later replaces it with a
     * second group.
     */
    private String id;
    private ConversationModel model;

    /**
     * Must run first in each test, since every helper that reads the server uses id, and login
     * must come before createConversation.
     */
    private void group(Long... others) throws Exception {
        login(ME);
        // Type 2 is the group kind that every test here builds; failuresReachTheCaller passes 1
        // for its single chat.
        id = createConversation(2, others).conversationId;
        model = new ConversationModel(id);
    }

    @Test
    public void listenerHearsTheConversationUntilRelease() throws Exception {
        group(BOB);
        Heard heard = new Heard();
        model.setListener(heard);
        // The rename reports flag 5 with the new name, as the expected "changed <id> 5 first" line
        // shows.
        this.<Conversation>done(c -> model.setNameAsync("first", c));
        heard.expect("changed " + id + " 5 first");
        assertEquals(ids(CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.addMembersAsync(ids(CAROL), c))));
        // CAROL's uid logs as 3; the reload in addsRemovesAndReloadsMembers lists ME, BOB and
        // CAROL as [1, 2, 3].
        heard.expect("added [3]");

        model.release();
        // The log size is taken right after release, so any entry added by the next rename would
        // make the sizes differ.
        int before = heard.log.size();
        // The call itself still succeeds after release; only the listener is detached.
        assertEquals("second", this.<Conversation>done(c -> model.setNameAsync("second", c)).getCoreInfo().getName());
        assertEquals(before, heard.log.size());
    }

    @Test
    public void changesSharedInfo() throws Exception {
        group(BOB);
        assertTrue(sent(r -> model.setName("name", r)));
        assertTrue(sent(r -> model.setAnnouncement("notice", r)));
        assertTrue(sent(r -> model.setDescription("desc", r)));
        assertEquals("icon", this.<Conversation>done(c -> model.updateIcon("icon", c)).getCoreInfo().getIcon());
        this.<Conversation>done(c -> model.setSilentAsync(true, c));
        // The async setter answers the whole conversation, so the name set earlier is still
        // visible after a description change.
        assertEquals("name", this.<Conversation>done(c -> model.setDescriptionAsync("desc 2", c)).getCoreInfo().getName());

        // Read as BOB so that the shared fields are checked as another member sees them. The
        // description is "desc 2" because the later async call replaced "desc".
        ConversationInfoV2 info = serverInfo(BOB, id);
        assertEquals(Arrays.asList("name", "notice", "desc 2", "icon", true), Arrays.asList(info.conversation_core_info.name,
                info.conversation_core_info.notice, info.conversation_core_info.desc, info.conversation_core_info.icon,
                info.conversation_core_info.silent));
        // The model's local copy also carries the notice, not just the server.
        assertEquals("notice", model.getConversation().getCoreInfo().getNotice());
    }

    @Test
    public void changesMySettings() throws Exception {
        group(BOB);
        assertTrue(sent(r -> model.setTop(true, r)));
        assertTrue(sent(r -> model.mute(true, r)));
        assertTrue(sent(r -> model.setSettingExt(map("a", "1"), r)));
        assertTrue(sent(r -> model.upsertSettingExt(map("b", "2"), r)));
        assertTrue(sent(r -> model.changeStatus(r, false)));
        assertEquals(id, this.<String>done(c -> model.setShowNickname(c, true)));
        assertEquals(id, this.<String>done(c -> model.setConversationFlags(false, true, c)));
        // Unmutes again, so mute reads false on the server although mute(true) was sent above.
        assertFalse(this.<Conversation>done(c -> model.mute(false, c)).getSettingInfo().isMute());

        assertTrue(model.getConversation().getSettingInfo().isStickTop());
        // upsertSettingExt merged b into the a set earlier, giving both entries.
        assertEquals(map("a", "1", "b", "2"), model.getConversation().getSettingInfo().getExt());
        ConversationSettingInfo mine = serverInfo(ME, id).conversation_setting_info;
        // The order follows the list: stick_top, mute, status, show_nickname, can_read, can_see.
        // can_read is false and can_see is true from setConversationFlags(false, true), and status
        // 1 follows changeStatus(r, false).
        assertEquals(Arrays.asList(true, false, 1, true, false, true), Arrays.asList(mine.stick_top, mine.mute, mine.status,
                mine.show_nickname, mine.can_read, mine.can_see));
        assertEquals(map("a", "1", "b", "2"), mine.ext);
        // BOB's own setting is untouched by ME's setTop.
        assertFalse(serverInfo(BOB, id).conversation_setting_info.stick_top);
        // replacing the ext drops the merged entries
        assertEquals(map("c", "3"), this.<Conversation>done(c -> model.setSettingExtAsync(map("c", "3"), c)).getSettingInfo().getExt());
    }

    @Test
    public void changesMembers() throws Exception {
        group(BOB, CAROL);
        // Each change below is later overwritten or checked through BOB's server view.
        assertTrue(sent(r -> model.setRole(BOB, MemberRepository.ROLE_MANAGER, r)));
        assertTrue(sent(r -> model.setMemberAlias(CAROL, "caz", r)));
        assertEquals("bobby", this.<ConversationMember>done(c -> model.setMemberAliasAsync(BOB, "bobby", null, c)).getAlias());
        assertEquals(MemberRepository.ROLE_MANAGER, this.<ConversationMember>done(c -> model.setRoleAsync(CAROL, MemberRepository.ROLE_MANAGER, null, c)).getRole());
        // uid 99 is not a member, so it alone comes back in failed_participants, while BOB and
        // CAROL are set to role 0, as the reads further down show.
        assertEquals(ids(99L), this.<BatchUpdateConversationParticipantResponseBody>done(
                c -> model.updateMemberRoles(ids(BOB, CAROL, 99L), 0, null, c)).failed_participants);

        SilentMember silent = new SilentMember();
        silent.setMemberId(BOB);
        // The silent time is passed as given and echoed by the server as 60000.
        silent.setSilentTime(60_000);
        assertEquals(ids(BOB), this.<List<Long>>done(c -> model.setMemberSilent(Collections.singletonList(silent), c)));
        assertEquals(Long.valueOf(60_000), serverParticipant(BOB).silent_time);
        // The cancel brings silent_time back to 0, as the next reads show.
        assertEquals(ids(BOB), this.<List<Long>>done(c -> model.cancelMemberSilent(ids(BOB), c)));

        Participant bob = serverParticipant(BOB);
        // Role 0 comes from updateMemberRoles, which overrode the manager role, and the alias is
        // the later async value.
        assertEquals(Arrays.asList(0, "bobby", 0L), Arrays.asList(bob.role, bob.alias, bob.silent_time));
        assertEquals("caz", serverParticipant(CAROL).alias);
        // queryMember takes the uid as a string and reads the member as the model holds it, which
        // matches the server.
        ConversationMember stored = this.<ConversationMember>done(c -> model.queryMember(id, String.valueOf(BOB), c));
        assertEquals(Arrays.asList(0, "bobby"), Arrays.asList(stored.getRole(), stored.getAlias()));
    }

    @Test
    public void addsRemovesAndReloadsMembers() throws Exception {
        group(BOB);
        // CAROL is added and removed again; the two calls that return member lists then repeat
        // that round.
        assertTrue(sent(r -> model.addMembers(ids(CAROL), r)));
        assertTrue(sent(r -> model.removeMember(ids(CAROL), r)));
        assertEquals(ids(CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.addMembersAs(BOB, ids(CAROL), null, c))));
        assertEquals(ids(CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.removeMember(ids(CAROL), null, c))));
        // Only ME and BOB remain after the two add and remove rounds.
        assertEquals(ids(ME, BOB), serverMembers());

        // Bob adds Carol from his device; a reload brings her here
        peerRequest(BOB, IMCMD.ADD_CONVERSATION_PARTICIPANTS, new RequestBody.Builder().conversation_add_participants_body(
                new ConversationAddParticipantsRequestBody.Builder().conversation_id(id).participants(ids(CAROL)).build()).build());
        // The listener is set only after BOB's change, so the log holds just the reload's event.
        Heard heard = new Heard();
        model.setListener(heard);
        // The reload pulls the server's member list, which the model did not know yet, and reports
        // it through onMembersChanged.
        assertTrue(sent(r -> model.reloadMemberList(r)));
        heard.expect("members " + id + " [1, 2, 3]");
        // refreshMembers, queryMembers and the cached conversation all agree on the three members
        // after the reload.
        assertEquals(ids(ME, BOB, CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.refreshMembers(c))));
        assertEquals(ids(ME, BOB, CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.queryMembers(c))));
        assertEquals(ids(ME, BOB, CAROL), model.getConversation().getMemberIds());
        // Releases the listener so that it is not left attached after the test.
        model.release();
    }

    @Test
    public void leavesAndDissolves() throws Exception {
        group(BOB, CAROL);
        // leave answers the conversation id, drops the local conversation and removes ME on the
        // server.
        assertEquals(id, this.<String>done(c -> model.leave(c)));
        assertNull(model.getConversation());
        // Read as BOB, since ME is no longer a member.
        assertEquals(ids(BOB, CAROL), serverMembers());
        String other = createConversation(2, BOB).conversationId;
        // A fresh model on another group can leave at once, with no earlier call on it.
        assertTrue(sent(r -> new ConversationModel(other).leaveGroup(r)));

        id = createConversation(2, BOB).conversationId;
        model = new ConversationModel(id);
        assertEquals(id, this.<String>done(c -> model.dissolve(c)));
        assertNull(model.getConversation());
        // After dissolve, BOB's view shows the conversation with status 1.
        assertEquals(Integer.valueOf(1), serverInfo(BOB, id).status);
    }

    @Test
    public void readsStoredMembersAndLocalExt() throws Exception {
        group(BOB, CAROL);
        assertTrue(sent(r -> model.setRole(CAROL, MemberRepository.ROLE_MANAGER, r)));
        // The managers list holds ME as well as CAROL, who was promoted just above.
        assertEquals(ids(ME, CAROL), uidsOf(this.<List<ConversationMember>>done(c -> model.getGroupManagers(id, c))));
        // A uid string that is not a number gives a null member, not a failure.
        assertNull(this.<ConversationMember>done(c -> model.queryMember(id, "not a uid", c)));

        Heard heard = new Heard();
        model.setListener(heard);
        Result<Boolean> written = new Result<>();
        // updateLocalExt signals completion through a Runnable, and the Result turns that signal
        // into a value to wait on.
        model.updateLocalExt(map("seen", "yes"), () -> written.succeed(true));
        written.get();
        // The local ext change reports flag 10, and the name logs as null because none was set on
        // this group.
        heard.expect("changed " + id + " 10 null");
        // Read straight from ConversationDao to show the ext was stored and not only cached.
        assertEquals(map("seen", "yes"), ConversationDao.getConversation(id).getLocalExt());
        model.release();
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        group(BOB);
        // An id that no test creates, so the model holds no conversation for it.
        ConversationModel unknown = new ConversationModel("0:2:424242");
        // -1017 is the code for calls on a conversation that is not held, as the load check
        // further down also shows.
        assertEquals(-1017, refused(r -> unknown.addMembers(ids(CAROL), r)));
        // An empty uid list is refused with -1015.
        assertEquals(-1015, refused(r -> model.removeMember(ids(), r)));
        assertEquals(-1017, refused(r -> unknown.reloadMemberList(r)));
        assertEquals(-1017, refused(r -> unknown.leaveGroup(r)));
        assertEquals(-1017, this.<List<ConversationMember>>failed(c -> unknown.refreshMembers(c)).getCode());
        // addMembersPaged with these arguments is refused with the same -1015.
        assertEquals(-1015, this.<List<ConversationMember>>failed(c -> model.addMembersPaged(ME, ids(CAROL), 1, 5, null, c)).getCode());

        // the server refuses: a single chat cannot be left or dissolved
        String single = createConversation(1, BOB).conversationId;
        // For a single chat the server answers INVALID_REQUEST, and that status arrives as the
        // response code.
        assertEquals(StatusCode.INVALID_REQUEST.getValue(), refused(r -> new ConversationModel(single).leaveGroup(r)));
        ImError error = this.<String>failed(c -> new ConversationModel(single).dissolve(c));
        assertEquals(StatusCode.INVALID_REQUEST.getValue(), error.getStatus());
        // The server's text reaches the ImError message; it mentions the owner.
        assertTrue(error.getMessage(), error.getMessage().contains("owner"));

        // a member load for a conversation not held, or one the server refuses, fails each time
        assertEquals(-1017, this.<List<ConversationMember>>failed(c -> new ConversationParticipantsHandler(c).loadParticipants("0:2:424242", null)).getCode());
        // BOB removes ME on the server, so ME's member refresh is refused there.
        peerRequest(BOB, IMCMD.REMOVE_CONVERSATION_PARTICIPANTS, new RequestBody.Builder().conversation_remove_participants_body(
                new ConversationRemoveParticipantsRequestBody.Builder().conversation_id(id).participants(ids(ME)).build()).build());
        // Run twice so that a second refresh after the first failure fails the same way.
        for (int i = 0; i < 2; i++) {
            assertEquals(StatusCode.INVALID_REQUEST.getValue(), this.<List<ConversationMember>>failed(c -> model.refreshMembers(c)).getStatus());
        }
    }

    // ---- helpers ----

    /** The ConversationListener events that matter here, as "kind id detail". */
    private static class Heard implements ConversationListener {
        /**
         * A copy-on-write list lets listener callbacks append while waitFor reads contains.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        void expect(String event) throws InterruptedException {
            // The failure text is built when expect is called, so it shows the log at that moment.
            waitFor(event + " in " + log, () -> log.contains(event));
        }

        @Override public void onConversationUpdated(Conversation c) { }
        @Override public void onConversationChanged(Conversation c, int flag) {
            // Logs the conversation id, the flag and the core name, or null when core info is
            // absent.
            log.add("changed " + c.getConversationId() + " " + flag + " " + (c.getCoreInfo() == null ? null : c.getCoreInfo().getName()));
        }
        @Override public void onCreateConversation(Conversation c) { }
        @Override public void onConversationRemoved(Conversation c) { }
        @Override public void onConversationDissolved(Conversation c) { }
        @Override public void onMembersChanged(String id, List<ConversationMember> m) { log.add("members " + id + " " + uidsOf(m)); }
        @Override public void onMembersLoaded(List<ConversationMember> m) { }
        @Override public void onAddMembers(List<ConversationMember> m) { log.add("added " + uidsOf(m)); }
        @Override public void onMembersRemoved(List<ConversationMember> m) { }
        @Override public int getUnreadCount() { return 0; }
        @Override public void onMembersUpdated(String id, int flag, List<Long> ids) { }
        @Override public void onStatusChanged(String id, int status) { }
    }

    /** A per-request outcome: the reply on success, the failed response as the error. */
    private Result<ImResponse> api(Consumer<ApiCallback> call) {
        // Success delivers the response as the value and failure delivers it as the error, so one
        // Result serves both outcomes.
        Result<ImResponse> r = new Result<>();
        call.accept(new ApiCallback() {
            @Override
            public void onSuccess(ImResponse response) {
                r.succeed(response);
            }

            @Override
            public void onFailure(ImResponse response) {
                r.fail(response);
            }
        });
        return r;
    }

    private boolean sent(Consumer<ApiCallback> call) throws InterruptedException {
        // True only when the delivered response reports success.
        return api(call).get().isSuccess();
    }

    private int refused(Consumer<ApiCallback> call) throws InterruptedException {
        // Meant for calls that fail: it reads the error, casts it to ImResponse and returns its
        // code.
        return ((ImResponse) api(call).error()).getCode();
    }

    /**
     * Hands the Result's own callback to the call under test.
     */
    private <T> Result<T> callback(Consumer<Callback<T>> call) {
        Result<T> r = new Result<>();
        call.accept(r.callback());
        return r;
    }

    private <T> T done(Consumer<Callback<T>> call) throws InterruptedException {
        return callback(call).get();
    }

    private <T> ImError failed(Consumer<Callback<T>> call) throws InterruptedException {
        // The error is cast to ImError, which carries both getCode and getStatus.
        return (ImError) callback(call).error();
    }

    private List<Long> serverMembers() throws Exception {
        List<Long> uids = new ArrayList<>();
        // Only the first page of participants is read, through BOB's view, so BOB must still be a
        // member.
        for (Participant p : serverInfo(BOB, id).first_page_participants.participants) {
            uids.add(p.user_id);
        }
        // Sorted so the result compares equal to ids given in ascending order.
        Collections.sort(uids);
        return uids;
    }

    private Participant serverParticipant(long uid) throws Exception {
        for (Participant p : serverInfo(BOB, id).first_page_participants.participants) {
            if (p.user_id == uid) {
                return p;
            }
        }
        // Null when the uid is not on the first page.
        return null;
    }

    private static List<Long> uidsOf(List<ConversationMember> members) {
        List<Long> uids = new ArrayList<>();
        for (ConversationMember m : members) {
            uids.add(m.getUid());
        }
        // Sorted so comparisons do not depend on the order the server or the model returns
        // members.
        Collections.sort(uids);
        return uids;
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Takes alternate key and value arguments; an odd count throws at pairs[i + 1]. For
        // example, map("a", "1", "b", "2") gives {a=1, b=2}.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
