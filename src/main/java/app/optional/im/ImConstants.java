/*
 * Shared integer and string constants, grouped in nested holder classes and one interface rather
 * than enums, so they are plain values and nothing restricts a field to the listed ones. The
 * ConversationKind values and most ResultCode server codes are read from protocol enums when their
 * holder class is first used; the rest are literals. ResultCode keeps the server status codes and
 * HTTP 200 apart from the negative local error codes.
 */
package app.optional.im;

import com.bytedance.im.core.proto.ConversationType;
import com.bytedance.im.core.proto.StatusCode;

public class ImConstants {
    /**
     * Same value as ResultCode.ERROR_HTTP_FAIL, which is -1000.
     */
    public static final long INVALID_CODE = -1000L;
    public static final long CHECK_CODE_DEFAULT = 0L;

    public static final String READ_RECEIPT = "read_receipt";


    /**
     * Numbering starts at 1; there is no zero constant here.
     */
    public static abstract class ConversationBlockType {

        public static final int UNBLOCK = 1;
        public static final int BLOCK_CONVERSATION = 2;
    }

    /**
     * Declared as an interface, so each field is implicitly public, static and final. Codes 4 to
     * 10 carry only their numbers as names.
     */
    public static interface MemberChangeType {
        public static final int NONE = 0;
        public static final int ADD_MEMBER = 1;
        public static final int REMOVE_MEMBER = 2;
        public static final int UPDATE_MEMBER = 3;
        public static final int VALUE_4 = 4;
        public static final int VALUE_5 = 5;
        public static final int VALUE_6 = 6;
        public static final int VALUE_7 = 7;
        public static final int VALUE_8 = 8;
        public static final int VALUE_9 = 9;
        public static final int VALUE_10 = 10;
    }

    public static abstract class LoadMoreType {
        public static final int NONE = 0;
        public static final int LOAD_MORE = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
    }

    /**
     * Only 1 and 2 are defined; there is no zero constant.
     */
    public static abstract class PageScopeType {
        public static final int VALUE_1 = 1;
        public static final int ALL_PAGES = 2;

    }

    public static abstract class ReadScopeType {
        public static final int NONE = 0;
        public static final int USE_REAL = 1;
    }

    public static abstract class ObjectType {
        public static final int NONE = 0;
        public static final int OBJECT = 1;
    }

    public static abstract class EndType {
        public static final int NONE = 0;
        public static final int END = 1;
        public static final int VALUE_2 = 2;
    }

    public static abstract class MorePageType {
        public static final int NONE = 0;
        public static final int MORE_PAGE = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
        public static final int VALUE_4 = 4;
        public static final int VALUE_5 = 5;
        public static final int VALUE_6 = 6;
        public static final int VALUE_7 = 7;
        public static final int VALUE_8 = 8;
    }

    public static abstract class InitErrorType {
        public static final int NONE = 0;
        public static final int INIT_ERROR = 1;
        public static final int VALUE_2 = 2;
        public static final int VALUE_3 = 3;
    }

    public static abstract class ReadStatusType {
        public static final int NONE = 0;
        public static final int READ = 1;
    }

    /**
     * String tags, unlike the int groups around it.
     */
    public static abstract class ProtocolType {
        public static final String PB = "pb";
        public static final String LZ4 = "__lz4";
    }

    /**
     * SwitchState, SwitchState2 and SwitchState3 hold the same two values, 0 and 1, so a value
     * cannot show which of them it came from.
     */
    public static abstract class SwitchState {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static abstract class SwitchState2 {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static abstract class SwitchState3 {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static abstract class InitSourceType {
        public static final int NONE = 0;
        public static final int DOUYIN_INIT = 1;
    }

    public static abstract class ConversationStatusType {
        public static final int NONE = 0;
        public static final int DISSOLVED = 1;
    }

    /**
     * Set from ConversationType.getValue() at class initialization, so these are not compile-time
     * constants: they cannot serve as switch case labels, and the first use of this class loads
     * the protocol enum.
     */
    public static abstract class ConversationKind {
        public static final int ONE_TO_ONE_CHAT = ConversationType.ONE_TO_ONE_CHAT.getValue();
        public static final int GROUP_CHAT = ConversationType.GROUP_CHAT.getValue();
        public static final int LIVE_CHAT = ConversationType.LIVE_CHAT.getValue();
        public static final int BROADCAST_CHAT = ConversationType.BROADCAST_CHAT.getValue();
    }

