/*
 * Thin front for the conversation operations. Most methods build a request body builder or a
 * participant update list and pass it to the shared ConversationOperator; a few build a handler or
 * request task directly. Operator calls take a result callback and an ApiCallback as their last
 * two arguments. Each method fills one of them with the caller's callback and the other with null.
 * Member lists are filtered for null entries before sending, and checks that fail before sending
 * report their code and return -1.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;
import com.bytedance.im.core.proto.Participant;
import com.bytedance.im.core.proto.ParticipantUpdate;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoRequestBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation operations as ConversationModel names them. Each is the same operation as the
 * ConversationOperator one it calls. The ApiCallback variants return the request id (-1 when
 * nothing was sent; the callback then got onFailure) and tell the ApiCallback per request; the
 * Callback variants report the result.
 */
public class ConversationApi {
    /**
     * Key of the inviting user's uid in the biz ext of an add-members request.
     */
    static final String EXT_INVITER_UID = "inviter_uid";

    private static volatile ConversationApi sInstance;

    /**
     * Double-checked locking: the volatile field lets the first check skip the lock once the
     * instance exists, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static ConversationApi getInstance() {
        if (sInstance == null) {
            synchronized (ConversationApi.class) {
                if (sInstance == null) {
                    sInstance = new ConversationApi();
                }
            }
        }
        return sInstance;
    }

    private ConversationApi() {
    }

    // Settings

    public long setTop(String conversationId, boolean top, ApiCallback callback) {
        // ApiCallback form: the callback goes in the last slot and the operator's request id is
        // returned.
        return operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().stick_top(top), null, callback);
    }

    public void setTopAsync(String conversationId, boolean top, Callback<Conversation> callback) {
        // Callback form of the same update: the callback goes in the result slot, null goes in the
        // ApiCallback slot, and nothing is returned.
        operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().stick_top(top), callback, null);
    }

    public long changeMute(String conversationId, boolean mute, ApiCallback callback) {
        return operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().mute(mute), null, callback);
    }

    public void changeMuteAsync(String conversationId, boolean mute, Callback<Conversation> callback) {
        // Routed through ConversationOperator.setMute rather than a setting builder, unlike
        // changeMute.
        operator().setMute(conversationId, mute, callback);
    }

    /**
     * Replaces the setting ext.
     */
    public long setSettingExt(String conversationId, Map<String, String> ext, ApiCallback callback) {
        // Sent with upsert_ext false. A null map goes out as an empty map, so the request is still
        // built.
        return operator().updateSetting(conversationId, settingExt(ext, false), null, callback);
    }

    public void setSettingExtAsync(String conversationId, Map<String, String> ext, Callback<Conversation> callback) {
        operator().updateSetting(conversationId, settingExt(ext, false), callback, null);
    }

    /**
     * Merges the entries into the setting ext.
     */
    public long upsertSettingExt(String conversationId, Map<String, String> ext, ApiCallback callback) {
        return operator().updateSetting(conversationId, settingExt(ext, true), null, callback);
    }

    /**
     * Merges the entries into the setting ext; the callback gets the conversation.
     */
    @SuppressWarnings("unchecked")
    public void upsertSettingExt(String conversationId, Map<String, String> ext, Callback callback) {
        // The raw Callback is cast without a check, so onSuccess receives a Conversation whatever
        // type argument the caller used.
        operator().updateSetting(conversationId, settingExt(ext, true), (ResultCallback<Conversation>) callback, null);
    }

