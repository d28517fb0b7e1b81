/*
 * Holds a sender's portrait, nick name and ext string, and the getters prefix each with Sender.
 * Keep the argument order in mind, because all three are Strings.
 */
package app.optional.im;

/**
 * Sender info carried by a message. The constructor takes portrait first, then nick name, then ext.
 */
public class BasicUserData {
    private String portrait;
    private String nickName;
    private String ext;

    public BasicUserData(String portrait, String nickName, String ext) {
        this.portrait = portrait;
        this.nickName = nickName;
        this.ext = ext;
    }

    public String getSenderPortrait() {
        return portrait;
    }

    public String getSenderNickName() {
        return nickName;
    }

    public String getSenderExtInfo() {
        return ext;
    }
}
