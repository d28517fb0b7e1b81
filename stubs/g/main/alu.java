// Stand-in for g.main.alu, an obfuscated type of the host's HTTP client that appears only as the
// argument of alm.a(alu). Nothing reads it.
package g.main;

public class alu {
}
