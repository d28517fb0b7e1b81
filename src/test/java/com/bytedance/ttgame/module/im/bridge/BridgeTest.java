/*
 * Runs the bridge service's callback API against the test server and checks the result maps it
 * hands back. Each request goes through `call`, which gives the request a fresh Cb. `ok()` or
 * `failed()` on that Cb then blocks until the first answer arrives and asserts which callback
 * fired. Result maps carry some values as JSON strings, decoded by `json` with one shared Gson,
 * and others as plain objects, so each assertion reads a key the way that call fills it. `refused`
 * checks argument errors that must answer at once with -9999. Lists records the uuid snapshots
 * given to the message observer, and Photos serves a file through a content Uri for the image copy
 * test.
 */
package com.bytedance.ttgame.module.im.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.bytedance.im.core.proto.ConversationInfoV2;
import com.bytedance.ttgame.module.im.ImTestBase;
import com.bytedance.ttgame.module.im.api.bridge.GMRequestCallback;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBlockListUser;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConfig;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMParticipant;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMUserProfile;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import app.main.WsConnectionManager;
import app.optional.im.IMClient;
import app.optional.im.ImManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** IMBridgeService's own rules: refusals, result maps and JSON, message order, image copy, payloads. */
public class BridgeTest extends ImTestBase {
    /**
     * One Gson serves both `json` and the send-to-received round trips in the payload test. Gson
     * instances hold no per-call state, so sharing one is fine.
     */
    private static final Gson GSON = new Gson();

    @After
    public void resetOrder() {
        // The flag is static, so any value a test leaves in it would carry into later tests in the
        // same JVM. Setting it back to false after every test keeps each test starting from the
        // same order.
        ImManager.sReverseMessageOrder = false;
    }

    @Test
    public void refusesBadArgumentsAtOnceWithMinus9999() {
        // A valid list is passed to addParticipants and removeParticipants, so in those rows the
        // empty conversation id is the only argument that can cause the refusal.
        List<Long> uids = ids(BOB);
        // Each expected message is the reason text with the offending value appended. An empty id
        // therefore leaves a trailing space, and a null id reads "null", as Java string
        // concatenation gives.
        refused("empty conversationId ", cb -> bridge.updateCurrentIfNeeded("", cb));
        refused("empty conversationId null", cb -> bridge.setName(null, "n", cb));
        refused("empty name ", cb -> bridge.setName("c", "", cb));
        refused("otherParticipants == null", cb -> bridge.createConversationWithOtherParticipants(null, 2, 0, "n", cb));
        refused("empty conversationId ", cb -> bridge.deleteWithMode("", 0, cb));
        refused("empty conversationId ", cb -> bridge.deleteAllMessages("", cb));
        refused("empty conversationId ", cb -> bridge.addParticipants("", uids, null, cb));
        refused("participants == null", cb -> bridge.addParticipants("c", null, null, cb));
        refused("empty conversationId ", cb -> bridge.removeParticipants("", uids, null, cb));
        refused("participants == null", cb -> bridge.removeParticipants("c", null, null, cb));
        refused("empty conversationId ", cb -> bridge.leaveConversation("", cb));
        refused("empty conversationId ", cb -> bridge.dismissConversation("", cb));
        refused("empty conversationId ", cb -> bridge.setRoleForParticipant("", BOB, 2, cb));
        refused("empty conversationId ", cb -> bridge.setAliasForParticipant("", BOB, "a", cb));
        refused("empty conversationId ", cb -> bridge.setMute("", true, cb));
        refused("empty conversationId ", cb -> bridge.fetchConversationAllParticipants("", cb));
        refused("empty conversationId ", cb -> bridge.resendMessage("", "m", cb));
        refused("empty messageId ", cb -> bridge.resendMessage("c", "", cb));
        refused("empty conversationId ", cb -> bridge.deleteMessageID("", "m", cb));
        refused("empty messageId null", cb -> bridge.deleteMessageID("c", null, cb));
        refused("empty conversationId ", cb -> bridge.recallMessage("", "m", cb));
        refused("empty messageId ", cb -> bridge.recallMessage("c", "", cb));
        // broadCastSendMessage returns a uuid, and a refused call must return null. The assertion
        // runs inside the request, so the refusal must also reach the callback before the call
        // returns.
        refused("message == null", cb -> assertNull(bridge.broadCastSendMessage(null, 0, "1", cb)));
        // A real text message is supplied here, so only the empty conversation id is left to
        // trigger the refusal.
        refused("empty conversationId ", cb -> assertNull(bridge.broadCastSendMessage(bridge.constructTextMessage("x"), 0, "", cb)));
        refused("empty conversationId ", cb -> bridge.loadNewBroadCastMessage("", 0, 0, 10, cb));
        refused("conversationsArray == null", cb -> bridge.broadCastUserCounter(null, 0, cb));
        refused("arrUserID == null", cb -> bridge.modifyUsersBlockList(0, null, true, cb));
        // the calls without a callback answer 3 for a conversation the service does not know
        assertEquals(3, bridge.markAllMessagesAsRead("0:1:404"));
        assertEquals(3, bridge.loadOlderMessages("0:1:404", null));
        assertEquals(3, bridge.loadNewerMessages("0:1:404", null));
    }

