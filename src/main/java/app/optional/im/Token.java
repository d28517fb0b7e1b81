package app.optional.im;

/**
 * One token of a text, as produced by IMTokenizer.tokenize.
 */
public class Token {
}
