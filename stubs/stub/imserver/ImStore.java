// Stand-in for the IM server: its in-memory state and the answer to every command the client
// sends. Each reply is computed from what earlier requests stored. Used only by ImServer.
package stub.imserver;

import com.bytedance.im.core.proto.AudioOption;
import com.bytedance.im.core.proto.BatchUpdateConversationParticipantResponseBody;
import com.bytedance.im.core.proto.BlockUser;
import com.bytedance.im.core.proto.BroadcastRecvMessageRequestBody;
import com.bytedance.im.core.proto.BroadcastRecvMessageResponseBody;
import com.bytedance.im.core.proto.BroadcastSendMessageRequestBody;
import com.bytedance.im.core.proto.BroadcastSendMessageResponseBody;
import com.bytedance.im.core.proto.BroadcastUserCount;
import com.bytedance.im.core.proto.BroadcastUserCounterResponseBody;
import com.bytedance.im.core.proto.CheckInBlockListResponseBody;
import com.bytedance.im.core.proto.ClientMetric;
import com.bytedance.im.core.proto.Config;
import com.bytedance.im.core.proto.ConversationAddParticipantsRequestBody;
import com.bytedance.im.core.proto.ConversationAddParticipantsResponseBody;
import com.bytedance.im.core.proto.ConversationCoreInfo;
import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.im.core.proto.ConversationOperationStatus;
import com.bytedance.im.core.proto.ConversationParticipantsListResponseBody;
import com.bytedance.im.core.proto.ConversationRemoveParticipantsResponseBody;
import com.bytedance.im.core.proto.ConversationSettingInfo;
import com.bytedance.im.core.proto.ConversationType;
import com.bytedance.im.core.proto.CreateConversationV2RequestBody;
import com.bytedance.im.core.proto.CreateConversationV2ResponseBody;
import com.bytedance.im.core.proto.GetBlockListResponseBody;
import com.bytedance.im.core.proto.GetConfigsResponseBody;
import com.bytedance.im.core.proto.GetConversationInfoListV2ResponseBody;
import com.bytedance.im.core.proto.GetConversationInfoV2RequestBody;
import com.bytedance.im.core.proto.GetConversationInfoV2ResponseBody;
import com.bytedance.im.core.proto.GetConversationParticipantsMinIndexV3ResponseBody;
import com.bytedance.im.core.proto.GetConversationParticipantsReadIndexV3ResponseBody;
import com.bytedance.im.core.proto.GetMediaUrlsRequestBody;
import com.bytedance.im.core.proto.GetMediaUrlsResponseBody;
import com.bytedance.im.core.proto.GetMessagesByUserResponseBody;
import com.bytedance.im.core.proto.GetTicketResponseBody;
import com.bytedance.im.core.proto.GetUploadTokenResponseBody;
import com.bytedance.im.core.proto.GetUserInfoResponseBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.ImgOption;
import com.bytedance.im.core.proto.MarkConversationReadNotify;
import com.bytedance.im.core.proto.MarkConversationReadRequestBody;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.MessageDirection;
import com.bytedance.im.core.proto.MessagesInConversationRequestBody;
import com.bytedance.im.core.proto.MessagesInConversationResponseBody;
import com.bytedance.im.core.proto.ModifyBlockListResponseBody;
import com.bytedance.im.core.proto.NewMessageNotify;
import com.bytedance.im.core.proto.Participant;
import com.bytedance.im.core.proto.ParticipantMinIndex;
import com.bytedance.im.core.proto.ParticipantReadIndex;
import com.bytedance.im.core.proto.ParticipantUpdate;
import com.bytedance.im.core.proto.ParticipantsPage;
import com.bytedance.im.core.proto.ReportClientMetricsResponseBody;
import com.bytedance.im.core.proto.Request;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.Response;
import com.bytedance.im.core.proto.ResponseBody;
import com.bytedance.im.core.proto.SecUidPair;
import com.bytedance.im.core.proto.SendMessageP2PRequestBody;
import com.bytedance.im.core.proto.SendMessageRequestBody;
import com.bytedance.im.core.proto.SendMessageResponseBody;
import com.bytedance.im.core.proto.SendMessageStatus;
import com.bytedance.im.core.proto.StatusCode;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationCoreInfoResponseBody;
import com.bytedance.im.core.proto.UpdateConversationParticipantRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoRequestBody;
import com.bytedance.im.core.proto.UpdateConversationSettingInfoResponseBody;
import com.bytedance.im.core.proto.UserInfoV2;
import com.bytedance.im.core.proto.VideoOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ImStore {

    static final int ROLE_MEMBER = 0;
    static final int ROLE_OWNER = 1;
    /** Members per participants page (also the first page inside a conversation info). */
    static final int PAGE_SIZE = 50;
    /** Check code of a message refused because the receiver blocked the sender. */
    static final long CHECK_BLOCKED = -1;

    private static final int ONE_TO_ONE = ConversationType.ONE_TO_ONE_CHAT.getValue();
    private static final int BROADCAST = ConversationType.BROADCAST_CHAT.getValue();

    /** A push waiting to be written to every open connection of uid. */
    static final class Push {
        final long uid;
        final Response response;

        Push(long uid, Response response) {
            this.uid = uid;
            this.response = response;
        }
    }

    private static final class Fail extends RuntimeException {
        final StatusCode code;

        Fail(StatusCode code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** One message in a user's inbox; cursor grows with every stored or changed message. */
    private static final class Entry {
        final long cursor;
        final ImConv conv;
        final ImConv.Msg msg;

        Entry(long cursor, ImConv conv, ImConv.Msg msg) {
            this.cursor = cursor;
            this.conv = conv;
            this.msg = msg;
        }
    }

    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<Long> users = new HashSet<>();
    private final Map<Long, UserInfoV2> profiles = new HashMap<>();
    private final Map<String, String> configs = new LinkedHashMap<>();
    private final Map<String, ImConv> convs = new LinkedHashMap<>();
    private final Map<Long, ImConv> convsByShortId = new HashMap<>();
    private final Map<String, ImConv> convsByIdempotentId = new HashMap<>();
    private final Map<String, ImConv.Msg> msgsByClientId = new HashMap<>();
    private final Map<Long, List<Entry>> inboxes = new HashMap<>();
    /** Blocker -> blocked user -> {list cursor, create time}. */
    private final Map<Long, Map<Long, long[]>> blockLists = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Metrics each user reported, in the order they came. */
    private final Map<Long, List<ClientMetric>> metrics = new HashMap<>();

    private long nextShortId = 6_000_000_001L;
    private long nextServerId = 7_000_000_001L;
    private long lastCursor;
    private long lastBlockCursor;
    private long lastLogId;
    /** "127.0.0.1:PORT" of the HTTP side, for upload hosts and media URLs. */
    private String httpHost;

    synchronized void setHttpHost(String host) {
        httpHost = host;
    }

    synchronized void addUser(long uid, String token) {
        tokens.put(token, uid);
        users.add(uid);
    }

    synchronized void setUserProfile(long uid, String nickName, String portrait, String description, String basicExtInfo) {
        users.add(uid);
        profiles.put(uid, new UserInfoV2.Builder().user_id(uid).nick_name(nickName).portrait(portrait)
                .description(description).basic_ext_info(basicExtInfo).build());
    }

    synchronized void setConfig(String name, String value) {
        configs.put(name, value);
    }

    synchronized List<ClientMetric> metrics(long uid) {
        return new ArrayList<>(metrics.getOrDefault(uid, Collections.emptyList()));
    }

    synchronized Long uidOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Stores an upload made with a token this server handed out; null for any other token. */
    synchronized String upload(String token, String type, byte[] data) {
        if (token == null || !uploadTokens.containsKey(token)) {
            return null;
        }
        String uri = (type == null || type.isEmpty() ? "file" : type) + "/" + UUID.randomUUID().toString().replace("-", "");
        uploads.put(uri, data);
        return uri;
    }

    synchronized byte[] media(String uri) {
        return uploads.get(uri);
    }

    /**
     * Answers one request. The token of the request names the user; over the socket a request
     * without a token belongs to the connection's user (connUid, null over HTTP).
     */
    synchronized Response handle(Request req, Long connUid, List<Push> pushes) {
        Response.Builder reply = new Response.Builder().cmd(req.cmd).sequence_id(req.sequence_id)
                .inbox_type(req.inbox_type).log_id(nextLogId());
        Long uid = req.token != null && !req.token.isEmpty() ? tokens.get(req.token) : connUid;
        if (uid == null) {
            return reply.status_code(StatusCode.INVALID_TOKEN.getValue()).error_desc("invalid token").build();
        }
        IMCMD cmd = req.cmd == null ? null : IMCMD.fromValue(req.cmd);
        int inbox = req.inbox_type == null ? 0 : req.inbox_type;
        try {
            ResponseBody body = dispatch(cmd, uid, inbox, req.body == null ? new RequestBody.Builder().build() : req.body, pushes);
            return reply.status_code(StatusCode.OK.getValue()).error_desc("").body(body).build();
        } catch (Fail f) {
            return reply.status_code(f.code.getValue()).error_desc(f.getMessage()).build();
        }
    }

    private ResponseBody dispatch(IMCMD cmd, long uid, int inbox, RequestBody b, List<Push> pushes) {
        ResponseBody.Builder out = new ResponseBody.Builder();
        if (cmd == null) {
            throw new Fail(StatusCode.INVALID_CMD, "unknown cmd");
        }
        switch (cmd) {
            case CREATE_CONVERSATION_V2:
                return out.create_conversation_v2_body(create(uid, inbox, need(b.create_conversation_v2_body))).build();
            case GET_CONVERSATION_INFO_LIST_V2: {
                List<ConversationInfoV2> list = new ArrayList<>();
                for (GetConversationInfoV2RequestBody r : need(b.get_conversation_info_list_v2_body).get_conversation_info_bodies) {
                    ImConv c = lookup(r.conversation_id, r.conversation_short_id);
                    if (c != null) {
                        list.add(info(c, uid));
                    }
                }
                return out.get_conversation_info_list_v2_body(new GetConversationInfoListV2ResponseBody(list)).build();
            }
            case GET_CONVERSATION_INFO_V2: {
                GetConversationInfoV2RequestBody r = need(b.get_conversation_info_v2_body);
                ImConv c = find(r.conversation_id, r.conversation_short_id);
                return out.get_conversation_info_v2_body(new GetConversationInfoV2ResponseBody(info(c, uid))).build();
            }
            case CONVERSATION_PARTICIPANTS_LIST: {
                ImConv c = member(find(need(b.conversation_participants_body).conversation_id, b.conversation_participants_body.conversation_short_id), uid);
                Long cursor = b.conversation_participants_body.cursor;
                return out.conversation_participants_body(new ConversationParticipantsListResponseBody(participantsPage(c, cursor == null ? 0 : cursor))).build();
            }
            case ADD_CONVERSATION_PARTICIPANTS:
                return out.conversation_add_participants_body(addMembers(uid, need(b.conversation_add_participants_body))).build();
            case REMOVE_CONVERSATION_PARTICIPANTS: {
                ImConv c = alive(member(find(need(b.conversation_remove_participants_body).conversation_id, b.conversation_remove_participants_body.conversation_short_id), uid));
                List<Long> failed = new ArrayList<>();
                for (Long p : b.conversation_remove_participants_body.participants) {
                    if (c.type == ONE_TO_ONE || c.members.remove(p) == null) {
                        failed.add(p);
                    }
                }
                int status = c.type == ONE_TO_ONE ? ConversationOperationStatus.OP_FAILED.getValue() : ConversationOperationStatus.OP_SUCCEED.getValue();
                return out.conversation_remove_participants_body(new ConversationRemoveParticipantsResponseBody(failed, status)).build();
            }
            case UPDATE_CONVERSATION_PARTICIPANT:
                return out.update_conversation_participant_body(updateMembers(uid, need(b.update_conversation_participant_body))).build();
            case LEAVE_CONVERSATION: {
                ImConv c = member(find(need(b.leave_conversation_body).conversation_id, b.leave_conversation_body.conversation_short_id), uid);
                if (c.type == ONE_TO_ONE) {
                    throw new Fail(StatusCode.INVALID_REQUEST, "a one-to-one conversation cannot be left");
                }
                c.members.remove(uid);
                return out.build();
            }
            case DISSOLVE_CONVERSATION: {
                ImConv c = alive(member(find(need(b.dissolve_conversation_body).conversation_id, b.dissolve_conversation_body.conversation_short_id), uid));
                if (c.type == ONE_TO_ONE || c.owner != uid) {
                    throw new Fail(StatusCode.INVALID_REQUEST, "only the owner can dissolve a group");
                }
                c.status = 1;
                c.infoVersion++;
                return out.build();
            }
            case MARK_CONVERSATION_DELETE: {
                ImConv c = find(need(b.delete_conversation_body).conversation_id, b.delete_conversation_body.conversation_short_id);
                clearFor(c, uid, b.delete_conversation_body.last_message_index);
                return out.build();
            }
            case CLEAR_CONVERSATION_MESSAGE: {
                ImConv c = find(need(b.clear_conversation_message_body).conversation_id, b.clear_conversation_message_body.conversation_short_id);
                clearFor(c, uid, b.clear_conversation_message_body.clear_index);
                return out.build();
            }
            case UPDATE_CONVERSATION_CORE_INFO:
                return out.update_conversation_core_info_body(updateCore(uid, need(b.update_conversation_core_info_body))).build();
            case UPDATE_CONVERSATION_SETTING_INFO:
                return out.update_conversation_setting_info_body(updateSetting(uid, need(b.update_conversation_setting_info_body))).build();
            case SEND_MESSAGE:
                return out.send_message_body(send(uid, need(b.send_message_body), pushes)).build();
            case SEND_MESSAGE_P2P: {
                SendMessageP2PRequestBody r = need(b.send_message_p2p_body);
                ImConv c = alive(member(find(r.conversation_id, r.conversation_short_id), uid));
                Set<Long> visible = null;
                if (!r.visible_user.isEmpty()) {
                    visible = new HashSet<>(r.visible_user);
                    visible.add(uid);
                } else if (!r.invisible_user.isEmpty()) {
                    visible = new HashSet<>(c.members.keySet());
                    visible.removeAll(r.invisible_user);
                    visible.add(uid);
                }
                store(c, uid, r.content, r.message_type, r.ext, r.client_message_id, null, visible, pushes);
                return out.build();
            }
            case GET_MESSAGES_BY_CONVERSATION:
                return out.messages_in_conversation_body(messagePage(uid, need(b.messages_in_conversation_body))).build();
            case GET_MESSAGES_BY_USER: {
                Long cursor = need(b.get_messages_by_user_body).cursor;
                Integer limit = b.get_messages_by_user_body.limit;
                return out.get_messages_by_user_body(pull(uid, inbox, cursor == null ? 0 : cursor,
                        limit == null || limit <= 0 ? 50 : limit)).build();
            }
            case RECALL_MESSAGE: {
                ImConv c = alive(member(find(need(b.recall_message_body).conversation_id, b.recall_message_body.conversation_short_id), uid));
                ImConv.Msg m = existing(c, b.recall_message_body.server_message_id);
                if (m.sender != uid && c.owner != uid) {
                    throw new Fail(StatusCode.INVALID_REQUEST, "only the sender or the owner can recall");
                }
                Map<String, String> ext = new LinkedHashMap<>(m.body.ext);
                ext.put("s:is_recalled", "true");
                ext.put("s:recall_uid", String.valueOf(uid));
                ext.put("s:recall_role", String.valueOf(c.members.get(uid).role));
                m.body = m.body.newBuilder().ext(ext).version(m.body.version + 1).build();
                deliver(c, m, pushes);
                return out.build();
            }
            case DELETE_MESSAGE: {
                ImConv c = find(need(b.delete_message_body).conversation_id, b.delete_message_body.conversation_short_id);
                existing(c, b.delete_message_body.message_id).hiddenFor.add(uid);
                return out.build();
            }
            case MARK_CONVERSATION_READ_V3: {
                MarkConversationReadRequestBody r = need(b.mark_conversation_read_body);
                markRead(find(r.conversation_id, r.conversation_short_id), uid, r.read_message_index, pushes);
                return out.build();
            }
            case BATCH_MARK_CONVERSATION_READ:
                for (MarkConversationReadRequestBody r : need(b.batch_mark_read_body).mark_read_requests) {
                    ImConv c = lookup(r.conversation_id, r.conversation_short_id);
                    if (c != null) {
                        markRead(c, uid, r.read_message_index, pushes);
                    }
                }
                return out.build();
            case GET_CONVERSATION_PARTICIPANTS_READ_INDEX_V3: {
                ImConv c = member(find(need(b.participants_read_index_body).conversation_id, b.participants_read_index_body.conversation_short_id), uid);
                List<ParticipantReadIndex> list = new ArrayList<>();
                for (Long p : c.members.keySet()) {
                    list.add(new ParticipantReadIndex(p, c.setting(p).readIndex));
                }
                return out.participants_read_index_body(new GetConversationParticipantsReadIndexV3ResponseBody(list)).build();
            }
            case GET_CONVERSATION_PARTICIPANTS_MIN_INDEX_V3: {
                ImConv c = member(find(need(b.participants_min_index_body).conversation_id, b.participants_min_index_body.conversation_short_id), uid);
                List<ParticipantMinIndex> list = new ArrayList<>();
                for (Long p : c.members.keySet()) {
                    list.add(new ParticipantMinIndex(p, c.setting(p).minIndex));
                }
                return out.participants_min_index_body(new GetConversationParticipantsMinIndexV3ResponseBody(list)).build();
            }
            case MARK_STRANGER_CONVERSATION_READ:
                markRead(stranger(need(b.mark_stranger_conversation_read_body).conversation_short_id, uid), uid, null, pushes);
                return out.build();
            case MARK_ALL_STRANGER_CONVERSATIONS_READ:
                need(b.mark_stranger_all_conversation_read_body);
                for (ImConv c : strangers(uid, inbox)) {
                    markRead(c, uid, null, pushes);
                }
                return out.build();
            case DELETE_STRANGER_CONVERSATION: {
                ImConv c = stranger(need(b.delete_stranger_conversation_body).conversation_short_id, uid);
                clearFor(c, uid, null);
                return out.build();
            }
            case DELETE_ALL_STRANGER_CONVERSATIONS:
                need(b.delete_stranger_all_conversation_body);
                for (ImConv c : strangers(uid, inbox)) {
                    clearFor(c, uid, null);
                }
                return out.build();
            case DELETE_STRANGER_MESSAGE: {
                ImConv c = stranger(need(b.delete_stranger_message_body).conversation_short_id, uid);
                existing(c, b.delete_stranger_message_body.server_message_id).hiddenFor.add(uid);
                return out.build();
            }
            case GET_CONFIGS: {
                List<Config> list = new ArrayList<>();
                for (Map.Entry<String, String> e : configs.entrySet()) {
                    list.add(new Config(e.getKey(), e.getValue()));
                }
                return out.get_configs_body(new GetConfigsResponseBody(list)).build();
            }
            case GET_TICKET: {
                Long shortId = need(b.get_ticket_body).conversation_short_id;
                String ticket = tickets.computeIfAbsent(uid + ":" + shortId, k -> "ticket-" + UUID.randomUUID());
                return out.get_ticket_body(new GetTicketResponseBody(ticket)).build();
            }
            case GET_MEDIA_UPLOAD_TOKEN: {
                need(b.get_upload_token_body);
                String token = "upload-" + UUID.randomUUID();
                uploadTokens.put(token, uid);
                return out.get_upload_token_body(new GetUploadTokenResponseBody("ak-" + uid,
                        Collections.singletonList(httpHost), token)).build();
            }
            case GET_MEDIA_URLS:
                return out.get_media_urls_body(mediaUrls(need(b.get_media_urls_body))).build();
            case GET_BLOCKLIST: {
                Long cursor = need(b.get_blocklist_body).cursor;
                Integer limit = b.get_blocklist_body.limit;
                return out.get_blocklist_body(blockList(uid, cursor == null ? 0 : cursor, limit == null || limit <= 0 ? 50 : limit)).build();
            }
            case CHECK_IN_BLOCKLIST:
                return out.check_in_blocklist_body(new CheckInBlockListResponseBody(
                        blocked(uid, need(b.check_in_blocklist_body).user_to_check))).build();
            case MODIFY_BLOCKLIST: {
                boolean add = Boolean.TRUE.equals(need(b.modify_blocklist_body).add);
                Map<Long, long[]> list = blockLists.computeIfAbsent(uid, k -> new LinkedHashMap<>());
                List<Long> modified = new ArrayList<>();
                for (Long u : b.modify_blocklist_body.users) {
                    if (add && u != uid && !list.containsKey(u)) {
                        list.put(u, new long[]{++lastBlockCursor, System.currentTimeMillis()});
                        modified.add(u);
                    } else if (!add && list.remove(u) != null) {
                        modified.add(u);
                    }
                }
                return out.modify_blocklist_body(new ModifyBlockListResponseBody(modified)).build();
            }
            case GET_USER_INFO: {
                Long who = need(b.get_user_info_body).user_id;
                UserInfoV2 info = profiles.get(who);
                if (info == null && users.contains(who)) {
                    info = new UserInfoV2.Builder().user_id(who).build();
                }
                if (info == null) {
                    throw new Fail(StatusCode.INVALID_REQUEST, "unknown user " + who);
                }
                return out.get_user_info_body(new GetUserInfoResponseBody(info)).build();
            }
            case BROADCAST_SEND_MESSAGE: {
                BroadcastSendMessageRequestBody r = need(b.broadcast_send_message_body);
                ImConv c = alive(broadcast(r.conversation_short_id, inbox, uid));
                ImConv.Msg m = store(c, uid, r.content, r.message_type, r.ext, r.client_message_id, r.mentioned_users, null, pushes);
                return out.broadcast_send_message_body(new BroadcastSendMessageResponseBody.Builder()
                        .server_message_id(m.body.server_message_id).status(SendMessageStatus.SEND_SUCCEED.getValue()).build()).build();
            }
            case BROADCAST_RECV_MESSAGE:
                return out.broadcast_recv_message_body(broadcastPage(uid, inbox, need(b.broadcast_recv_message_body))).build();
            case BROADCAST_USER_COUNTER: {
                List<BroadcastUserCount> counts = new ArrayList<>();
                for (Long shortId : need(b.broadcast_user_counter_body).conversation_short_ids) {
                    ImConv c = convsByShortId.get(shortId);
                    long n = c == null || c.type != BROADCAST ? 0 : c.members.size();
                    counts.add(new BroadcastUserCount(shortId, n));
                }
                return out.broadcast_user_counter_body(new BroadcastUserCounterResponseBody(counts)).build();
            }
            case REPORT_CLIENT_METRICS:
                metrics.computeIfAbsent(uid, k -> new ArrayList<>()).addAll(need(b.report_client_metrics_body).report_metrics_list);
                return out.report_client_metrics_body(new ReportClientMetricsResponseBody()).build();
            default:
                // MARK_READ_NOTIFY and NEW_MESSAGE_NOTIFY are pushes, never requests.
                throw new Fail(StatusCode.INVALID_CMD, "not a request: " + cmd);
        }
    }

    // ---- conversations ----

    private CreateConversationV2ResponseBody create(long uid, int inbox, CreateConversationV2RequestBody r) {
        int type = r.conversation_type == null ? 0 : r.conversation_type;
        if (ConversationType.fromValue(type) == null) {
            throw new Fail(StatusCode.INVALID_REQUEST, "bad conversation type " + type);
        }
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(uid);
        ids.addAll(r.participants);
        ImConv c;
        if (type == ONE_TO_ONE) {
            if (ids.size() > 2) {
                throw new Fail(StatusCode.INVALID_REQUEST, "a one-to-one conversation has two participants");
            }
            long other = uid;
            for (Long id : ids) {
                if (id != uid) {
                    other = id;
                }
            }
            // The id both sides compute for a single chat: priority:type:smallerUid:largerUid.
            String id = "0:" + type + ":" + Math.min(uid, other) + ":" + Math.max(uid, other);
            c = convs.get(id);
            if (c == null) {
                c = newConv(id, type, inbox, uid, ids, r.biz_ext);
            }
        } else {
            String key = r.idempotent_id == null || r.idempotent_id.isEmpty() ? null : type + ":" + r.idempotent_id;
            c = key == null ? null : convsByIdempotentId.get(key);
            if (c == null) {
                c = newConv(null, type, inbox, uid, ids, r.biz_ext);
                if (key != null) {
                    convsByIdempotentId.put(key, c);
                }
            }
        }
        return new CreateConversationV2ResponseBody(info(c, uid), ConversationOperationStatus.OP_SUCCEED.getValue());
    }

    private ImConv newConv(String id, int type, int inbox, long owner, Set<Long> members, Map<String, String> ext) {
        long shortId = nextShortId++;
        ImConv c = new ImConv(id != null ? id : type == BROADCAST ? String.valueOf(shortId) : "0:" + type + ":" + shortId,
                shortId, type, inbox, owner);
        for (Long m : members) {
            c.addMember(m, type != ONE_TO_ONE && m == owner ? ROLE_OWNER : ROLE_MEMBER);
        }
        if (ext != null) {
            c.ext.putAll(ext);
        }
        convs.put(c.id, c);
        convsByShortId.put(shortId, c);
        return c;
    }

    /** The broadcast channel of a short id; one not seen before is opened. The caller joins it. */
    private ImConv broadcast(Long shortId, int inbox, long uid) {
        if (shortId == null || shortId <= 0) {
            throw new Fail(StatusCode.INVALID_REQUEST, "no broadcast short id");
        }
        ImConv c = convsByShortId.get(shortId);
        if (c == null) {
            c = new ImConv(String.valueOf(shortId), shortId, BROADCAST, inbox, uid);
            convs.put(c.id, c);
            convsByShortId.put(shortId, c);
            nextShortId = Math.max(nextShortId, shortId + 1);
        }
        if (c.type != BROADCAST) {
            throw new Fail(StatusCode.INVALID_REQUEST, "not a broadcast conversation: " + shortId);
        }
        if (!c.members.containsKey(uid)) {
            c.addMember(uid, ROLE_MEMBER);
        }
        return c;
    }

    private ImConv lookup(String id, Long shortId) {
        ImConv c = id == null || id.isEmpty() ? null : convs.get(id);
        return c != null ? c : shortId == null ? null : convsByShortId.get(shortId);
    }

    private ImConv find(String id, Long shortId) {
        ImConv c = lookup(id, shortId);
        if (c == null) {
            throw new Fail(StatusCode.MESSAGE_TARGET_CONVERSATION_NOT_EXIST, "no conversation " + (id != null ? id : shortId));
        }
        return c;
    }

    private static ImConv member(ImConv c, long uid) {
        if (!c.members.containsKey(uid)) {
            throw new Fail(StatusCode.INVALID_REQUEST, "not a participant of " + c.id);
        }
        return c;
    }

    private static ImConv alive(ImConv c) {
        if (c.status == 1) {
            throw new Fail(StatusCode.INVALID_REQUEST, "conversation dissolved: " + c.id);
        }
        return c;
    }

    private ImConv stranger(Long shortId, long uid) {
        ImConv c = find(null, shortId);
        if (!isStranger(c, uid)) {
            throw new Fail(StatusCode.INVALID_REQUEST, "not a stranger conversation: " + c.id);
        }
        return c;
    }

    private static boolean isStranger(ImConv c, long uid) {
        return c.type == ONE_TO_ONE && c.members.containsKey(uid) && !c.senders.contains(uid);
    }

    private List<ImConv> strangers(long uid, int inbox) {
        List<ImConv> list = new ArrayList<>();
        for (ImConv c : convs.values()) {
            if (c.inbox == inbox && isStranger(c, uid)) {
                list.add(c);
            }
        }
        return list;
    }

    private ConversationInfoV2 info(ImConv c, long uid) {
        return new ConversationInfoV2.Builder()
                .conversation_id(c.id)
                .conversation_short_id(c.shortId)
                .conversation_type(c.type)
                .first_page_participants(participantsPage(c, 0))
                .participants_count(c.members.size())
                .is_participant(c.members.containsKey(uid))
                .conversation_core_info(core(c))
                .conversation_setting_info(setting(c, uid))
                .ticket(tickets.get(uid + ":" + c.shortId))
                .status(c.status)
                .last_message_index(c.lastIndex)
                .unread_count(c.unread(uid))
                .build();
    }

    private static ConversationCoreInfo core(ImConv c) {
        return new ConversationCoreInfo.Builder()
                .conversation_id(c.id).conversation_short_id(c.shortId).conversation_type(c.type)
                .info_version(c.infoVersion).name(c.name).desc(c.desc).icon(c.icon).notice(c.notice)
                .owner(c.owner).sec_owner(sec(c.owner)).ext(c.ext).silent(c.silent)
                .build();
    }

    private static ConversationSettingInfo setting(ImConv c, long uid) {
        ImConv.Setting s = c.setting(uid);
        return new ConversationSettingInfo.Builder()
                .conversation_id(c.id).conversation_short_id(c.shortId).conversation_type(c.type)
                .setting_version(s.version).stick_top(s.top).mute(s.mute).favorite(s.favorite).ext(s.ext)
                .read_index(s.readIndex).min_index(s.minIndex).show_nickname(s.showNickname).status(s.status)
                .can_read(s.canRead).can_see(s.canSee)
                .build();
    }

    /** Members after the cursor (a sort order; 0 from the start), at most PAGE_SIZE. */
    private static ParticipantsPage participantsPage(ImConv c, long cursor) {
        List<Participant> list = new ArrayList<>();
        boolean more = false;
        long next = cursor;
        for (ImConv.Member m : c.members.values()) {
            if (m.sortOrder <= cursor) {
                continue;
            }
            if (list.size() == PAGE_SIZE) {
                more = true;
                break;
            }
            list.add(participant(m));
            next = m.sortOrder;
        }
        return new ParticipantsPage(list, more, next);
    }

    private static Participant participant(ImConv.Member m) {
        return new Participant.Builder().user_id(m.uid).sort_order(m.sortOrder).role(m.role).alias(m.alias)
                .sec_uid(sec(m.uid)).silent_time(m.silentTime).build();
    }

    private ConversationAddParticipantsResponseBody addMembers(long uid, ConversationAddParticipantsRequestBody r) {
        ImConv c = alive(member(find(r.conversation_id, r.conversation_short_id), uid));
        List<Long> failed = new ArrayList<>();
        List<SecUidPair> added = new ArrayList<>();
        for (Long p : r.participants) {
            if (c.type == ONE_TO_ONE || c.members.containsKey(p)) {
                failed.add(p);
            } else {
                c.addMember(p, ROLE_MEMBER);
                added.add(new SecUidPair(p, sec(p)));
            }
        }
        int status = c.type == ONE_TO_ONE ? ConversationOperationStatus.OP_FAILED.getValue() : ConversationOperationStatus.OP_SUCCEED.getValue();
        return new ConversationAddParticipantsResponseBody(failed, status, added);
    }

    private BatchUpdateConversationParticipantResponseBody updateMembers(long uid, UpdateConversationParticipantRequestBody r) {
        ImConv c = alive(member(find(r.conversation_id, r.conversation_short_id), uid));
        List<Participant> updated = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        for (ParticipantUpdate u : r.updates) {
            if (u.user_id == null) {
                continue;
            }
            ImConv.Member m = c.members.get(u.user_id);
            if (m == null) {
                failed.add(u.user_id);
                continue;
            }
            if (u.role != null) {
                m.role = u.role;
            }
            if (u.alias != null) {
                m.alias = u.alias;
            }
            if (u.silent_time != null) {
                m.silentTime = u.silent_time;
            }
            updated.add(participant(m));
        }
        return new BatchUpdateConversationParticipantResponseBody(updated, failed, ConversationOperationStatus.OP_SUCCEED.getValue());
    }

    private UpdateConversationCoreInfoResponseBody updateCore(long uid, UpdateConversationCoreInfoRequestBody r) {
        ImConv c = alive(member(find(r.conversation_id, r.conversation_short_id), uid));
        if (r.name != null) {
            c.name = r.name;
        }
        if (r.desc != null) {
            c.desc = r.desc;
        }
        if (r.icon != null) {
            c.icon = r.icon;
        }
        if (r.notice != null) {
            c.notice = r.notice;
        }
        if (!r.ext.isEmpty()) {
            c.ext = new LinkedHashMap<>(r.ext);
        }
        if (r.silent != null) {
            c.silent = r.silent;
        }
        c.infoVersion++;
        return new UpdateConversationCoreInfoResponseBody.Builder().conversation_core_info(core(c))
                .status(ConversationOperationStatus.OP_SUCCEED.getValue()).build();
    }

    private UpdateConversationSettingInfoResponseBody updateSetting(long uid, UpdateConversationSettingInfoRequestBody r) {
        ImConv c = member(find(r.conversation_id, r.conversation_short_id), uid);
        ImConv.Setting s = c.setting(uid);
        if (r.stick_top != null) {
            s.top = r.stick_top;
        }
        if (r.mute != null) {
            s.mute = r.mute;
        }
        if (r.favorite != null) {
            s.favorite = r.favorite;
        }
        if (Boolean.TRUE.equals(r.upsert_ext)) {
            s.ext.putAll(r.ext);
        } else if (!r.ext.isEmpty() || r.upsert_ext != null) {
            s.ext = new LinkedHashMap<>(r.ext);
        }
        if (r.show_nickname != null) {
            s.showNickname = r.show_nickname;
        }
        if (r.status != null) {
            s.status = r.status;
        }
        if (r.can_read != null) {
            s.canRead = r.can_read;
        }
        if (r.can_see != null) {
            s.canSee = r.can_see;
        }
        s.version++;
        return new UpdateConversationSettingInfoResponseBody(setting(c, uid), ConversationOperationStatus.OP_SUCCEED.getValue());
    }

    /** Clears the conversation for the user up to index (unset or 0: up to its last message); min index becomes the one after. */
    private static void clearFor(ImConv c, long uid, Long index) {
        long upTo = index == null || index <= 0 ? c.lastIndex : Math.min(index, c.lastIndex);
        ImConv.Setting s = c.setting(uid);
        s.minIndex = Math.max(s.minIndex, upTo + 1);
        s.readIndex = Math.max(s.readIndex, upTo);
    }

    private void markRead(ImConv c, long uid, Long index, List<Push> pushes) {
        long upTo = index == null || index <= 0 ? c.lastIndex : Math.min(index, c.lastIndex);
        ImConv.Setting s = c.setting(uid);
        if (upTo <= s.readIndex) {
            return;
        }
        s.readIndex = upTo;
        ResponseBody body = new ResponseBody.Builder()
                .mark_conversation_read_notify(new MarkConversationReadNotify(c.id, upTo)).build();
        pushes.add(new Push(uid, push(IMCMD.MARK_READ_NOTIFY, c.inbox, body)));
    }

    // ---- messages ----

    private SendMessageResponseBody send(long uid, SendMessageRequestBody r, List<Push> pushes) {
        ImConv c = alive(member(find(r.conversation_id, r.conversation_short_id), uid));
        if (c.type == ONE_TO_ONE) {
            for (Long other : c.members.keySet()) {
                if (other != uid && blocked(other, uid)) {
                    return new SendMessageResponseBody.Builder()
                            .status(SendMessageStatus.CHECK_MSG_NOT_PASS.getValue())
                            .check_code(CHECK_BLOCKED).check_message("blocked by the receiver").build();
                }
            }
        }
        ImConv.Msg m = store(c, uid, r.content, r.message_type, r.ext, r.client_message_id, r.mentioned_users, null, pushes);
        return new SendMessageResponseBody.Builder().server_message_id(m.body.server_message_id)
                .status(SendMessageStatus.SEND_SUCCEED.getValue()).message(m.body).build();
    }

    /**
     * Stores a message with a server id, the next index of the conversation and the time, and
     * delivers it. A client message id the sender already used in the conversation gives back
     * the message stored then.
     */
    private ImConv.Msg store(ImConv c, long uid, String content, Integer type, Map<String, String> ext,
                             String clientId, List<Long> mentioned, Set<Long> visibleTo, List<Push> pushes) {
        String key = c.id + "\n" + uid + "\n" + clientId;
        if (clientId != null && !clientId.isEmpty() && msgsByClientId.containsKey(key)) {
            return msgsByClientId.get(key);
        }
        Map<String, String> stored = new LinkedHashMap<>(ext == null ? Collections.<String, String>emptyMap() : ext);
        if (mentioned != null && !mentioned.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Long m : mentioned) {
                if (c.members.containsKey(m)) {
                    ids.append(ids.length() == 0 ? "" : ",").append(m);
                }
            }
            stored.put("s:mentioned_users", ids.toString());
        }
        long index = ++c.lastIndex;
        MessageBody body = new MessageBody.Builder()
                .conversation_id(c.id).conversation_short_id(c.shortId).conversation_type(c.type)
                .server_message_id(nextServerId++).index_in_conversation(index).order_in_conversation(index)
                .create_time(System.currentTimeMillis()).status(0).sender(uid).sec_sender(sec(uid))
                .content(content).ext(stored).message_type(type).client_message_id(clientId).version(1L)
                .inbox_type(c.inbox)
                .build();
        ImConv.Msg m = new ImConv.Msg(body, uid, visibleTo);
        c.messages.add(m);
        c.senders.add(uid);
        if (clientId != null && !clientId.isEmpty()) {
            msgsByClientId.put(key, m);
        }
        deliver(c, m, pushes);
        return m;
    }

    /**
     * Puts a stored or changed message into the inbox of every member who may see it and pushes
     * it to them. Broadcast messages are only pulled by cursor (BROADCAST_RECV_MESSAGE).
     */
    private void deliver(ImConv c, ImConv.Msg m, List<Push> pushes) {
        if (c.type == BROADCAST) {
            return;
        }
        for (Long uid : c.members.keySet()) {
            if (!c.visible(m, uid)) {
                continue;
            }
            List<Entry> inbox = inboxes.computeIfAbsent(uid, k -> new ArrayList<>());
            inbox.removeIf(e -> e.msg == m);
            Entry e = new Entry(++lastCursor, c, m);
            inbox.add(e);
            NewMessageNotify notify = new NewMessageNotify(c.id, c.type, m.body, e.cursor);
            pushes.add(new Push(uid, push(IMCMD.NEW_MESSAGE_NOTIFY, c.inbox,
                    new ResponseBody.Builder().has_new_message_notify(notify).build())));
        }
    }

    private GetMessagesByUserResponseBody pull(long uid, int inbox, long cursor, int limit) {
        List<MessageBody> list = new ArrayList<>();
        long next = cursor;
        boolean more = false;
        for (Entry e : inboxes.getOrDefault(uid, Collections.<Entry>emptyList())) {
            if (e.cursor <= cursor || e.conv.inbox != inbox) {
                continue;
            }
            if (list.size() == limit) {
                more = true;
                break;
            }
            next = e.cursor;
            if (e.conv.visible(e.msg, uid)) {
                list.add(e.msg.body);
            }
        }
        return new GetMessagesByUserResponseBody(list, next, more);
    }

    /** A page in index order: OLDER ends just before the anchor (0: the newest), NEWER starts after it. */
    private MessagesInConversationResponseBody messagePage(long uid, MessagesInConversationRequestBody r) {
        ImConv c = member(find(r.conversation_id, r.conversation_short_id), uid);
        int limit = r.limit == null || r.limit <= 0 ? 20 : r.limit;
        long anchor = r.anchor_index == null ? 0 : r.anchor_index;
        boolean newer = r.direction == MessageDirection.NEWER;
        List<MessageBody> all = new ArrayList<>();
        for (ImConv.Msg m : c.messages) {
            long index = m.body.index_in_conversation;
            if (c.visible(m, uid) && (newer ? index > anchor : anchor <= 0 || index < anchor)) {
                all.add(m.body);
            }
        }
        boolean more = all.size() > limit;
        List<MessageBody> page = !more ? all : newer ? all.subList(0, limit) : all.subList(all.size() - limit, all.size());
        return new MessagesInConversationResponseBody(new ArrayList<>(page), more);
    }

    private BroadcastRecvMessageResponseBody broadcastPage(long uid, int inbox, BroadcastRecvMessageRequestBody r) {
        ImConv c = broadcast(r.conversation_short_id, inbox, uid);
        long cursor = r.cursor == null ? 0 : r.cursor;
        long limit = r.limit == null || r.limit <= 0 ? 20 : r.limit;
        List<MessageBody> list = new ArrayList<>();
        long next = cursor;
        boolean more = false;
        for (ImConv.Msg m : c.messages) {
            if (m.body.index_in_conversation <= cursor || !c.visible(m, uid)) {
                continue;
            }
            if (list.size() == limit) {
                more = true;
                break;
            }
            list.add(m.body);
            next = m.body.index_in_conversation;
        }
        return new BroadcastRecvMessageResponseBody(list, next, cursor, more);
    }

    private static ImConv.Msg existing(ImConv c, Long serverId) {
        ImConv.Msg m = c.message(serverId);
        if (m == null) {
            throw new Fail(StatusCode.INVALID_REQUEST, "no message " + serverId + " in " + c.id);
        }
        return m;
    }

    // ---- block lists, media ----

    private boolean blocked(long blocker, Long uid) {
        Map<Long, long[]> list = blockLists.get(blocker);
        return list != null && uid != null && list.containsKey(uid);
    }

    private GetBlockListResponseBody blockList(long uid, long cursor, int limit) {
        List<BlockUser> users = new ArrayList<>();
        long next = cursor;
        boolean more = false;
        for (Map.Entry<Long, long[]> e : blockLists.getOrDefault(uid, Collections.<Long, long[]>emptyMap()).entrySet()) {
            if (e.getValue()[0] <= cursor) {
                continue;
            }
            if (users.size() == limit) {
                more = true;
                break;
            }
            users.add(new BlockUser(e.getKey(), e.getValue()[1]));
            next = e.getValue()[0];
        }
        return new GetBlockListResponseBody(users, more, next);
    }

    private GetMediaUrlsResponseBody mediaUrls(GetMediaUrlsRequestBody r) {
        if (r.uri == null || !uploads.containsKey(r.uri)) {
            throw new Fail(StatusCode.INVALID_REQUEST, "unknown uri " + r.uri);
        }
        List<ImgOption> img = new ArrayList<>();
        for (ImgOption o : r.img_options) {
            String tplv = o.tplv == null ? null : o.params.isEmpty() ? o.tplv : o.tplv + ":" + String.join(":", o.params);
            img.add(o.newBuilder().urls(Collections.singletonList(url(r.uri, tplv))).build());
        }
        List<VideoOption> video = new ArrayList<>();
        for (VideoOption o : r.video_options) {
            VideoOption.Builder vb = o.newBuilder().urls(Collections.singletonList(url(o.vid != null && uploads.containsKey(o.vid) ? o.vid : r.uri, null)));
            if (o.cover_uri != null) {
                vb.cover_urls(Collections.singletonList(url(o.cover_uri, null)));
            }
            video.add(vb.build());
        }
        List<AudioOption> audio = new ArrayList<>();
        for (AudioOption o : r.audio_options) {
            audio.add(o.newBuilder().urls(Collections.singletonList(url(o.vid != null && uploads.containsKey(o.vid) ? o.vid : r.uri, null))).build());
        }
        return new GetMediaUrlsResponseBody(r.uri, r.media_type, img, video, audio);
    }

    private String url(String uri, String tplv) {
        return "http://" + httpHost + "/media/" + uri + (tplv == null ? "" : "?tplv=" + tplv);
    }

    // ---- helpers ----

    private Response push(IMCMD cmd, int inbox, ResponseBody body) {
        return new Response.Builder().cmd(cmd.getValue()).sequence_id(0L).inbox_type(inbox)
                .status_code(StatusCode.OK.getValue()).error_desc("").log_id(nextLogId()).body(body).build();
    }

    private String nextLogId() {
        return System.currentTimeMillis() + "-" + (++lastLogId);
    }

    private static String sec(long uid) {
        return "sec_" + uid;
    }

    private static <T> T need(T body) {
        if (body == null) {
            throw new Fail(StatusCode.INVALID_REQUEST, "missing request body");
        }
        return body;
    }
}