    @Test
    public void conversationCallsGiveTheirMaps() throws Exception {
        loginViaBridge();
        // The returned data source id is kept and read again at the end, where it must list
        // exactly the one conversation created after login.
        String ds = bridge.initConversationDataSourceWithInboxes(ids(0L));
        Map<String, Object> created = call(cb -> bridge.createConversationWithOtherParticipants(
                ids(BOB, CAROL), 2, 0, "team", cb)).ok();
        String id = (String) created.get("conversationIdentifier");
        assertEquals(0, created.get("code"));
        assertEquals(0, json(created, "ret", GMIMConversationOperationRet.class).status);
        // serverInfo reads the server's record as BOB sees it. A count of 3 is the logged-in user
        // plus BOB and CAROL.
        ConversationInfoV2 stored = serverInfo(BOB, id);
        assertEquals(Integer.valueOf(2), stored.conversation_type);
        assertEquals(Integer.valueOf(3), stored.participants_count);

        Map<String, Object> named = call(cb -> bridge.setName(id, "renamed", cb)).ok();
        assertEquals(0, json(named, "ret", GMIMConversationOperationRet.class).status);
        // An unknown conversation fails through onFailed, and -1001 appears twice: as the map's
        // "code" and inside the JSON "ret".
        Map<String, Object> unknown = call(cb -> bridge.setName("0:2:404", "x", cb)).failed();
        assertEquals(-1001, unknown.get("code"));
        assertEquals(-1001, json(unknown, "ret", GMIMConversationOperationRet.class).status);
        // mute, role, alias, leave and dismiss put the result object itself under "ret"
        assertEquals(0, ((GMIMConversationOperationRet) call(cb -> bridge.setMute(id, true, cb)).ok().get("ret")).status);

        // User 4 must exist on the server before being added. Afterwards the map lists exactly the
        // ids that were added.
        server.addUser(4, "token-4");
        Map<String, Object> added = call(cb -> bridge.addParticipants(id, ids(4L), null, cb)).ok();
        assertArrayEquals(new long[]{4}, json(added, "addedParticipants", long[].class));
        assertEquals(0, json(added, "ret", GMIMConversationOperationRet.class).status);
        Map<String, Object> removed = call(cb -> bridge.removeParticipants(id, ids(4L), null, cb)).ok();
        assertArrayEquals(new long[]{4}, json(removed, "removedParticipants", long[].class));
        // the service answers null when no id was removed
        removed = call(cb -> bridge.removeParticipants(id, ids(99L), null, cb)).ok();
        // The map still holds something that decodes to an empty array, not a missing key. A
        // missing key would make `json` return null and fail the comparison.
        assertArrayEquals(new long[0], json(removed, "removedParticipants", long[].class));

        call(cb -> bridge.setRoleForParticipant(id, BOB, 2, cb)).ok();
        call(cb -> bridge.setAliasForParticipant(id, BOB, "bobby", cb)).ok();
        // Members come back in the order ME, BOB, CAROL, so index 1 is BOB, carrying the role 2
        // and the alias "bobby" set just above.
        GMIMParticipant[] members = json(call(cb -> bridge.fetchConversationAllParticipants(id, cb)).ok(),
                "participants", GMIMParticipant[].class);
        assertEquals(3, members.length);
        assertEquals(BOB, members[1].userID);
        assertEquals(2, members[1].role);
        assertEquals("bobby", members[1].alias);

        assertEquals(0, call(cb -> bridge.updateCurrentIfNeeded(id, cb)).ok().get("code"));
        bridge.setDraft(id, "draft");
        // setDraft takes no callback, so the test polls the local conversation until the draft
        // shows up.
        waitFor("the draft", () -> "draft".equals(bridge.getConversationWithID(id).draftContent));
        GMIMConversation local = bridge.getConversationWithID(id);
        assertEquals("renamed", local.name);
        assertTrue(local.isMute);
        // The role of 2 given to BOB does not show here; the conversation's own role field still
        // reads 1.
        assertEquals(1, local.role);
        assertEquals(Arrays.asList(ME, BOB, CAROL), local.memberIds);
        assertEquals(1, bridge.numberOfConversations(ds));
        assertEquals(id, bridge.conversationAtIndex(ds, 0).conversationId);

        assertEquals(0, ((GMIMConversationOperationRet) call(cb -> bridge.dismissConversation(id, cb)).ok().get("ret")).status);
        // After dismissal the server's status for the conversation reads 1, as BOB sees it.
        assertEquals(Integer.valueOf(1), serverInfo(BOB, id).status);
    }

