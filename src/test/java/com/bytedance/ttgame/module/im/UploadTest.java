/*
 * Sends messages with image, video and audio attachments in a one-to-one chat with BOB that is
 * opened before each test. Each test then checks the upload: the attachment has status 3, its
 * remote URL serves the same bytes as the local file, and the server's copy of the message names
 * its URI in "s:attachments". file writes test files into the app cache dir, media builds a
 * MsgSendData from files, and send blocks until the send listener answers. Uploads records the
 * upload callbacks as lines, so tests can assert their order.
 */
package com.bytedance.ttgame.module.im;

import android.graphics.Bitmap;

import com.bytedance.im.core.proto.MessageBody;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.model.IMAttachment;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.optional.im.MediaUrlInfo;
import app.optional.im.UploadManager;
import app.optional.im.UploadToken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Messages with attachments: each file goes to the stand-in server through UploadManager (upload
 * token, uploader, media URLs), then the message is sent. UploadManager calls back on the main
 * Looper, so every wait here idles it.
 */
public class UploadTest extends ImTestBase {
    /**
     * File-type ext values put on each attachment under EXT_KEY_FILE_TYPE.
     */
    private static final String IMAGE = MsgSendData.EXT_VALUE_TYPE_IMAGE;
    private static final String VIDEO = "file_ext_value_type_video";
    private static final String AUDIO = "file_ext_value_type_audio";

    /**
     * Set by openChat before every test; every send goes to this conversation.
     */
    private IMConversation chat;

    /** What the upload listener hears, one line a call: "progress", "upload true", "url true" ... */
    static class Uploads implements MediaMsgUploadListener {
        /**
         * Callbacks come from another thread while the test reads the list, hence the concurrent
         * list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override public void onUploadProgress(String uuid) { lines.add("progress"); }
        @Override public void onUploadSuccess(String uuid, boolean last) { lines.add("upload " + last); }
        @Override public void onUploadFail(String uuid, boolean last) { lines.add("upload failed " + last); }
        @Override public void onGetUrlSuccess(String uuid, boolean last) { lines.add("url " + last); }
        @Override public void onGetUrlFail(String uuid, boolean last) { lines.add("url failed " + last); }
    }

    @Before
    public void openChat() throws Exception {
        login(ME);
        chat = createConversation(1, BOB);
    }

    private File file(String name, int size) throws Exception {
        // Fills the file with the low byte of i * 31, so the content varies by position and a
        // wrong or truncated download fails assertArrayEquals.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        // Same name gives the same file, overwritten.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static MsgSendData media(int msgType, Uploads uploads, String fileType, File... files) {
        MsgSendData data = new MsgSendData();
        data.msgType = msgType;
        data.imAttachments = new ArrayList<>();
        for (File file : files) {
            IMAttachment attachment = new IMAttachment();
            attachment.localPath = file.getPath();
            attachment.length = file.length();
            // A mutable map, because the upload adds keys such as "s:file_ext_key_uri" to the
            // attachment's ext.
            attachment.ext = new HashMap<>(Collections.singletonMap(MsgSendData.EXT_KEY_FILE_TYPE, fileType));
            // The index is the attachment's position in this call's list, so 0, 1 and so on.
            attachment.index = data.imAttachments.size();
            data.imAttachments.add(attachment);
        }
        // May be null; several tests pass null when they do not check callbacks.
        data.mediaMsgUploadListener = uploads;
        return data;
    }

    /** Sends and waits for the MsgOpListener: returns the message, failing the test on a failed send. */
    private IMMessage send(MsgSendData data) throws Exception {
        Result<IMMessage> r = new Result<>();
        // The uuid comes back right away, before any upload; the result listener fires only after
        // uploads and the send.
        String uuid = im.sendMessage(chat.conversationId, data, r.msgListener());
        assertNotNull(uuid);
        // Idles the main Looper while waiting, since the listener is called there.
        waitIdling("send result", () -> r.detail != null);
        IMMessage sent = r.get();
        assertEquals(uuid, sent.uuid);
        return sent;
    }

