/*
 * Binds one conversation id to the IM stack, and most instance methods forward that id to the
 * ConversationApi singleton. Every ApiCallback overload passes the value ConversationApi returns
 * to addSeq from BaseModel, while the Callback overloads keep nothing. Many of these calls first
 * look the conversation up in ConversationManager and return without calling back when it is
 * absent. As a ConversationListener, the model is registered on EventBus by setListener and relays
 * each event to the one listener it holds, until release clears that listener and unregisters.
 * Member queries run on TaskExecutor against MemberRepository. Static helpers build and parse
 * one-to-one ids and persist drafts or local ext through ConversationDao before notifying
 * ConversationManager.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ConversationModel extends BaseModel implements ConversationListener {

    private static final String TAG = "ConversationModel ";
    /**
     * Only the constructor assigns this. Every instance call keys on it except getGroupManagers
     * and queryMember, which use the ids they are given.
     */
    private String mConversationId;
    /**
     * The single receiver of relayed events. It is null before setListener and after release, and
     * every forwarding method checks for null first.
     */
    private ConversationListener listener;

    public ConversationModel(String conversationId) {
        this.mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    /**
     * Looked up again on each call, so the result tracks the manager's cache. The guarded methods
     * below treat a null result as a reason to do nothing.
     */
    public Conversation getConversation() {
        return ConversationManager.getInstance().getConversation(mConversationId);
    }

    /**
     * Replaces any earlier listener and registers this model on EventBus. release is the matching
     * call that unregisters it.
     */
    public void setListener(ConversationListener listener) {
        this.listener = listener;
        EventBus.getInstance().register(this);
    }

    @Override
    public void release() {
        // The listener is nulled first, so any forwarded call after this finds null and does
        // nothing. super.release() then runs BaseModel's release.
        this.listener = null;
        EventBus.getInstance().unregister(this);
        super.release();
    }

    public void updateLocalExt(Map<String, String> ext, Runnable callback) {
        // Instance shortcut for the static updateLocal with this model's id. The callback runs
        // only if ConversationManager holds the conversation.
        ConversationModel.updateLocal(mConversationId, ext, callback);
    }

    public void setTop(boolean top, ApiCallback callback) {
        // This is the pattern the ApiCallback setters below share. When the conversation is not
        // cached, the method returns at once: the callback is never invoked and nothing reaches
        // addSeq.
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setTop(mConversationId, top, callback));
    }

    public void setTopAsync(boolean top, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        // This is the Callback counterpart of setTop. It has the same null guard, but the
        // ConversationApi result is not kept, so addSeq is not involved.
        ConversationApi.getInstance().setTopAsync(mConversationId, top, callback);
    }

    public void mute(boolean mute, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().changeMute(mConversationId, mute, callback));
    }

    public void mute(boolean mute, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().changeMuteAsync(mConversationId, mute, callback);
    }

    public void setSilentAsync(boolean silent, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setSilentAsync(mConversationId, silent, callback);
    }

    public void setName(String name, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setName(mConversationId, name, callback));
    }

    public void setNameAsync(String name, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setNameAsync(mConversationId, name, callback);
    }

    public void updateIcon(String iconUrl, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().updateIcon(mConversationId, iconUrl, callback));
    }

    public void updateIcon(String iconUrl, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().updateIcon(mConversationId, iconUrl, callback);
    }

    public void setAnnouncement(String announcement, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setAnnouncement(mConversationId, announcement, callback));
    }

    public void setAnnouncementAsync(String announcement, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setAnnouncementAsync(mConversationId, announcement, callback);
    }

    public void setDescription(String description, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setDescription(mConversationId, description, callback));
    }

    public void setDescriptionAsync(String description, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setDescriptionAsync(mConversationId, description, callback);
    }

    public void setSettingExt(Map<String, String> ext, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setSettingExt(mConversationId, ext, callback));
    }

    public void setSettingExtAsync(Map<String, String> ext, Callback<Conversation> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setSettingExtAsync(mConversationId, ext, callback);
    }

    public void upsertSettingExt(Map<String, String> ext, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().upsertSettingExt(mConversationId, ext, callback));
    }

    public void upsertSettingExt(Map<String, String> settingExt, Callback onResult) {
        if (getConversation() == null) {
            return;
        }
        // Takes a raw Callback, unlike the typed Callback overloads around it. The guard is the
        // same.
        ConversationApi.getInstance().upsertSettingExt(mConversationId, settingExt, onResult);
    }

    public void setRole(long memberId, int role, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setRole(mConversationId, memberId, role, callback));
    }

    public void setRoleAsync(long uid, int role, Map<String, String> ext, Callback<ConversationMember> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setRoleAsync(mConversationId, uid, role, ext, callback);
    }

    public void updateMemberRoles(List<Long> memberIds, int role, Map<String, String> ext, Callback<BatchUpdateConversationParticipantResponseBody> callback) {
        // Unlike setRoleAsync, this has no getConversation() guard, so the request reaches
        // ConversationApi even when the manager does not hold the conversation.
        ConversationApi.getInstance().updateMemberRoles(mConversationId, memberIds, role, ext, callback);
    }

    public void setMemberAlias(long memberId, String alias, ApiCallback callback) {
        if (getConversation() == null) {
            return;
        }
        addSeq(ConversationApi.getInstance().setMemberAlias(mConversationId, memberId, alias, callback));
    }

    public void setMemberAliasAsync(long uid, String alias, Map<String, String> ext, Callback<ConversationMember> callback) {
        if (getConversation() == null) {
            return;
        }
        ConversationApi.getInstance().setMemberAliasAsync(mConversationId, uid, alias, ext, callback);
    }

    public void loadMembers() {
        // Passes a null callback, so the loaded list reaches only the listener, through
        // onMembersChanged.
        queryMembers(null);
    }

    public void queryMembers(final Callback<List<ConversationMember>> callback) {
        Logger.info(TAG + "queryMemberList:" + mConversationId);
        // onRun holds the typed work and call() simply returns it. Every task in this class uses
        // the same two-method shape.
        TaskExecutor.execute(new Task() {
            public List<ConversationMember> onRun() {
                return MemberRepository.getMemberList(mConversationId);
            }

            @Override
            public Object call() {
                return onRun();
            }
        }, new TaskCallback<List<ConversationMember>>() {
            @Override
            public void onResult(List<ConversationMember> list) {
                // This runs even when the callback is null, which is what loadMembers relies on.
                // The list is passed on unchanged, whatever MemberRepository returned.
                onMembersChanged(mConversationId, list);
                if (callback == null) {
                    return;
                }
                callback.onSuccess(list);
            }
        });
    }

    public void getGroupManagers(String groupId, Callback<List<ConversationMember>> callback) {
        Logger.info(TAG + "queryGroupManagerList:" + groupId);
        // An empty groupId or a null callback returns at once without querying. The result goes
        // only to the callback, never to the listener.
        if (TextUtils.isEmpty(groupId) || callback == null) {
            return;
        }
        TaskExecutor.execute(new Task() {
            public List<ConversationMember> onRun() {
                return MemberRepository.getGroupManagers(groupId);
            }

            @Override
            public Object call() {
                return onRun();
            }
        }, new TaskCallback<List<ConversationMember>>() {
            @Override
            public void onResult(List<ConversationMember> list) {
                callback.onSuccess(list);
            }
        });
    }

    public void queryMember(String conversationId, String uid, Callback<ConversationMember> callback) {
        Logger.info(TAG + "queryMember, conversationId:" + mConversationId + ", uid:" + uid);
        // The conversationId argument is the one queried. Empty ids or a null callback skip the
        // query and never call back.
        if (TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(uid) || callback == null) {
            return;
        }
        TaskExecutor.execute(new Task() {
            public ConversationMember onRun() {
                return MemberRepository.getMember(conversationId, uid);
            }

            @Override
            public Object call() {
                return onRun();
            }
        }, new TaskCallback<ConversationMember>() {
            @Override
            public void onResult(ConversationMember result) {
                callback.onSuccess(result);
            }
        });
    }

    public void leaveGroup(ApiCallback callback) {
        // This call has no getConversation() guard, and neither do the leave, status, dissolve and
        // membership calls below through refreshMembers, so each of them always reaches
        // ConversationApi.
        addSeq(ConversationApi.getInstance().leaveConversation(mConversationId, callback));
    }

    public void changeStatus(ApiCallback callback, boolean enable) {
        addSeq(ConversationApi.getInstance().changeStatus(mConversationId, callback, enable));
    }

    public void leave(Callback<String> callback) {
        ConversationApi.getInstance().leave(mConversationId, callback);
    }

    public void setShowNickname(Callback<String> callback, boolean show) {
        ConversationApi.getInstance().setShowNickname(mConversationId, callback, show);
    }

    /**
     * Defaults deleteLocal to true.
     */
    public void dissolve(Callback<String> callback) {
        dissolve(true, callback);
    }

    public void dissolve(boolean deleteLocal, Callback<String> callback) {
        // deleteLocal is passed to ConversationApi as given.
        ConversationApi.getInstance().dissolveConversation(mConversationId, deleteLocal, callback);
    }

    public void addMembers(List<Long> uids, ApiCallback callback) {
        addSeq(ConversationApi.getInstance().addMembers(mConversationId, uids, callback));
    }

    public void addMembersAsync(List<Long> uids, Callback<List<ConversationMember>> callback) {
        // Same as addMembersWithExt with a null ext map.
        addMembersWithExt(uids, null, callback);
    }

    public void addMembersWithExt(List<Long> uids, Map<String, String> ext,
                                  Callback<List<ConversationMember>> callback) {
        ConversationApi.getInstance().addMembersWithExt(mConversationId, uids, ext, callback);
    }

    public void addMembersAs(long inviterUid, List<Long> uids, Map<String, String> ext,
                             Callback<List<ConversationMember>> callback) {
        ConversationApi.getInstance().addMembersAs(mConversationId, inviterUid, uids, ext, callback);
    }

    public void addMembersPaged(long inviterUid, List<Long> uids, int pageIndex, int pageSize,
                                Map<String, String> ext, Callback<List<ConversationMember>> callback) {
        // pageIndex and pageSize go to ConversationApi as given; no range check is made here.
        ConversationApi.getInstance().addMembersPaged(mConversationId, inviterUid, uids, pageIndex, pageSize, ext, callback);
    }

    public void removeMember(List<Long> uid, ApiCallback callback) {
        addSeq(ConversationApi.getInstance().removeMember(mConversationId, uid, callback));
    }

    public void removeMember(List<Long> uids, Map<String, String> removeExt,
                             Callback<List<ConversationMember>> callback) {
        ConversationApi.getInstance().removeMember(mConversationId, uids, removeExt, callback);
    }

    public void reloadMemberList(ApiCallback callback) {
        addSeq(ConversationApi.getInstance().reloadMemberList(mConversationId, callback));
    }

    public void refreshMembers(Callback<List<ConversationMember>> callback) {
        // Callback form of reloadMemberList: the list arrives through the callback and no seq is
        // kept.
        ConversationApi.getInstance().refreshMembers(mConversationId, callback);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        // Each event method below forwards to the current listener if one is set, and otherwise
        // drops the event.
        if (listener != null) {
            listener.onConversationUpdated(conversation);
        }
    }

    @Override
    public void onConversationChanged(Conversation conversation, int flag) {
        if (listener != null) {
            listener.onConversationChanged(conversation, flag);
        }
    }

    @Override
    public void onCreateConversation(Conversation conversation) {
        if (listener != null) {
            listener.onCreateConversation(conversation);
        }
    }

    @Override
    public void onConversationRemoved(Conversation conversation) {
        if (listener != null) {
            listener.onConversationRemoved(conversation);
        }
    }

    @Override
    public void onConversationDissolved(Conversation conversation) {
        if (listener != null) {
            listener.onConversationDissolved(conversation);
        }
    }

    @Override
    public void onMembersChanged(String conversationId, List<ConversationMember> members) {
        if (listener != null) {
            listener.onMembersChanged(conversationId, members);
        }
    }

    @Override
    public void onMembersLoaded(List<ConversationMember> members) {
        if (listener != null) {
            listener.onMembersLoaded(members);
        }
    }

    @Override
    public void onAddMembers(List<ConversationMember> members) {
        if (listener != null) {
            listener.onAddMembers(members);
        }
    }

    @Override
    public void onMembersRemoved(List<ConversationMember> members) {
        if (listener != null) {
            listener.onMembersRemoved(members);
        }
    }

    @Override
    public int getUnreadCount() {
        if (listener != null) {
            return listener.getUnreadCount();
        }
        // With no listener the count is 0, so a caller cannot tell a missing listener from zero
        // unread.
        return 0;
    }

    @Override
    public void onMembersUpdated(String conversationId, int flag, List<Long> uids) {
        if (listener != null) {
            listener.onMembersUpdated(conversationId, flag, uids);
        }
    }

    @Override
    public void onStatusChanged(String conversationId, int status) {
        if (listener != null) {
            listener.onStatusChanged(conversationId, status);
        }
    }

    public static String createOneToOneConversationId(long otherUid) {
        // Uses priority 0. Example: with current uid 42 and otherUid 7, the result is
        // "0:<kind>:7:42".
        return createOneToOneConversationId(0, otherUid);
    }

    // Format: "priority:kind:smallerUid:largerUid", so both sides build the same id.
    public static String createOneToOneConversationId(int priority, long otherUid) {
        StringBuilder idBuilder = new StringBuilder();
        // Math.max clamps a negative priority to 0, so a priority of -3 gives the same "0:" prefix
        // as the default.
        idBuilder.append(Math.max(0, priority)).append(":")
                .append(ImConstants.ConversationKind.ONE_TO_ONE_CHAT).append(":");
        // Read fresh on each call. Ordering it against otherUid is what makes the id come out the
        // same from either side.
        long uid = IMClient.getInstance().getBridge().getUserId();
        // Equal uids fall to the else branch. For example, uid 42 and otherUid 42 give the tail
        // "42:42".
        if (uid < otherUid) {
            idBuilder.append(uid).append(":").append(otherUid);
        } else {
            idBuilder.append(otherUid).append(":").append(uid);
        }
        return idBuilder.toString();
    }

    // Returns the uid of the other side, or -1 if the current user is not part of the id.
    public static long parseOtherUid(String conversationId) {
        // Only the number of parts is checked. The priority and kind fields are ignored, so any
        // four-part id is parsed.
        if (TextUtils.isEmpty(conversationId)) {
            return -1;
        }
        String[] parts = conversationId.split(":");
        if (parts.length != 4) {
            return -1;
        }
        // A part that is not a decimal long makes Long.valueOf throw NumberFormatException to the
        // caller instead of returning -1. For example, "0:<kind>:7:42" with current uid 42 gives
        // firstUid 7 and secondUid 42, and 7 is returned.
        long firstUid = Long.valueOf(parts[2]);
        long secondUid = Long.valueOf(parts[3]);
        long uid = IMClient.getInstance().getBridge().getUserId();
        // If both uids equal the current user, this first test wins and the current uid itself is
        // returned.
        if (uid == firstUid) {
            return secondUid;
        }
        if (uid == secondUid) {
            return firstUid;
        }
        return -1;
    }

    public void saveDraft(final String draft) {
        // Saves to this model's id through the static saveDraftTo.
        saveDraftTo(draft, mConversationId);
    }

    public static void saveDraftTo(final String draft, final String conversationId) {
        // Works on the cached Conversation. Nothing happens when it is absent, or when the draft
        // equals the stored one; TextUtils.equals also counts two nulls as equal.
        final Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        if (conversation == null) {
            return;
        }
        if (TextUtils.equals(draft, conversation.getDraftContent())) {
            return;
        }
        Logger.info("ConversationModel saveDraft");
        // The cached object changes before the database write, and nothing here reverts it, so
        // readers of the cache see the new draft even if the write returns false.
        conversation.setDraftContent(draft);
        // A null or empty draft sets the time to 0; any other draft stores the current wall-clock
        // millis.
        if (TextUtils.isEmpty(draft)) {
            conversation.setDraftTime(0);
        } else {
            conversation.setDraftTime(System.currentTimeMillis());
        }
        // Persists on the send-message executor rather than TaskExecutor's default. notifyChanged
        // with flag 9 follows only when updateConversation returns true.
        TaskExecutor.execute(new Task() {
            public Boolean onRun() {
                return ConversationDao.updateConversation(conversation);
            }

            @Override
            public Object call() {
                return onRun();
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    ConversationManager.getInstance().notifyChanged(conversation, 9);
                }
            }
        }, ThreadPools.getSendMsgExecutor());
    }

    public static void updateLocal(String conversationId, Map<String, String> localExt, final Runnable callback) {
        Logger.info("ConversationModel updateLocal, conversationId:" + conversationId);
        // Unlike saveDraftTo, both the lookup and setLocalExt run inside the task, on
        // TaskExecutor's default executor, and localExt is handed over as given.
        TaskExecutor.execute(new Task() {
            public Conversation onRun() {
                Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
                // The DAO result is ignored. The flag 10 notification and the callback depend only
                // on a non-null conversation; an id the cache does not hold writes nothing.
                if (conversation != null) {
                    conversation.setLocalExt(localExt);
                    ConversationDao.updateConversation(conversation);
                }
                return conversation;
            }

            @Override
            public Object call() {
                return onRun();
            }
        }, new TaskCallback<Conversation>() {
            @Override
            public void onResult(Conversation result) {
                if (result != null) {
                    ConversationManager.getInstance().notifyChanged(result, 10);
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }

    public static boolean writeExt(String conversationId, Map<String, String> ext) {
        // Writes through ConversationDao on the calling thread and returns its result. This method
        // neither touches ConversationManager nor sends a change notice.
        return ConversationDao.writeExt(conversationId, ext);
    }

    public void setMemberSilent(List<SilentMember> uids, Callback<List<Long>> callback) {
        // Delegates with a null ext.
        setSilentMembers(uids, null, callback);
    }

    public void setSilentMembers(List<SilentMember> uids, Map<String, String> ext, Callback<List<Long>> callback) {
        if (getConversation() == null) {
            return;
        }
        // Passes true as the first argument, where the cancel path passes false. Unlike the cancel
        // path, uids is not checked for null or empty here.
        ConversationApi.getInstance().setSilentMembers(true, mConversationId, uids, ext, callback);
    }

    public void cancelMemberSilent(List<Long> uids, Callback<List<Long>> callback) {
        cancelMemberSilentWithExt(uids, null, callback);
    }

    public void cancelMemberSilentWithExt(List<Long> uids, Map<String, String> ext,
                                          Callback<List<Long>> callback) {
        // Returns with no callback when the conversation is not cached or uids is null or empty.
        if (getConversation() == null || uids == null || uids.size() == 0) {
            return;
        }
        // Each uid becomes a SilentMember with silent time 0. For uids [5, 9] the list is (5, 0)
        // then (9, 0), in input order.
        List<SilentMember> silentMemberList = new ArrayList<>();
        for (long uid : uids) {
            SilentMember silentMember = new SilentMember();
            silentMember.setMemberId(uid);
            silentMember.setSilentTime(0);
            silentMemberList.add(silentMember);
        }
        ConversationApi.getInstance().setSilentMembers(false, mConversationId, silentMemberList, ext, callback);
    }

    public void setConversationFlags(boolean canRead, boolean canSee, final Callback<String> callback) {
        if (getConversation() == null) {
            return;
        }
        // canRead and canSee go to ConversationApi unchanged, behind the same guard as the setters
        // above.
        ConversationApi.getInstance().setConversationFlags(mConversationId, canRead, canSee, callback);
    }

}