    @Test
    public void deleteModeZeroIsLocalOnlyAndLeaveReachesTheServer() throws Exception {
        loginViaBridge();
        IMConversation local = createConversation(2, BOB), remote = createConversation(2, BOB), left = createConversation(2, BOB);
        // Mode 0 removes the conversation locally and answers with a bare code/message map. The
        // server's min_index stays 0, so nothing was sent to it.
        assertEquals(Map.of("code", 0, "message", ""), call(cb -> bridge.deleteWithMode(local.conversationId, 0, cb)).ok());
        assertNull(bridge.getConversationWithID(local.conversationId));
        assertEquals(Long.valueOf(0), serverInfo(ME, local.conversationId).conversation_setting_info.min_index);
        // Mode 1 does reach the server, which moves min_index for ME to 1.
        call(cb -> bridge.deleteWithMode(remote.conversationId, 1, cb)).ok();
        assertEquals(Long.valueOf(1), serverInfo(ME, remote.conversationId).conversation_setting_info.min_index);

        Map<String, Object> leave = call(cb -> bridge.leaveConversation(left.conversationId, cb)).ok();
        assertEquals(0, ((GMIMConversationOperationRet) leave.get("ret")).status);
        assertFalse(serverInfo(ME, left.conversationId).is_participant);
    }

