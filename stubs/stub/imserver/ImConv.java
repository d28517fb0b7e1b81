// Stand-in for the IM server: one conversation as the stand-in server keeps it in memory
// (members, each user's settings, messages). Used only by ImStore.
package stub.imserver;

import com.bytedance.im.core.proto.MessageBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ImConv {

    final String id;
    final long shortId;
    final int type;
    final int inbox;
    final long owner;

    String name;
    String desc;
    String icon;
    String notice;
    Map<String, String> ext = new LinkedHashMap<>();
    boolean silent;
    long infoVersion = 1;
    /** 1: dissolved. */
    int status;

    /** In join order, so sort_order grows along the map. */
    final Map<Long, Member> members = new LinkedHashMap<>();
    final Map<Long, Setting> settings = new HashMap<>();
    /** In index order. */
    final List<Msg> messages = new ArrayList<>();
    /** Users who ever sent here; a one-to-one chat is a stranger chat for a member not in it. */
    final Set<Long> senders = new HashSet<>();
    long lastIndex;
    private long lastSortOrder;

    ImConv(String id, long shortId, int type, int inbox, long owner) {
        this.id = id;
        this.shortId = shortId;
        this.type = type;
        this.inbox = inbox;
        this.owner = owner;
    }

    Member addMember(long uid, int role) {
        Member m = new Member(uid, ++lastSortOrder);
        m.role = role;
        members.put(uid, m);
        return m;
    }

    Setting setting(long uid) {
        return settings.computeIfAbsent(uid, k -> new Setting());
    }

    Msg message(Long serverId) {
        for (Msg m : messages) {
            if (serverId != null && serverId.equals(m.body.server_message_id)) {
                return m;
            }
        }
        return null;
    }

    /** Whether uid may see the message: visible to them, not deleted or cleared by them. */
    boolean visible(Msg m, long uid) {
        return (m.visibleTo == null || m.visibleTo.contains(uid))
                && !m.hiddenFor.contains(uid)
                && m.body.index_in_conversation >= setting(uid).minIndex;
    }

    long unread(long uid) {
        Setting s = setting(uid);
        long from = Math.max(s.readIndex, s.minIndex - 1);
        long n = 0;
        for (Msg m : messages) {
            if (m.body.index_in_conversation > from && m.sender != uid && visible(m, uid)) {
                n++;
            }
        }
        return n;
    }

    static final class Member {
        final long uid;
        final long sortOrder;
        int role;
        String alias;
        long silentTime;

        Member(long uid, long sortOrder) {
            this.uid = uid;
            this.sortOrder = sortOrder;
        }
    }

    /** One user's own view of the conversation. */
    static final class Setting {
        long version = 1;
        boolean top;
        boolean mute;
        boolean favorite;
        boolean showNickname;
        int status;
        boolean canRead = true;
        boolean canSee = true;
        Map<String, String> ext = new LinkedHashMap<>();
        long readIndex;
        /** Messages below this index are cleared (or the conversation deleted) for the user. */
        long minIndex;
    }

    static final class Msg {
        MessageBody body;
        final long sender;
        /** null: every member. */
        final Set<Long> visibleTo;
        final Set<Long> hiddenFor = new HashSet<>();

        Msg(MessageBody body, long sender, Set<Long> visibleTo) {
            this.body = body;
            this.sender = sender;
            this.visibleTo = visibleTo;
        }
    }
}
