/*
 * Names and values for the monitoring layer: module names, event names, tag keys, and default
 * values. IMClient.recover builds its event from CORE, DB_CRASH, LAST_RESET_TIME and RESET_COUNT.
 * IMClient.EmptyBridge returns DEFAULT_LONG and EMPTY_STRING as its defaults.
 */
package app.optional.im;

public class MonitorConstants {

    /**
     * NO_TOKEN_VALUE and DEFAULT_LONG are both -1, and INVALID_TOKEN, EMPTY_VALUE and EMPTY_STRING
     * are equal strings, so a value alone does not show which constant produced it.
     */
    public static final long NO_TOKEN_VALUE = -1;
    public static final String INVALID_TOKEN = "";
    public static final String EMPTY_VALUE = "";
    public static final long DEFAULT_LONG = -1L;
    public static final String EMPTY_STRING = "";
    /**
     * Equal to the -1 that IMClient.getMsgByUser skips, though that method compares with the
     * literal and not with this constant.
     */
    public static final int INVALID_INDEX = -1;
    /**
     * 0 and 1 encode false and true where a flag is stored as an int.
     */
    public static final int FALSE_VALUE = 0;
    public static final int TRUE_VALUE = 1;
    public static final int MAX_SIZE = 50;


    /**
     * Module names, given to EventBuilder.setModule.
     */
    public static final String NETWORK = "network";
    public static final String CORE = "core";
    public static final String GROUP = "group";
    public static final String CONVERSATION = "conversation";
    public static final String MESSAGE_DATA_SOURCE = "message_data_source";
    public static final String UPLOAD = "upload";
    public static final String UNKNOWN = "unknown";

    public static final String HTTP = "http";
    public static final String WS = "ws";


    /**
     * Event names for send, group, conversation and install actions, given to EventBuilder.name.
     */
    public static final String SEND_INSERT = "send_insert";
    public static final String MESSAGE_SEND = "message_send";
    public static final String ACTION_MESSAGE_SEND = "action_message_send";
    public static final String PROPERTY_SEND_INSERT = "property_send_insert";
    public static final String ADD_PARTICIPANTS = "add_participants";
    public static final String LEAVE = "leave";
    public static final String DISSOLVE = "dissolve";
    public static final String CREATE_CONVERSATION = "create_conversation";
    public static final String SET_GROUP_INFO = "set_group_info";
    public static final String INSTALL_INIT = "install_init";
    public static final String WRONG_ORDER = "wrong_order";
    public static final String TASK_EXCEPTION = "task_exception";

    public static final String DB_CRASH = "db_crash";// 监控数据库崩溃情况
    public static final String DB_REPAIR = "db_repair";


    public static final String UPDATE_CORE = "update_core";
    public static final String UPDATE_CORE_EXT = "update_core_ext";
    public static final String UPDATE_SETTING = "update_setting";
    public static final String UPDATE_SETTING_EXT = "update_setting_ext";
    public static final String GET_CONVERSATION_INFO = "get_conversation_info";
    public static final String GET_CONVERSATION_INFO_LIST = "get_conversation_info_list";
    public static final String GET_MSG_BY_USER = "get_msg_by_user";
    public static final String LOAD_HISTORY = "load_history";
    public static final String LOAD_MEMBER = "load_member";
    public static final String REMOVE_MEMBER = "remove_member";
    public static final String UPDATE_MEMBER = "update_member";

    public static final String NOT_USE = "not_use";
    public static final String GET_FAVORITE_CONVERSATION_LIST = "get_favorite_conversation_list";
    public static final String GET_TOP_CONVERSATION_LIST = "get_top_conversation_list";
    public static final String GET_STRANGER_CONVERSATION_LIST = "get_stranger_conversation_list";
    public static final String GET_STRANGER_MSG_LIST = "get_stranger_msg_list";
    public static final String MESSAGE_SET_PROPERTY_INSERT = "message_set_property_insert";
    public static final String MESSAGE_SET_PROPERTY_SEND = "message_set_property_send";
    public static final String GET_CONVERSATION_PARTICIPANTS_READ_INDEX = "get_conversation_participants_read_index";
    public static final String GET_CONVERSATION_PARTICIPANTS_MIN_INDEX = "get_conversation_participants_min_index";
    public static final String GET_UPLOAD_TOKEN = "get_upload_token";
    public static final String GET_MEDIA_URLS = "get_media_urls";

    public static final String CMD = "cmd";

    /**
     * Tag keys added with EventBuilder.addTag; in IMClient.recover, LAST_RESET_TIME and
     * RESET_COUNT carry values read from SnapshotStorage.
     */
    public static final String DURATION = "duration";
    public static final String ERROR = "error";

    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_UUID = "message_uuid";
    public static final String CONVERSATION_TYPE = "conversation_type";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String KEYS = "keys";
    public static final String COUNT = "count";
    public static final String TOTAL_COUNT = "total_count";
    public static final String ERROR_STACK = "error_stack";
    public static final String LAST_RESET_TIME = "last_reset_time";
    public static final String RESET_COUNT = "reset_count";
    public static final String REPAIR_RESULT = "repair_result";
    public static final String REPAIR_COUNT = "repair_count";
    public static final String SUCCESS = "success";
    public static final String RETRY = "retry";
    public static final String URL = "url";
    public static final String ORIGIN_REQUEST = "origin_request";
    public static final String ORIGIN_RESPONSE = "origin_response";
    public static final String CREATE_TIME = "create_time";
    public static final String TARGET_MESSAGE_UUID = "target_message_uuid";

    public static final String GET_MEDIA_URL_TYPE = "get_media_url_type";
    public static final String LOGID = "logid";
    public static final String QUEUE_WAIT_TIME = "queue_wait_time";

    /**
     * Declared as an interface, so NEW, OLD and LATEST are implicitly public static final ints 0,
     * 1 and 2.
     */
    public interface MonitorIndex {
        public static final int NEW = 0;
        public static final int OLD = 1;
        public static final int LATEST = 2;
    }
}