    @Test
    public void messageOrderFlipsUnlessKeepMessageOrder() throws Exception {
        // Both counts are set to 2 before login and before any conversation is entered. With three
        // messages, the first page then holds two and one older page holds the rest.
        GMIMConfig config = new GMIMConfig();
        config.initialMessageCount = 2;
        config.messageCountPerPage = 2;
        bridge.configIM(config);
        loginViaBridge();
        String id = createConversation(1, BOB).conversationId;
        // Messages are sent in the order m1, m2, m3, so m1 is the oldest.
        String m1 = send(id, "m1").uuid, m2 = send(id, "m2").uuid, m3 = send(id, "m3").uuid;
        Lists lists = new Lists();
        bridge.userWillEnterCurrentConversation(id, lists);
        // the first page holds initialMessageCount messages; the engine reads the newest first
        waitFor("the first page", () -> lists.last(lists.afters).size() == 2);
        assertEquals(Arrays.asList(m3, m2), lists.last(lists.afters));
        assertEquals(2, bridge.numberOfMessages(id));
        assertEquals("m3", bridge.getTextContent(bridge.messageAtIndex(id, 0)));
        // 0 means the call was accepted for a known conversation, in contrast to the 3 returned
        // for an unknown one.
        assertEquals(0, bridge.loadOlderMessages(id, null));
        waitFor("the older page", () -> lists.last(lists.afters).size() == 3);
        assertEquals(Arrays.asList(m3, m2, m1), lists.last(lists.afters));
        // The previous "after" snapshot becomes this change's "before". So the older page appended
        // m1 at the end and left the first two in place.
        assertEquals(Arrays.asList(m3, m2), lists.last(lists.befores));
        assertEquals(m1, bridge.messageAtIndex(id, 2).messageId);
        assertEquals("m2", bridge.getMessageWithID(id, m2).content);

        // keepMessageOrder: the service reverses its lists itself and the bridge keeps them
        im.setReverseMessagerOrder(true);
        // A message sent while the conversation is entered reaches the observer without any
        // explicit load call.
        String m4 = send(id, "m4").uuid;
        waitFor("the sent message", () -> lists.last(lists.afters).size() == 4);
        assertEquals(Arrays.asList(m4, m3, m2, m1), lists.last(lists.afters));
        assertEquals(m4, bridge.messageAtIndex(id, 0).messageId);
        assertEquals(m1, bridge.messageAtIndex(id, 3).messageId);
        assertEquals(0, bridge.loadNewerMessages(id, null));
        bridge.userWillExitCurrentConversation(id);
        // Leaving the conversation empties the bridge's message list for it, so the count drops
        // from 4 to 0.
        assertEquals(0, bridge.numberOfMessages(id));
    }