    /**
     * Enables (status 0) or disables (status 1) the conversation for the current user.
     */
    public long changeStatus(String conversationId, ApiCallback callback, boolean enable) {
        return operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().status(enable ? 0 : 1), null, callback);
    }

    public void setShowNickname(String conversationId, Callback<String> callback, boolean show) {
        // idOf turns the Conversation result into its id for a String callback.
        operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().show_nickname(show), idOf(callback), null);
    }

    public void setConversationFlags(String conversationId, boolean canRead, boolean canSee, Callback<String> callback) {
        // Both flags travel in one setting update.
        operator().updateSetting(conversationId, new UpdateConversationSettingInfoRequestBody.Builder().can_read(canRead).can_see(canSee), idOf(callback), null);
    }

    // Core info

    /**
     * Silences (or unsilences) the whole conversation.
     */
    public void setSilentAsync(String conversationId, boolean silent, Callback<Conversation> callback) {
        // Uses the generic core-info update with only silent set.
        operator().updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().silent(silent), callback, null);
    }

    public long setName(String conversationId, String name, ApiCallback callback) {
        // The ApiCallback forms of core-info updates go through updateCoreInfo with a name, icon,
        // notice or desc builder. The Callback forms use the operator's dedicated methods instead.
        return operator().updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().name(name), null, callback);
    }

    public void setNameAsync(String conversationId, String name, Callback<Conversation> callback) {
        operator().updateName(conversationId, name, callback);
    }

    public long updateIcon(String conversationId, String iconUrl, ApiCallback callback) {
        return operator().updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().icon(iconUrl), null, callback);
    }

    public void updateIcon(String conversationId, String iconUrl, Callback<Conversation> callback) {
        operator().updateIcon(conversationId, iconUrl, callback);
    }

    public long setAnnouncement(String conversationId, String announcement, ApiCallback callback) {
        return operator().updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().notice(announcement), null, callback);
    }

    public void setAnnouncementAsync(String conversationId, String announcement, Callback<Conversation> callback) {
        operator().updateNotice(conversationId, announcement, callback);
    }

    public long setDescription(String conversationId, String description, ApiCallback callback) {
        return operator().updateCoreInfo(conversationId, new UpdateConversationCoreInfoRequestBody.Builder().desc(description), null, callback);
    }

    public void setDescriptionAsync(String conversationId, String description, Callback<Conversation> callback) {
        operator().updateDesc(conversationId, description, callback);
    }

    // Members: role, alias, silence

    public long setRole(String conversationId, long memberId, int role, ApiCallback callback) {
        // A single ParticipantUpdate carrying only the user id and the role; ext is null.
        return operator().updateMembers(conversationId, Collections.singletonList(new ParticipantUpdate.Builder().user_id(memberId).role(role).build()),
                null, null, callback);
    }

    public void setRoleAsync(String conversationId, long uid, int role, Map<String, String> ext, Callback<ConversationMember> callback) {
        operator().updateMemberRole(conversationId, uid, role, ext, callback);
    }

    public void updateMemberRoles(String conversationId, List<Long> memberIds, int role, Map<String, String> ext,
                                  Callback<BatchUpdateConversationParticipantResponseBody> callback) {
        List<ParticipantUpdate> updates = new ArrayList<>();
        // A null list or null uids give fewer updates, and an empty list is still handed to the
        // operator.
        if (memberIds != null) {
            for (Long uid : memberIds) {
                if (uid != null) {
                    updates.add(new ParticipantUpdate.Builder().user_id(uid).role(role).build());
                }
            }
        }
        // ext travels with the whole batch, not with each member update.
        operator().updateMembers(conversationId, updates, ext, callback, null);
    }

    public long setMemberAlias(String conversationId, long memberId, String alias, ApiCallback callback) {
        // Like setRole, but the single update carries the alias.
        return operator().updateMembers(conversationId, Collections.singletonList(new ParticipantUpdate.Builder().user_id(memberId).alias(alias).build()),
                null, null, callback);
    }

    public void setMemberAliasAsync(String conversationId, long uid, String alias, Map<String, String> ext, Callback<ConversationMember> callback) {
        operator().updateMemberName(conversationId, uid, alias, ext, callback);
    }

    /**
     * silent true silences the members until their silent time; false unsilences them (silent
     * time 0). The result is the uids the server changed.
     */
    public void setSilentMembers(boolean silent, String conversationId, List<SilentMember> members, Map<String, String> ext,
                                 final Callback<List<Long>> callback) {
        List<ParticipantUpdate> updates = new ArrayList<>();
        if (members != null) {
            for (SilentMember member : members) {
                if (member != null) {
                    // Unsilencing sends silent time 0 for every member, so setSilentMembers(false,
                    // ...) ignores each member's own silent time.
                    updates.add(new ParticipantUpdate.Builder().user_id(member.getMemberId())
                            .silent_time(silent ? member.getSilentTime() : 0L).build());
                }
            }
        }
        // The operator's batch result is adapted here, so the caller never sees the response body.
        operator().updateMembers(conversationId, updates, ext, new ResultCallback<BatchUpdateConversationParticipantResponseBody>() {
            @Override
            public void onSuccess(BatchUpdateConversationParticipantResponseBody body) {
                if (callback == null) {
                    return;
                }
                // Reports the user ids of the returned participants and skips null entries; a null
                // participants list gives an empty list.
                List<Long> uids = new ArrayList<>();
                if (body.participants != null) {
                    for (Participant participant : body.participants) {
                        if (participant != null && participant.user_id != null) {
                            uids.add(participant.user_id);
                        }
                    }
                }
                callback.onSuccess(uids);
            }

            @Override
            public void onFailure(ImError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        }, null);
    }

    // Leave, dissolve

    public long leaveConversation(String conversationId, ApiCallback callback) {
        // The request task gets no result callback; the ApiCallback goes to leave, which returns
        // the request id.
        return new LeaveConversationRequest(null).leave(conversationId, callback);
    }

    public void leave(String conversationId, Callback<String> callback) {
        // Callback form of leave, which goes through the operator rather than a request built
        // here.
        operator().leaveConversation(conversationId, callback);
    }

    /**
     * deleteLocal: true deletes the local row, false keeps it marked
     * dissolved.
     */
    public void dissolveConversation(String conversationId, boolean deleteLocal, Callback<String> callback) {
        operator().dissolveConversation(conversationId, deleteLocal, callback);
    }

    // Members: add, remove, load

    public long addMembers(String conversationId, List<Long> uids, ApiCallback callback) {
        // checkMembers returns 0 when the id and the uids pass. Any other code is reported, and -1
        // is returned without sending.
        int code = ConversationOperator.checkMembers(conversationId, uids);
        if (code != 0) {
            return fail(callback, code);
        }
        // The ApiCallback goes in the task's last slot, and the task's request id is returned.
        return new AddParticipantsTask().addParticipants(conversationId, uids, null, callback);
    }

    public void addMembersWithExt(String conversationId, List<Long> uids, Map<String, String> ext,
                                  Callback<List<ConversationMember>> callback) {
        operator().addMembers(conversationId, uids, ext, callback);
    }

    /**
     * The inviter's uid travels in the biz ext under EXT_INVITER_UID.
     */
    public void addMembersAs(String conversationId, long inviterUid, List<Long> uids, Map<String, String> ext,
                             Callback<List<ConversationMember>> callback) {
        // Copied so the caller's map is left as it was; the inviter entry overwrites any value
        // already under that key.
        Map<String, String> bizExt = ext == null ? new HashMap<String, String>() : new HashMap<>(ext);
        bizExt.put(EXT_INVITER_UID, String.valueOf(inviterUid));
        operator().addMembers(conversationId, uids, bizExt, callback);
    }

    /**
     * Adds one page of the uids: pageSize uids from pageIndex * pageSize on. A page outside the
     * list fails with -1015.
     */
    public void addMembersPaged(String conversationId, long inviterUid, List<Long> uids, int pageIndex, int pageSize,
                                Map<String, String> ext, Callback<List<ConversationMember>> callback) {
        // With 25 uids and page size 10, page 2 starts at 20 and holds 5 uids, while page 3 starts
        // at 30 and fails.
        int from = pageIndex * pageSize;
        // A page size of 0 or less, a negative page index or a null list fail the same way.
        if (uids == null || pageIndex < 0 || pageSize <= 0 || from >= uids.size()) {
            ConversationOperator.fail(callback, ImConstants.ResultCode.ERROR_ILLEGAL_PARAMS);
            return;
        }
        // subList is a view, so the page is copied before it is handed on.
        List<Long> page = new ArrayList<>(uids.subList(from, Math.min(uids.size(), from + pageSize)));
        addMembersAs(conversationId, inviterUid, page, ext, callback);
    }

    public long removeMember(String conversationId, List<Long> uids, ApiCallback callback) {
        int code = ConversationOperator.checkMembers(conversationId, uids);
        if (code != 0) {
            return fail(callback, code);
        }
        // RemoveParticipantsHandler gets no result callback here, only the ApiCallback.
        return new RemoveParticipantsHandler().removeParticipants(conversationId, uids, null, callback);
    }

    public void removeMember(String conversationId, List<Long> uids, Map<String, String> ext, Callback<List<ConversationMember>> callback) {
        operator().removeMember(conversationId, uids, ext, callback);
    }

    /**
     * Loads the full member list from the server (stored and reported). -1017 for a conversation
     * that is not cached, -1018 while its members are being loaded.
     */
    public long reloadMemberList(String conversationId, ApiCallback callback) {
        // Checked against the ConversationManager cache, not the stored rows, before any request
        // is made.
        if (ConversationManager.getInstance().getConversation(conversationId) == null) {
            return fail(callback, ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST);
        }
        // This handler is built without a result callback and is given the ApiCallback. A -1 from
        // it is turned into the already-loading error.
        long seq = new ConversationParticipantsHandler().loadParticipants(conversationId, callback);
        if (seq == -1) {
            return fail(callback, ImConstants.ResultCode.ERROR_ALREADY_GETTING_INFO);
        }
        return seq;
    }

    public void refreshMembers(String conversationId, Callback<List<ConversationMember>> callback) {
        // Same cache check as reloadMemberList, but reported through ConversationOperator.fail for
        // a Callback.
        if (ConversationManager.getInstance().getConversation(conversationId) == null) {
            ConversationOperator.fail(callback, ImConstants.ResultCode.ERROR_CONVERSATION_NOT_EXIST);
            return;
        }
        // Wired the other way round: the result callback goes to the handler's constructor and the
        // ApiCallback slot is null.
        if (new ConversationParticipantsHandler(callback).loadParticipants(conversationId, null) == -1) {
            ConversationOperator.fail(callback, ImConstants.ResultCode.ERROR_ALREADY_GETTING_INFO);
        }
    }

    private static ConversationOperator operator() {
        return ConversationOperator.getInstance();
    }

    private static UpdateConversationSettingInfoRequestBody.Builder settingExt(Map<String, String> ext, boolean upsert) {
        // Every setting-ext call shares this builder; only the upsert flag differs between replace
        // and merge.
        return new UpdateConversationSettingInfoRequestBody.Builder()
                .ext(ext == null ? new HashMap<String, String>() : ext)
                .upsert_ext(upsert);
    }

    /**
     * A conversation result reported as the conversation's id.
     */
    private static ResultCallback<Conversation> idOf(final Callback<String> callback) {
        // Failures pass through unchanged, and a null callback drops both outcomes.
        return new ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                if (callback != null) {
                    callback.onSuccess(conversation.getConversationId());
                }
            }

            @Override
            public void onFailure(ImError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    private static long fail(ApiCallback callback, int code) {
        if (callback != null) {
            // ApiCallback's onFailure takes an ImResponse, so the code is wrapped with
            // ImResponse.error.
            callback.onFailure(ImResponse.error(code));
        }
        return -1;
    }
}
