/*
 * Public-field data holder with no methods. Only inboxType gets an explicit initial value, 0.
 */
package app.optional.im;

import java.util.List;
import java.util.Map;

public class ConversationRequest {
    public int conversationType;
    public List<Long> memberIds;
    public Map<String, String> ext;
    public String idempotentId;
    public int inboxType = 0;
}