    /** Asserts the attachment was uploaded: its URL serves the file, and the sent message carries the URL. */
    private void assertUploaded(IMAttachment attachment, File file, MessageBody onServer) throws Exception {
        // 3 is the status the tests expect of an attachment whose upload and URL fetch both
        // succeeded.
        assertEquals(3, attachment.status);
        try (InputStream in = new URL(attachment.remoteUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        // The server's "s:attachments" value must contain the URI that the upload wrote into the
        // attachment's ext.
        assertTrue(onServer.ext.get("s:attachments").contains(attachment.ext.get("s:file_ext_key_uri")));
    }

    @Test
    public void sendImage() throws Exception {
        File picture = file("picture.jpg", 3000);
        MsgSendData.ImgSendData image = new MsgSendData.ImgSendData();
        image.path = picture.getPath();
        image.mimeType = "image/jpeg";
        image.previewWidth = 32;
        image.previewHeight = 24;
        image.thumbWidth = 16;
        image.thumbHeight = 12;
        Uploads uploads = new Uploads();
        MsgSendData data = MsgSendData.constructSendImgMsgData(image, uploads);
        // Set after constructSendImgMsgData, so it decides the message type.
        data.msgType = 2;
        IMMessage sent = send(data);
        assertEquals(2, sent.msgStatus);
        // One progress call, then the upload result and the URL result, each with true as the last
        // argument.
        assertEquals(Arrays.asList("progress", "upload true", "url true"), uploads.lines);
        IMAttachment attachment = sent.attachments.get(0);
        assertUploaded(attachment, picture, serverMessages(BOB, chat.conversationId).get(0));
        // The thumb and preview URLs end with resize suffixes made from the 16x12 and 32x24 sizes
        // set above.
        assertTrue(attachment.ext.get("s:file_ext_key_thumb_url").endsWith("tplv-resize:16:12"));
        assertTrue(attachment.ext.get("s:file_ext_key_preview_url").endsWith("tplv-resize:32:24"));
        // The message read back from storage keeps the same remote URL as the one the listener
        // returned.
        assertEquals(attachment.remoteUrl, stored(chat.conversationId, sent.uuid).attachments.get(0).remoteUrl);
    }

    @Test
    public void sendVideoAndAudio() throws Exception {
        File clip = file("clip.mp4", 200000);
        // Registers a frame at time 0 for the clip, so a frame can be taken for the video cover
        // under Robolectric.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File voice = file("voice.wav", 10);
        MsgSendData data = media(3, new Uploads(), VIDEO, clip);
        // Only the video's MsgSendData carries an Uploads listener; the audio attachment is taken
        // from a second MsgSendData and its null listener is dropped.
        data.imAttachments.addAll(media(3, null, AUDIO, voice).imAttachments);
        // The short audio file ends first, the video after it: the send waits for both.
        IMMessage sent = send(data);
        MessageBody onServer = serverMessages(BOB, chat.conversationId).get(0);
        assertUploaded(sent.attachments.get(0), clip, onServer);
        assertUploaded(sent.attachments.get(1), voice, onServer);
        Map<String, String> video = sent.attachments.get(0).ext;
        assertTrue(video.get("s:file_ext_key_video_cover_url").contains(video.get("s:file_ext_key_video_cover_uri")));
        // For video, the vid ext equals the uploaded URI.
        assertEquals(video.get("s:file_ext_key_uri"), video.get("s:file_ext_key_vid"));
    }

    @Test
    public void twoUploadsAtOnce() throws Exception {
        File big = file("big.jpg", 300000);
        File small = file("small.jpg", 10);
        Result<IMMessage> bigSend = new Result<>();
        // The big image is started without waiting; the small one is then sent and awaited while
        // the big upload may still be running.
        im.sendMessage(chat.conversationId, media(2, null, IMAGE, big), bigSend.msgListener());
        IMMessage second = send(media(2, null, IMAGE, small));
        waitIdling("both sent", () -> bigSend.detail != null);
        IMMessage first = bigSend.get();
        List<MessageBody> onServer = serverMessages(BOB, chat.conversationId);
        assertEquals(2, onServer.size());
        // The two may reach the server in either order, so each message is matched to the server
        // list by comparing msgId.
        assertUploaded(first.attachments.get(0), big, onServer.get(first.msgId < second.msgId ? 0 : 1));
        assertUploaded(second.attachments.get(0), small, onServer.get(first.msgId < second.msgId ? 1 : 0));
    }

    @Test
    public void failedUploads() throws Exception {
        Uploads uploads = new Uploads();
        // The file does not exist, so the upload fails. The send result is ignored; the failure is
        // checked through Uploads and storage instead.
        String uuid = im.sendMessage(chat.conversationId, media(2, uploads, IMAGE, new File(app.getCacheDir(), "none.jpg")),
                (r, m) -> { });
        waitIdling("upload failure", () -> uploads.lines.contains("upload failed true"));
        IMMessage[] failed = new IMMessage[1];
        // Keeps reading the message back until storage marks it with status 3. Its attachment then
        // has status 2.
        waitFor("failure stored", () -> {
            try {
                failed[0] = stored(chat.conversationId, uuid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return failed[0].msgStatus == 3;
        });
        assertEquals(2, failed[0].attachments.get(0).status);

        // A token the server did not hand out: refused (10401), reported, and the token is fetched anew.
        UploadToken stale = new UploadToken();
        stale.setHosts(Collections.singletonList(server.getHttpBaseUrl().substring("http://".length())));
        stale.setToken("stale");
        stale.setAccessKey("key");
        UploadManager.getInstance().setUploadTokenInfo(stale);
        File picture = file("picture.jpg", 10);
        Result<Map<String, Object>> engine = new Result<>();
        bridge.sendMessage(chat.conversationId, GMIMSendMessage.constructImageMessage(picture.getPath(), 4, 4,
                "image/jpeg", "", 2, 2, 3, 3), engine.bridgeCallback());
        waitIdling("bridge failure", () -> engine.detail != null);
        // The bridge reports the refusal in "ret" as a string that contains fileUploadErrorCode 2,
        // and no message reaches the server.
        assertTrue(String.valueOf(((Map<?, ?>) engine.error()).get("ret")).contains("\"fileUploadErrorCode\":2"));
        assertTrue(serverMessages(BOB, chat.conversationId).isEmpty());

        // Compares by reference: the test passes once UploadManager holds any other token object
        // than the stale one.
        waitFor("fresh token", () -> stale != tokenNow());
        // Sending the same file again now succeeds with the fresh token.
        IMMessage sent = send(media(2, null, IMAGE, picture));
        assertUploaded(sent.attachments.get(0), picture, serverMessages(BOB, chat.conversationId).get(0));

        // an address reply without a body gives an empty address
        assertEquals("", new MediaUrlInfo(null).getMediaUrl());
    }

    private static Object tokenNow() {
        try {
            // Reads the private uploadTokenInfo field by reflection, since the test has no getter
            // for it.
            java.lang.reflect.Field field = UploadManager.class.getDeclaredField("uploadTokenInfo");
            field.setAccessible(true);
            return field.get(UploadManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
