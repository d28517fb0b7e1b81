/*
 * Exercises the broadcast-channel, user-profile and block-list calls of `im` and `bridge`,
 * checking each answer both through the client's listener and, where it matters, through what
 * another member reads straight from the server. Each test logs in as ME, drives one call and
 * blocks on a `Result` until its listener fires. The refusal tests first make calls before any
 * login and only then log in. `broadcast` and `channelMessages` wrap the client send and a raw
 * BROADCAST_RECV_MESSAGE request sent as another user, so a message can be followed from sender to
 * server.
 */
package com.bytedance.ttgame.module.im;

import com.bytedance.im.core.proto.BroadcastRecvMessageRequestBody;
import com.bytedance.im.core.proto.IMCMD;
import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.im.core.proto.RequestBody;
import com.bytedance.im.core.proto.StatusCode;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Broadcast send / receive / user count, user profiles and the block list, as the game calls them. */
public class BroadcastUserTest extends ImTestBase {
    /**
     * Short id of the channel every broadcast here uses; broadcastSend also passes it as its
     * decimal string for conversationId, and broadcastUserCount treats CHANNEL + 1 as a channel
     * nobody has used.
     */
    private static final long CHANNEL = 9_000_000_001L;

    /**
     * Sends a text message on inbox 0 through the short-id form of broadcastSendMessage and blocks
     * until the message listener delivers the sent IMMessage.
     */
    private IMMessage broadcast(long shortId, String content) throws Exception {
        Result<IMMessage> r = new Result<>();
        im.broadcastSendMessage(0, shortId, text(content), r.msgListener());
        return r.get();
    }

    /** The channel's messages as another member sees them on the server. */
    private List<MessageBody> channelMessages(long uid, long shortId) {
        // Conversation type 4 is the type every broadcast in this class is sent with; cursor 0 and
        // limit 50 read the channel from its start in one page, which is enough for the few
        // messages a test sends.
        BroadcastRecvMessageRequestBody body = new BroadcastRecvMessageRequestBody.Builder()
                .conversation_short_id(shortId).conversation_type(4).cursor(0L).limit(50L).build();
        // Goes through peerRequest as uid, not through the client under test; the assertions read
        // the returned messages in send order, so index 0 is the earliest.
        return peerRequest(uid, IMCMD.BROADCAST_RECV_MESSAGE,
                new RequestBody.Builder().broadcast_recv_message_body(body).build()).body.broadcast_recv_message_body.messages;
    }

    @Test
    public void broadcastSend() throws Exception {
        login(ME);
        IMMessage sent = broadcast(CHANNEL, "to all");
        assertTrue(sent.msgId > 0);
        // A sent broadcast reports status 2, while broadcastSendRefusals expects 3 on the message
        // of a refused send.
        assertEquals(2, sent.msgStatus);

        // The IMMessage form of the send needs the conversation fields set to match CHANNEL and
        // type 4; the caller's uuid is returned at once and comes back unchanged on the delivered
        // message.
        IMMessage again = new IMMessage();
        again.msgType = 1;
        again.content = "as IMMessage";
        again.conversationId = String.valueOf(CHANNEL);
        again.conversationShortId = CHANNEL;
        again.conversationType = 4;
        again.uuid = "uuid-im-form";
        Result<IMMessage> r = new Result<>();
        assertEquals("uuid-im-form", im.broadcastSendMessage(0, again, null, r.msgListener()));
        assertEquals("uuid-im-form", r.get().uuid);

        // Reading as BOB shows both sends stored in order: the first keeps the server id the
        // client got and ME as sender.
        List<MessageBody> onServer = channelMessages(BOB, CHANNEL);
        assertEquals(2, onServer.size());
        assertEquals("to all", onServer.get(0).content);
        assertEquals(Long.valueOf(sent.msgId), onServer.get(0).server_message_id);
        assertEquals(Long.valueOf(ME), onServer.get(0).sender);
        assertEquals("as IMMessage", onServer.get(1).content);
    }

