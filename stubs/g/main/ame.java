// Stand-in for g.main.ame, an obfuscated type of the host's HTTP client: one request header.
package g.main;

/**
 * A request header, name and value.
 */
public class ame {
    private final String name;
    private final String value;

    public ame(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
