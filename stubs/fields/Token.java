// Stand-in for the host library's text token.
package fields;

public final class Token {
    public final String text;

    public Token(String text) {
        this.text = text;
    }
}