    public static abstract class ResultCode {
        /**
         * The server codes other than HTTP_OK come from the protocol StatusCode enum, with the
         * same limits as ConversationKind.
         */
        public static final int OK = StatusCode.OK.getValue();
        public static final int HTTP_OK = 200;
        public static final int INVALID_TOKEN = StatusCode.INVALID_TOKEN.getValue();
        public static final int EXPIRED_TOKEN = StatusCode.EXPIRED_TOKEN.getValue();
        public static final int INVALID_TICKET = StatusCode.INVALID_TICKET.getValue();
        public static final int INVALID_REQUEST = StatusCode.INVALID_REQUEST.getValue();
        public static final int INVALID_CMD = StatusCode.INVALID_CMD.getValue();
        public static final int SERVER_ERR = StatusCode.SERVER_ERR.getValue();
        public static final int MESSAGE_TARGET_CONVERSATION_NOT_EXIST = StatusCode.MESSAGE_TARGET_CONVERSATION_NOT_EXIST.getValue();

        /**
         * Local codes are negative: -1000s for transport and general errors, -2000s for encoding
         * and decoding, -3001 for a failed database insert and -9999 for other. The -1000 range has
         * gaps.
         */
        public static final int ERROR_HTTP_FAIL = -1000;
        public static final int ERROR_NOT_ONLINE = -1001;
        public static final int ERROR_TIME_OUT = -1002;
        public static final int ERROR_RETRY_FAIL = -1003;
        /**
         * The local -1000 block skips -1004, -1005, -1007, -1008 and -1012.
         */
        public static final int ERROR_WS_NOT_CONNECT = -1006;
        public static final int ERROR_SEND_MESSAGE_FAIL = -1009;
        public static final int ERROR_GET_MESSAGE_FAIL = -1010;
        public static final int ERROR_GET_UID_FAIL = -1011;
        public static final int ERROR_TOKEN_NULL = -1013;
        public static final int ERROR_NETWORK_NOT_AVAILABLE = -1014;
        public static final int ERROR_ILLEGAL_PARAMS = -1015;
        public static final int ERROR_CONVERSATION_EXISTS = -1016;
        public static final int ERROR_CONVERSATION_NOT_EXIST = -1017;
        public static final int ERROR_ALREADY_GETTING_INFO = -1018;
        public static final int ERROR_INVALID_HTTP_HOST = -1019;

        public static final int ERROR_ENCODE_FAIL = -2001;
        public static final int ERROR_REQUEST_DATA_INVALID = -2002;
        public static final int ERROR_DECODE_FAIL = -2003;
        public static final int ERROR_REQUEST_TOO_LARGE = -2004;

        public static final int ERROR_DB_INSERT_FAIL = -3001;
        public static final int ERROR_OTHER = -9999;
    }

    /**
     * DeleteState, DisableState and the other two-value groups use 0 for the unset case and 1 for
     * the set one.
     */
    public static abstract class DeleteState {
        public static final int NONE = 0;
        public static final int DELETED = 1;
    }

    public static abstract class DisableState {
        public static final int NONE = 0;
        public static final int DISABLE = 1;
    }

    public static abstract class UploadStatus {
        public static final int NONE = 0;
        public static final int UPLOAD_SUCCESS = 1;
        public static final int UPLOAD_FAILED = 2;
        public static final int UPLOAD_CANCELED = 3;
        public static final int UPLOAD_TIMEOUT = 4;
    }

    /**
     * No constant has the value 4; VALUE_5 follows SEND_FAILED and has the value 5.
     */
    public static abstract class SendStatus {
        public static final int NONE = 0;
        public static final int SENDING = 1;
        public static final int SEND_SUCCESS = 2;
        public static final int SEND_FAILED = 3;
        public static final int VALUE_5 = 5;
    }

    public static abstract class PayloadFormat {
        public static final int NONE = 0;
        public static final int JSON = 1;
    }

    /**
     * TransportType and MessageFormat both run from 0 to 2, with only the first two values named.
     */
    public static abstract class TransportType {
        public static final int NONE = 0;
        public static final int WS = 1;
        public static final int VALUE_2 = 2;
    }

    public static abstract class MessageFormat {
        public static final int NONE = 0;
        public static final int JSON = 1;
        public static final int VALUE_2 = 2;
    }
}