    @Test
    public void sendAndMessageCallsGiveTheirMaps() throws Exception {
        loginViaBridge();
        String id = createConversation(1, BOB).conversationId;
        String[] uuid = new String[3];
        // sendMessage returns the uuid synchronously, and the lambda stores it in an array because
        // locals captured by lambdas must be effectively final. The callback's "messageId" must
        // match that uuid.
        Map<String, Object> sent = call(cb -> uuid[0] = bridge.sendMessage(id, bridge.constructTextMessage("hi"), cb)).ok();
        assertEquals(uuid[0], sent.get("messageId"));
        assertEquals(0, json(sent, "ret", GMIMSendMessageRet.class).resultCode);
        // a failed send still comes through onSuccess; the engine reads "ret"
        Map<String, Object> nowhere = call(cb -> uuid[1] = bridge.sendMessage("0:1:404", bridge.constructTextMessage("x"), cb)).ok();
        assertNull(uuid[1]);
        assertFalse(nowhere.containsKey("messageId"));
        // resultCode 3 matches the 3 that the no-callback calls return for an unknown
        // conversation. No uuid is returned and no messageId key is set.
        assertEquals(3, json(nowhere, "ret", GMIMSendMessageRet.class).resultCode);
        // skipRealSend stores the message as sent and sends nothing
        GMIMSendMessage local = bridge.skipRealSendAndMarkAsSent(bridge.constructTextMessage("local only"));
        // The result reports 0 although nothing reaches the server. The check on the server's list
        // below, which holds only "hi" and "after", proves it.
        assertEquals(0, json(call(cb -> bridge.sendMessage(id, local, cb)).ok(), "ret", GMIMSendMessageRet.class).resultCode);
        call(cb -> uuid[2] = bridge.sendMessage(id, bridge.constructTextMessage("after"), cb)).ok();
        assertEquals(Arrays.asList("hi", "after"), contents(serverMessages(BOB, id)));

        assertEquals(0, json(call(cb -> bridge.resendMessage(id, uuid[0], cb)).ok(), "ret", GMIMSendMessageRet.class).resultCode);
        assertEquals(Map.of("code", 0, "message", ""), call(cb -> bridge.recallMessage(id, uuid[0], cb)).ok());
        assertEquals("true", serverMessages(BOB, id).get(0).ext.get("s:is_recalled"));
        // Unlike send, delete answers without a "ret" key. The stored message is kept but flagged
        // deleted.
        Map<String, Object> deleted = call(cb -> bridge.deleteMessageID(id, uuid[0], cb)).ok();
        assertEquals(0, deleted.get("code"));
        assertTrue(stored(id, uuid[0]).deleted);
        assertFalse(deleted.containsKey("ret"));

        // an upload failure comes through onFailed with fileUploadErrorCode 2
        GMIMSendMessage image = new GMIMSendMessage();
        image.msgType = GMIMMessage.MSG_TYPE_IMAGE;
        image.oImageInfo = new GMIMImage();
        // The file does not exist, so the upload step fails.
        image.oImageInfo.originImageURL = new File(app.getCacheDir(), "missing.png").getPath();
        image.oImageInfo.mimeType = "image/png";
        Map<String, Object> failed = call(cb -> uuid[1] = bridge.sendMessage(id, image, cb)).failed();
        // Unlike a send to an unknown conversation, this failure still carries the uuid that
        // sendMessage returned.
        assertEquals(uuid[1], failed.get("messageId"));
        GMIMSendMessageRet ret = json(failed, "ret", GMIMSendMessageRet.class);
        assertEquals(2, ret.fileUploadErrorCode);
        assertEquals("upload fail", ret.fileUploadErrorMessage);
    }

