/*
 * Turns the outcome of a message operation into one MsgOpListener.onResult call: success yields
 * code 0 with the check code, check message and extra text read from the result, and failure maps
 * the ImError's code, check data and extra info through IMModelConverter.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

public class MsgOpCallback implements ResultCallback<Message> {
    private Message mMsg;
    private MsgOpListener listener;

    public MsgOpCallback(Message message, MsgOpListener listener) {
        mMsg = message;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Message result) {
        if (listener != null) {
            long checkCode = IMModelConverter.getCheckCodeFromMsg(result);
            // Null when the result or its local ext map is null, or when the key is absent.
            String checkMsg = result == null || result.getLocalExt() == null ? null : result.getLocalExt().get("s:send_response_check_msg");
            String ext = IMModelConverter.getSendResponseExtraMsg(result);
            MsgOpResult opResult = new MsgOpResult(0, checkCode, checkMsg, ext);
            listener.onResult(opResult, IMModelConverter.convertMessage(result));
        }
    }

    @Override
    public void onFailure(ImError error) {
        if (listener != null) {
            // A null error reaches the listener as a null result, still paired with the message
            // given to the constructor.
            MsgOpResult result = null;
            if (error != null) {
                result = new MsgOpResult(IMModelConverter.mapErrorCode(error.getCode()), error.getCheckCode(), error.getCheckMsg(), IMModelConverter.convertExtInfo(error));
                // The long check code is narrowed to int for the block-status mapping.
                result.blockListStatus = IMModelConverter.mapMsgBlockStatusCode((int) error.getCheckCode());
            }
            listener.onResult(result, IMModelConverter.convertMessage(mMsg));
        }
    }
}
