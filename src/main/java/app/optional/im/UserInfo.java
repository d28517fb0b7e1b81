/*
 * Mutable profile bean that UserInfoRequest fills from a GET_USER_INFO reply. userId is always set
 * there; name, portrait and description stay null when the reply leaves them empty.
 */
package app.optional.im;

/**
 * A user's profile as the server reports it.
 */
public class UserInfo {
    private long userId;
    private String name;
    private String portrait;
    private String description;

    public UserInfo() {
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
