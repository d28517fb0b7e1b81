/*
 * Static pass-throughs from ConversationModel to ConversationMemberDao; the private constructor
 * keeps the class from being instantiated. The role constants pick the owner and the managers out
 * of the stored members.
 */
package app.optional.im;

import java.util.List;

/**
 * Reads stored members for ConversationModel. Runs on the caller's (worker) thread.
 */
public class MemberRepository {
    /**
     * Role of the conversation's owner.
     */
    public static final int ROLE_OWNER = 1;
    /**
     * Role of a manager.
     */
    public static final int ROLE_MANAGER = 2;

    private MemberRepository() {
    }

    public static List<ConversationMember> getMemberList(String conversationId) {
        return ConversationMemberDao.getMemberList(conversationId);
    }

    /**
     * The owner and the managers of a group.
     */
    public static List<ConversationMember> getGroupManagers(String conversationId) {
        return ConversationMemberDao.getMembersWithRoles(conversationId, ROLE_OWNER, ROLE_MANAGER);
    }

    /**
     * One member; null when the uid is not a number or the member is not stored.
     */
    public static ConversationMember getMember(String conversationId, String uid) {
        long id;
        try {
            // Long.parseLong throws NumberFormatException for null, empty or untrimmed text such
            // as " 12", and all of these return null.
            id = Long.parseLong(uid);
        } catch (NumberFormatException e) {
            return null;
        }
        return ConversationMemberDao.getMember(conversationId, id);
    }
}