    /** Serves one file, named "sub/photo.png", for any content Uri of its authority; for .../0 the name has no row. */
    public static class Photos extends ContentProvider {
        /**
         * The field is static because Robolectric builds the provider instance. The test therefore
         * sets the file on the class before the provider is created.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has a single display-name column. For a last path segment of "0" it has
            // no rows, which is what sends the bridge to its "tmp_" fallback name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            if (!"0".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"sub/photo.png"});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every Uri opens the same file read-only, whatever its path.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is stored, insert returns null and the counts are
            // 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imageFromContentUriIsCopiedAndSent() throws Exception {
        // The bytes are not a real image; only byte equality of the copies is checked.
        byte[] bytes = "not really a png".getBytes(StandardCharsets.UTF_8);
        Photos.file = new File(app.getFilesDir(), "album-42");
        Files.write(Photos.file.toPath(), bytes);
        // The provider is registered under the authority "bridge.photos", which the content Uris
        // below use.
        Robolectric.buildContentProvider(Photos.class).create("bridge.photos");
        loginViaBridge();
        String id = createConversation(1, BOB).conversationId;
        bridge.userWillEnterCurrentConversation(id, new Lists());

        // 10 and 20 come back as imageWidth and imageHeight, the last number (4) as
        // previewImageHeight, and the JSON string is parsed into the message's ext map.
        Map<String, Object> made = call(cb -> bridge.constructImageMessage("content://bridge.photos/42", 10, 20, "image/png",
                "{\"k\":\"v\"}", 1, 2, 3, 4, cb)).ok();
        assertEquals(true, made.get("success"));
        GMIMSendMessage message = json(made, "sendMessage", GMIMSendMessage.class);
        // copied into the cache dir under the last segment of the provider's display name
        File copy = new File(app.getCacheDir(), "photo.png");
        assertEquals(copy.getPath(), message.oImageInfo.originImageURL);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals("v", message.ext.get("k"));
        // the copy closed the provider's file and its own
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // On Linux, /proc/self/fd lists this process's open descriptors as links.
                // Resolving each to its canonical path shows whether the copy or the source file
                // is still held open.
                String path = fd.toFile().getCanonicalPath();
                assertFalse(path + " left open", path.equals(copy.getCanonicalPath()) || path.equals(Photos.file.getCanonicalPath()));
            }
        }
        // with no name from the provider the copy is named "tmp_" and the time
        String unnamed = json(call(cb -> bridge.constructImageMessage("content://bridge.photos/0", 10, 20, "image/png", "", 1, 2, 3, 4, cb)).ok(),
                "sendMessage", GMIMSendMessage.class).oImageInfo.originImageURL;
        // Only the prefix is compared because the rest of the name varies with the time.
        assertTrue(unnamed, unnamed.startsWith(new File(app.getCacheDir(), "tmp_").getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(unnamed).toPath()));

        String[] uuid = new String[1];
        call(cb -> uuid[0] = bridge.sendMessage(id, message, cb)).ok();
        // The message's image URL changes from the local path to an http URL once the upload
        // completes, so the test waits for that change.
        waitIdling("the uploaded image", () -> bridge.getMessageWithID(id, uuid[0]).oImageInfo.originImageURL.startsWith("http"));
        GMIMImage image = bridge.getImage(bridge.getMessageWithID(id, uuid[0]));
        assertEquals(10, image.imageWidth);
        assertEquals(4, image.previewImageHeight);
        // The uploaded bytes are fetched back from the returned URL and must equal the source
        // file.
        try (InputStream in = new URL(image.originImageURL).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Only the one sent message reached the server. Building image messages, including the
        // "tmp_" copy, sends nothing.
        assertEquals(1, serverMessages(BOB, id).size());

        // a file path is taken as it is; a Uri nobody serves gives -9999
        made = call(cb -> bridge.constructImageMessage(copy.getPath(), 10, 20, "image/png", "", 1, 2, 3, 4, cb)).ok();
        assertEquals(copy.getPath(), json(made, "sendMessage", GMIMSendMessage.class).oImageInfo.originImageURL);
        // No provider is registered for this authority, so the build fails with -9999 and
        // "success" false.
        Map<String, Object> none = call(cb -> bridge.constructImageMessage("content://nobody/1", 10, 20, "image/png", "", 1, 2, 3, 4, cb)).failed();
        assertEquals(-9999, none.get("code"));
        assertEquals(false, none.get("success"));
        bridge.userWillExitCurrentConversation(id);
    }

    @Test
    public void payloadHelpersBuildAndReadMessages() throws Exception {
        GMIMSendMessage text = bridge.constructTextMessage("hello");
        assertEquals(GMIMMessage.MSG_TYPE_TEXT, text.msgType);
        assertEquals("hello", text.content);
        // The same instance comes back with bSkipRealSend set, not a copy.
        assertSame(text, bridge.skipRealSendAndMarkAsSent(text));
        assertTrue(text.bSkipRealSend);
        GMIMSendMessage voice = bridge.constructVoiceMessage("voice-7");
        assertEquals(GMIMMessage.MSG_TYPE_VOICE, voice.msgType);
        assertEquals("voice-7", voice.content);

        File file = new File(app.getCacheDir(), "local.png");
        Files.write(file.toPath(), new byte[]{1, 2});
        // The synchronous variant returns the message directly. For a file that does not exist it
        // returns null instead of a message.
        GMIMSendMessage image = bridge.constructImageMessageSync(file.getPath(), 10, 20, "image/png", "{\"k\":\"v\"}", 1, 2, 3, 4);
        assertEquals(GMIMMessage.MSG_TYPE_IMAGE, image.msgType);
        assertEquals(file.getPath(), image.oImageInfo.originImageURL);
        assertEquals(20, image.oImageInfo.imageHeight);
        assertEquals(Map.of("k", "v"), image.ext);
        assertNull(bridge.constructImageMessageSync(new File(app.getCacheDir(), "none.png").getPath(), 1, 1, "image/png", "", 1, 1, 1, 1));

        // The Gson round trip turns a send object into a received message. getVoiceId reads the
        // voice content, and getTextContent gives null for a non-text type.
        GMIMMessage received = GSON.fromJson(GSON.toJson(voice), GMIMMessage.class);
        assertEquals("voice-7", bridge.getVoiceId(received));
        assertNull(bridge.getTextContent(received));
        received = GSON.fromJson(GSON.toJson(image), GMIMMessage.class);
        assertEquals(file.getPath(), bridge.getImage(received).originImageURL);
        assertNull(bridge.getVoiceId(received));
    }

    @Test
    public void broadcastAndUserCallsGiveTheirMaps() throws Exception {
        loginViaBridge();
        String[] uuid = new String[1];
        // The broadcast id string and the short id 8000000001L asked for below are the same value.
        Map<String, Object> sent = call(cb -> uuid[0] = bridge.broadCastSendMessage(bridge.constructTextMessage("hi all"), 0, "8000000001", cb)).ok();
        assertTrue(uuid[0] != null);
        assertEquals(0, json(sent, "ret", GMIMSendMessageRet.class).resultCode);
        Map<String, Object> page = call(cb -> bridge.loadNewBroadCastMessage("8000000001", 0, 0, 10, cb)).ok();
        GMIMMessage[] messages = json(page, "messagesArray", GMIMMessage[].class);
        assertEquals(1, messages.length);
        assertEquals("hi all", messages[0].content);
        assertEquals(uuid[0], messages[0].messageId);
        // With a single message in the page, the next cursor equals that message's index.
        assertEquals(messages[0].index, page.get("nextCursor"));
        GMIMBroadCastRet asked = new GMIMBroadCastRet();
        asked.conversationShortId = 8000000001L;
        asked.conversationType = 4;
        GMIMBroadCastRet[] counts = json(call(cb -> bridge.broadCastUserCounter(new ArrayList<>(Arrays.asList(asked)), 0, cb)).ok(),
                "infosArray", GMIMBroadCastRet[].class);
        assertEquals(1, counts[0].userCount);
        assertEquals(8000000001L, counts[0].conversationShortId);

        server.setUserProfile(BOB, "Bob", "http://portrait/bob", "likes chess", null);
        GMIMUserProfile profile = json(call(cb -> bridge.fetchUserInfoInInbox(0, BOB, cb)).ok(), "profile", GMIMUserProfile.class);
        assertEquals("Bob", profile.userNickName);
        assertEquals("http://portrait/bob", profile.userPortrait);
        assertEquals("likes chess", profile.detailExtInfo);

        // Both ids come back as modified; the block status of BOB is then true.
        Map<String, Object> modified = call(cb -> bridge.modifyUsersBlockList(0, ids(BOB, CAROL), true, cb)).ok();
        assertArrayEquals(new long[]{BOB, CAROL}, json(modified, "modifiedUsers", long[].class));
        assertEquals(true, call(cb -> bridge.fetchUserBlockStatusInInbox(0, BOB, cb)).ok().get("isInBlockList"));
        // A page size of 1 returns only BOB and sets hasMore. The returned nextCursor, a boxed
        // Long, fetches the next page, which starts with CAROL.
        Map<String, Object> blocked = call(cb -> bridge.fetchBlockListUsersInInbox(0, 0, 1, cb)).ok();
        assertEquals(true, blocked.get("hasMore"));
        GMIMBlockListUser[] users = json(blocked, "blockListUsers", GMIMBlockListUser[].class);
        assertEquals(1, users.length);
        assertEquals(BOB, users[0].userID);
        assertTrue(users[0].createAt > 0);
        users = json(call(cb -> bridge.fetchBlockListUsersInInbox(0, (Long) blocked.get("nextCursor"), 10, cb)).ok(),
                "blockListUsers", GMIMBlockListUser[].class);
        assertEquals(CAROL, users[0].userID);
    }

    private void loginViaBridge() throws Exception {
        // Login must answer exactly code 0 and an empty message. The waits then hold off later
        // calls until the socket is up and inbox 0 has finished its first sync.
        assertEquals(Map.of("code", 0, "message", ""), call(cb -> bridge.loginIM(ME, token(ME), cb)).ok());
        waitFor("socket", () -> WsConnectionManager.getInstance().isConnected());
        waitFor("first sync", () -> IMClient.getInstance().isImInit(0));
    }

    /** Keeps the uuid lists the engine's observer is given, before and after each change. */
    private static class Lists implements IIMSimpleMessageObserver {
        /**
         * Copy-on-write lists are used because the observer may be called on another thread while
         * waitFor reads them.
         */
        final List<List<String>> befores = new CopyOnWriteArrayList<>(), afters = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageListChange(String conversationId, int changeType) {
        }