    @Test
    public void broadcastSendUploadsFirst() throws Exception {
        login(ME);
        // A four-byte file in the app's files directory gives the image send something to upload.
        File file = new File(app.getFilesDir(), "pic.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        MsgSendData.ImgSendData img = new MsgSendData.ImgSendData();
        img.path = file.getPath();
        img.mimeType = "image/png";
        img.type = "image/png";
        MsgSendData data = MsgSendData.constructSendImgMsgData(img, null);
        data.msgType = 2;
        data.content = "picture";
        Result<IMMessage> r = new Result<>();
        im.broadcastSendMessage(0, CHANNEL, data, r.msgListener());
        // The upload must finish before the send, so this waits until the listener has filled
        // r.detail instead of assuming a quick answer.
        waitIdling("upload and send", () -> r.detail != null);
        IMMessage sent = r.get();
        // After the upload the attachment's remoteUrl points under the test server's /media/ path.
        assertTrue(sent.attachments.get(0).remoteUrl.startsWith(server.getHttpBaseUrl() + "/media/"));

        Result<IMMsgPageData> page = new Result<>();
        // Reading the channel back through the client from cursor 0 shows the stored message kept
        // both its content and the uploaded URL.
        im.broadcastRecvNewMessage(0, CHANNEL, 0, 10, page.listener());
        IMMessage received = page.get().messageList.get(0);
        assertEquals("picture", received.content);
        assertEquals(sent.attachments.get(0).remoteUrl, received.attachments.get(0).remoteUrl);
    }

    @Test
    public void broadcastReceivePagesByCursor() throws Exception {
        login(ME);
        for (String s : new String[]{"one", "two", "three"}) {
            broadcast(CHANNEL, s);
        }
        Result<IMMsgPageData> first = new Result<>();
        // With limit 2 the first page from cursor 0 holds "one" and "two", oldest first, and
        // nextCursor marks where "three" starts.
        im.broadcastRecvNewMessage(0, CHANNEL, 0, 2, first.listener());
        IMMsgPageData page = first.get();
        assertEquals(2, page.messageList.size());
        assertEquals("one", page.messageList.get(0).content);
        assertEquals("two", page.messageList.get(1).content);

        Result<Map<String, Object>> next = new Result<>();
        // The bridge form takes the channel id as a string and answers with a map; continuing from
        // page.nextCursor yields only "three" and a cursor further on. messagesArray is checked as
        // its string form.
        bridge.loadNewBroadCastMessage(String.valueOf(CHANNEL), 0, page.nextCursor, 2, next.bridgeCallback());
        Map<String, Object> map = next.get();
        assertTrue(String.valueOf(map.get("messagesArray")), String.valueOf(map.get("messagesArray")).contains("three"));
        assertFalse(String.valueOf(map.get("messagesArray")).contains("two"));
        assertTrue(((Number) map.get("nextCursor")).longValue() > page.nextCursor);
    }

    @Test
    public void broadcastUserCount() throws Exception {
        login(ME);
        broadcast(CHANNEL, "hello");
        // BOB's read makes him a second user of the channel next to the sender ME, which is why
        // the count below is 2.
        channelMessages(BOB, CHANNEL);
        IMConversationUserCount channel = new IMConversationUserCount();
        channel.conversationShortId = CHANNEL;
        channel.conversationType = 4;
        IMConversationUserCount unknown = new IMConversationUserCount();
        unknown.conversationShortId = CHANNEL + 1;
        unknown.conversationType = 4;
        Result<List<IMConversationUserCount>> r = new Result<>();
        // Counts come back in request order; the unused CHANNEL + 1 gets 0, not an error.
        im.getUserCount(0, Arrays.asList(channel, unknown), r.listener());
        List<IMConversationUserCount> counts = r.get();
        assertEquals(2, counts.get(0).count);
        assertEquals(0, counts.get(1).count);
    }

    @Test
    public void userProfile() throws Exception {
        // The profile is put on the server before login; "basic" is not read back by this test.
        server.setUserProfile(BOB, "Bob", "http://portrait/bob", "likes chess", "basic");
        login(ME);
        Result<IMDetailUserInfo> r = new Result<>();
        im.getUserInfo(BOB, r.listener());
        IMDetailUserInfo bob = r.get();
        assertEquals(BOB, bob.getUid());
        assertEquals("Bob", bob.getNick_name());
        assertEquals("http://portrait/bob", bob.getPortrait());
        assertEquals("likes chess", bob.getDetail_ext_info());

        Result<IMDetailUserInfo> inInbox = new Result<>();
        // The inbox-scoped fetch for inbox 0 returns the same profile.
        im.fetchUserInfoInInbox(0, BOB, inInbox.listener());
        assertEquals("Bob", inInbox.get().getNick_name());
    }

    @Test
    public void blockList() throws Exception {
        login(ME);
        Result<List<Long>> add = new Result<>();
        // The listener gets the uids that were changed, in the order given.
        im.modifyUsersBlockList(0, Arrays.asList(BOB, CAROL), true, add.listener());
        assertEquals(Arrays.asList(BOB, CAROL), add.get());

        Result<Boolean> status = new Result<>();
        im.fetchUserBlockStatusInInbox(0, BOB, status.listener());
        assertTrue(status.get());

        Result<IMBlockListInfo> first = new Result<>();
        // Paging from cursor 0 with limit 1 returns BOB alone, the first one added, with hasMore
        // set and a creation time filled in.
        im.fetchBlockListUsersInInbox(0, 0, 1, first.listener());
        IMBlockListInfo page = first.get();
        assertTrue(page.hasMore);
        assertEquals(1, page.userList.size());
        assertEquals(BOB, page.userList.get(0).userId);
        assertTrue(page.userList.get(0).createTime > 0);

        Result<Map<String, Object>> next = new Result<>();
        // The bridge continues from nextCursor and reports the rest as a JSON string keyed by
        // userID; CAROL ends the list, so hasMore is false.
        bridge.fetchBlockListUsersInInbox(0, page.nextCursor, 1, next.bridgeCallback());
        assertEquals(false, next.get().get("hasMore"));
        assertTrue(String.valueOf(next.get().get("blockListUsers")).contains("\"userID\":" + CAROL));

        Result<Map<String, Object>> remove = new Result<>();
        // The bridge reports the changed uids as the string "[BOB's uid]", not as a list.
        bridge.modifyUsersBlockList(0, Collections.singletonList(BOB), false, remove.bridgeCallback());
        assertEquals("[" + BOB + "]", remove.get().get("modifiedUsers"));

        Result<Map<String, Object>> bobStatus = new Result<>();
        bridge.fetchUserBlockStatusInInbox(0, BOB, bobStatus.bridgeCallback());
        assertEquals(false, bobStatus.get().get("isInBlockList"));
    }

    @Test
    public void broadcastSendRefusals() throws Exception {
        // Before login a send fails with -1001 in extraInfo, and a null MsgSendData makes the call
        // return null with resultCode 2.
        Result<IMMessage> offline = new Result<>();
        im.broadcastSendMessage(0, CHANNEL, text("x"), offline.msgListener());
        assertTrue(((MsgOpResult) offline.error()).extraInfo.contains("-1001"));
        Result<IMMessage> noData = new Result<>();
        assertNull(im.broadcastSendMessage(0, CHANNEL, null, noData.msgListener()));
        assertEquals(2, ((MsgOpResult) noData.error()).resultCode);

        login(ME);
        // A type 1 conversation's short id is not a broadcast channel: the server refuses with
        // -9999 and "not a broadcast", and the listener still gets the message, marked status 3.
        IMConversation chat = createConversation(1, BOB);
        Result<IMMessage> refused = new Result<>();
        im.broadcastSendMessage(0, chat.conversationShortId, text("x"), refused.msgListener());
        MsgOpResult result = (MsgOpResult) refused.error();
        assertEquals(-9999, result.resultCode);
        assertTrue(result.extraInfo, result.extraInfo.contains("not a broadcast"));
        assertEquals(3, ((IMMessage) refused.detail).msgStatus);
    }

    @Test
    public void userAndBlockListRefusals() throws Exception {
        // Before login the block-list change fails with -1001 carried in extraInfo.
        Result<List<Long>> offline = new Result<>();
        im.modifyUsersBlockList(0, Collections.singletonList(BOB), true, offline.listener());
        assertTrue(((IMErrorInfo) offline.error()).extraInfo.contains("-1001"));

        login(ME);
        Result<List<Long>> none = new Result<>();
        // Once logged in, an empty uid list for the block list or the user count is refused with
        // code -1003.
        im.modifyUsersBlockList(0, Collections.emptyList(), true, none.listener());
        assertEquals(-1003, ((IMErrorInfo) none.error()).code);
        Result<List<IMConversationUserCount>> noCounts = new Result<>();
        im.getUserCount(0, Collections.emptyList(), noCounts.listener());
        assertEquals(-1003, ((IMErrorInfo) noCounts.error()).code);
        Result<IMDetailUserInfo> unknown = new Result<>();
        // Uid 99 has no profile on the server; the refusal comes back as code -9999 with the
        // server's INVALID_REQUEST value in status.
        im.getUserInfo(99, unknown.listener());
        IMErrorInfo error = (IMErrorInfo) unknown.error();
        assertEquals(-9999, error.code);
        assertEquals(StatusCode.INVALID_REQUEST.getValue(), error.status);
    }
}
