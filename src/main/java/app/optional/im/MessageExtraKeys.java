/*
 * Key strings, each starting with the s: prefix, covering send responses, recall state, mentions,
 * unread and ordering flags, conversation display fields and sender profile fields.
 */
package app.optional.im;

public class MessageExtraKeys {

    /**
     * The four send-response keys each pair a code with a message, once for the extra result and
     * once for the check result.
     */
    public static final String SDK_SEND_RESPONSE_EXTRA_CODE = "s:send_response_extra_code";
    public static final String SDK_SEND_RESPONSE_EXTRA_MSG = "s:send_response_extra_msg";
    public static final String SDK_SEND_RESPONSE_CHECK_CODE = "s:send_response_check_code";
    public static final String SDK_SEND_RESPONSE_CHECK_MSG = "s:send_response_check_msg";
    public static final String CLIENT_MESSAGE_ID = "s:client_message_id";
    public static final String MENTIONED_USERS = "s:mentioned_users";
    public static final String DO_NOT_INCREASE_UNREAD = "s:do_not_increase_unread";
    public static final String DO_NOT_POP_CONVERSATION = "s:do_not_pop_conversation";
    /**
     * RECALLED and IS_RECALLED are different key strings, so a value written under one is not
     * found under the other.
     */
    public static final String RECALLED = "s:recalled";
    public static final String IS_RECALLED = "s:is_recalled";
    public static final String RECALL_ROLE = "s:recall_role";
    public static final String ORIGINAL_INDEX = "s:original_index";
    public static final String SERVER_MESSAGE_ID = "s:server_message_id";
    public static final String ERR_CODE = "s:err_code";
    public static final String ERR_MSG = "s:err_msg";
    public static final String MSG_GET_BY_PULL = "s:msg_get_by_pull";
    public static final String NAME = "s:name";
    public static final String DESC = "s:desc";
    public static final String ICON = "s:icon";
    public static final String NOTICE = "s:notice";
    public static final String STICK_ON_TOP = "s:stick_on_top";
    public static final String MUTE = "s:mute";
    public static final String FAVORITE = "s:favorite";
    public static final String CONV_WAIT_INFO = "s:conv_wait_info";
    public static final String CONV_IS_STRANGER = "s:conv_is_stranger";
    public static final String MESSAGE_INDEX_IS_LOCAL = "s:message_index_is_local";
    public static final String IS_STRANGER_MESSAGE = "s:is_stranger_message";
    public static final String LOG_ID = "s:log_id";
    /**
     * The key value matches the constant's spelling exactly; changing the string would stop
     * lookups from finding entries stored under the current key.
     */
    public static final String PROTRAIT = "s:protrait";
    public static final String NICK_NAME = "s:nick_name";
    public static final String BASIC_EXT_INFO = "s:basic_ext_info";
    public static final String SHARK_NOTICE_TYPE = "s:shark_notice_type";
    public static final String SHARK_NOTICE = "s:shark_notice";

}