        @Override
        public void onMessageListChange(String conversationId, int changeType, List<String> before, List<String> after) {
            // Copies are stored so that later changes to the lists passed in cannot alter the
            // recorded snapshots.
            befores.add(new ArrayList<>(before));
            afters.add(new ArrayList<>(after));
        }

        @Override
        public void onMessageUpdate(String conversationId, String msgId) {
        }

        List<String> last(List<List<String>> lists) {
            // An empty list is returned before the first callback, so the size checks in waitFor
            // never index into an empty history.
            return lists.isEmpty() ? new ArrayList<>() : lists.get(lists.size() - 1);
        }
    }

    private static <T> T json(Map<String, Object> map, String key, Class<T> type) {
        // Works only for keys whose value is a JSON string; an object value, such as setMute's
        // "ret", fails the cast. A missing key gives null, since Gson returns null for null input.
        return GSON.fromJson((String) map.get(key), type);
    }

    private static void refused(String message, Consumer<GMRequestCallback> request) {
        Cb cb = call(request);
        // A count of 0 right after `call` returns shows the refusal was delivered synchronously,
        // before any waiting.
        assertEquals("answered at once", 0, cb.done.getCount());
        assertFalse(cb.ok);
        assertEquals(Map.of("code", -9999, "message", message), cb.map);
    }

