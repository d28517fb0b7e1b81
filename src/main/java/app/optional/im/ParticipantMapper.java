/*
 * Converts server protocol objects into the client's conversation, member and block-list models.
 * Most null protocol fields fall back to a default (0, false, or true for a few flags) or leave
 * the existing model value as it was. mapToConversation is the main path: it fills a conversation
 * from a ConversationInfoV2, builds core and setting data with toCoreData and toSettingData,
 * builds first-page members with toMembers and hands them to ConversationManager.applyMembers. The
 * member builders look up the cached conversation through ConversationManager to get its type.
 */
package app.optional.im;

import com.bytedance.im.core.proto.BlockUser;
import com.bytedance.im.core.proto.ConversationCoreInfo;
import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.ConversationSettingInfo;
import com.bytedance.im.core.proto.GetBlockListResponseBody;
import com.bytedance.im.core.proto.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps protocol objects (participants, conversation info, block lists) to the client's models.
 */
public class ParticipantMapper {

    private ParticipantMapper() {
    }

    /**
     * Members of one conversation from protocol participants; never null. Null entries and entries
     * without a user id are skipped. The type is the cached conversation's, else -1.
     */
    static List<ConversationMember> toMembers(String conversationId, List<Participant> participants) {
        List<ConversationMember> members = new ArrayList<>();
        if (participants == null) {
            return members;
        }
        // The cached conversation is looked up once per call, not once per participant; when it is
        // not cached, every member gets type -1.
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        int conversationType = conversation == null ? -1 : conversation.getConversationType();
        for (Participant participant : participants) {
            ConversationMember member = toMember(conversationId, conversationType, participant);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Same as toMembers(String, List).
     */
    static List<ConversationMember> mapParticipants(String conversationId, List<Participant> participants) {
        return toMembers(conversationId, participants);
    }

    /**
     * Members built from uids that were just added: sort orders follow maxSortOrder, sec uids come from
     * the map when it has them (it may be null). Null uids are skipped.
     */
    static List<ConversationMember> toMembers(String conversationId, List<Long> uids, Map<Long, String> uidToSecUid, long maxSortOrder) {
        List<ConversationMember> members = new ArrayList<>();
        if (uids == null) {
            return members;
        }
        Conversation conversation = ConversationManager.getInstance().getConversation(conversationId);
        // Sort orders continue after maxSortOrder, one step per non-null uid. With maxSortOrder 10
        // and uids [7, null, 9], uid 7 gets 11 and uid 9 gets 12; the skipped null uses no number.
        long sortOrder = maxSortOrder;
        for (Long uid : uids) {
            if (uid == null) {
                continue;
            }
            ConversationMember member = new ConversationMember();
            member.setConversationId(conversationId);
            // Only the id, type, uid, sort order and sec uid are set here; role, alias and silent
            // time are not touched, unlike toMember.
            member.setConversationType(conversation == null ? -1 : conversation.getConversationType());
            member.setUid(uid);
            member.setSortOrder(++sortOrder);
            if (uidToSecUid != null) {
                // A uid that is missing from the map gets a null sec uid, because Map.get returns
                // null for it.
                member.setSecUid(uidToSecUid.get(uid));
            }
            members.add(member);
        }
        return members;
    }

    /**
     * Returns null for a null participant or one without a user id, which is how toMembers skips
     * them. A missing sort order, role or silent time becomes 0, while alias and sec uid are
     * copied as they are, null included.
     */
    static ConversationMember toMember(String conversationId, int conversationType, Participant participant) {
        if (participant == null || participant.user_id == null) {
            return null;
        }
        ConversationMember member = new ConversationMember();
        member.setConversationId(conversationId);
        member.setConversationType(conversationType);
        member.setUid(participant.user_id);
        member.setSortOrder(participant.sort_order == null ? 0 : participant.sort_order);
        member.setRole(participant.role == null ? 0 : participant.role);
        member.setAlias(participant.alias);
        member.setSecUid(participant.sec_uid);
        member.setSilentTime(participant.silent_time == null ? 0 : participant.silent_time);
        return member;
    }

    /**
     * Fills the conversation from the server info, building on the existing row when one is given
     * (it is changed in place and returned), else on a new object; never null. time is the time of
     * the activity that brought the info; the updated time only moves forward.
     */
    static Conversation mapToConversation(Integer inboxType, Conversation existing, ConversationInfoV2 info, long time) {
        // Fields whose info value is null keep what the existing row had, or the new object's
        // defaults.
        Conversation conversation = existing != null ? existing : new Conversation();
        // The id always comes from info, even when an existing row is given.
        conversation.setConversationId(info.conversation_id);
        // A null inboxType leaves the inbox type unchanged.
        if (inboxType != null) {
            conversation.setInboxType(inboxType);
        }
        if (info.conversation_short_id != null) {
            conversation.setConversationShortId(info.conversation_short_id);
        }
        if (info.conversation_type != null) {
            conversation.setConversationType(info.conversation_type);
        }
        // A missing is_participant counts as membership; only an explicit false marks the user as
        // not in the conversation.
        conversation.setIsMember(info.is_participant == null || info.is_participant);
        if (info.participants_count != null) {
            conversation.setMemberCount(info.participants_count);
        }
        if (info.ticket != null) {
            conversation.setTicket(info.ticket);
        }
        if (info.status != null) {
            conversation.setStatus(info.status);
        }
        // The last message index only grows: an info with index 40 does not replace a stored 50,
        // so an older reply cannot move it back. The read index below follows the same rule.
        if (info.last_message_index != null && info.last_message_index > conversation.getLastMessageIndex()) {
            conversation.setLastMessageIndex(info.last_message_index);
        }
        // The unread count is taken as given, even when it is lower, unlike the indexes.
        if (info.unread_count != null) {
            conversation.setUnreadCount(info.unread_count);
        }
        if (info.conversation_core_info != null) {
            conversation.setCoreInfo(toCoreData(info.conversation_id, info.conversation_core_info));
        }
        if (info.conversation_setting_info != null) {
            ConversationSettingInfo setting = info.conversation_setting_info;
            conversation.setSettingInfo(toSettingData(info.conversation_id, setting));
            if (setting.read_index != null && setting.read_index > conversation.getReadIndex()) {
                conversation.setReadIndex(setting.read_index);
            }
            // min_index is set as given, whether it moves up or down.
            if (setting.min_index != null) {
                conversation.setMinIndex(setting.min_index);
            }
        }
        if (info.first_page_participants != null && info.first_page_participants.participants != null) {
            // toMembers gives these members the cached conversation's type, or -1; the loop below
            // replaces it with this conversation's type, which may have just been set above and
            // may not be cached yet.
            List<ConversationMember> members = toMembers(info.conversation_id, info.first_page_participants.participants);
            for (ConversationMember member : members) {
                member.setConversationType(conversation.getConversationType());
            }
            ConversationManager.applyMembers(conversation, members);
        }
        // The updated time uses the same forward-only rule: with a stored 1000 and a time of 900,
        // 1000 stays.
        if (time > conversation.getUpdatedTime()) {
            conversation.setUpdatedTime(time);
        }
        // Every mapped conversation leaves here with local set to false, whatever the existing row
        // had.
        conversation.setLocal(false);
        return conversation;
    }

    /**
     * A null id in the core info falls back to the given conversation id. A missing version or
     * owner becomes 0, and silent is true only when the server sends true. ext is copied into a
     * new HashMap, so later changes to the model's map do not reach the protocol object.
     */
    static ConversationCoreData toCoreData(String conversationId, ConversationCoreInfo info) {
        ConversationCoreData data = new ConversationCoreData();
        data.setConversationId(info.conversation_id != null ? info.conversation_id : conversationId);
        data.setVersion(info.info_version == null ? 0 : info.info_version);
        data.setName(info.name);
        data.setDesc(info.desc);
        data.setIcon(info.icon);
        data.setNotice(info.notice);
        data.setOwner(info.owner == null ? 0 : info.owner);
        data.setSecOwner(info.sec_owner);
        data.setExt(info.ext == null ? null : new HashMap<>(info.ext));
        data.setSilent(info.silent != null && info.silent);
        return data;
    }

    /**
     * Missing stick_top, mute, favorite and show_nickname default to false, but a missing can_read
     * or can_see defaults to true. A missing version or status becomes 0, and ext is copied the
     * same way as in toCoreData.
     */
    static ConversationSettingData toSettingData(String conversationId, ConversationSettingInfo info) {
        ConversationSettingData data = new ConversationSettingData();
        data.setConversationId(info.conversation_id != null ? info.conversation_id : conversationId);
        data.setVersion(info.setting_version == null ? 0 : info.setting_version);
        data.setStickTop(info.stick_top != null && info.stick_top);
        data.setMute(info.mute != null && info.mute);
        data.setFavor(info.favorite != null && info.favorite);
        data.setExt(info.ext == null ? null : new HashMap<>(info.ext));
        data.setShowNickname(info.show_nickname != null && info.show_nickname);
        data.setStatus(info.status == null ? 0 : info.status);
        data.setCanRead(info.can_read == null || info.can_read);
        data.setCanSee(info.can_see == null || info.can_see);
        return data;
    }

    /**
     * body itself is read without a null check. A missing has_more means no more pages, and a
     * missing cursor becomes 0. Null users and users without an id are skipped, and a missing
     * create time becomes 0.
     */
    static BlockListData mapBlockList(GetBlockListResponseBody body) {
        BlockListData data = new BlockListData();
        data.hasMore = body.has_more != null && body.has_more;
        data.nextCursor = body.next_cursor == null ? 0 : body.next_cursor;
        data.userList = new ArrayList<>();
        if (body.users != null) {
            for (BlockUser user : body.users) {
                if (user == null || user.user_id == null) {
                    continue;
                }
                BlockUserData userData = new BlockUserData();
                userData.userId = user.user_id;
                userData.createTime = user.create_time == null ? 0 : user.create_time;
                data.userList.add(userData);
            }
        }
        return data;
    }
}