    private static Cb call(Consumer<GMRequestCallback> request) {
        // The Cb is returned without waiting, so the caller chooses between `ok()`, `failed()` or
        // reading the fields directly.
        Cb cb = new Cb();
        request.accept(cb);
        return cb;
    }

    /** The first answer a GMRequestCallback gets. */
    private static class Cb implements GMRequestCallback {
        /**
         * The latch counts the single answer; map and ok are volatile so the waiting thread sees
         * what the callback thread wrote.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Map<String, Object> map;
        volatile boolean ok;

        @Override
        public void onSuccess(Map<String, Object> result) {
            answer(result, true);
        }

        @Override
        public void onFailed(Map<String, Object> result) {
            answer(result, false);
        }

        private synchronized void answer(Map<String, Object> result, boolean success) {
            // Only the first answer is kept. A later onSuccess or onFailed is ignored, so a second
            // callback cannot overwrite a result already being checked.
            if (done.getCount() > 0) {
                map = result;
                ok = success;
                done.countDown();
            }
        }

        Map<String, Object> ok() throws InterruptedException {
            return await(true);
        }

        Map<String, Object> failed() throws InterruptedException {
            return await(false);
        }

        private Map<String, Object> await(boolean success) throws InterruptedException {
            // Blocks until an answer arrives, then fails with the received map in its message if
            // the wrong callback fired.
            waitIdling("an answer", () -> done.getCount() == 0);
            assertEquals("answer " + map, success, ok);
            return map;
        }
    }
}
