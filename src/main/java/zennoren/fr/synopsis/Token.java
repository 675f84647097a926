package zennoren.fr.synopsis;

/**
 * Fields are public and mutable; Parser methods retype and reuse returned tokens.
 */
public final class Token {
    // Token type is the type of the Token. See TokenType for more info
    public TokenType type;
    // And a string for the Token source.
    public String source;
    // Next position after the token...
    public int nextIndex;

    Token(TokenType type, String source,int newindex) {
        this.type = type;
        this.source = source;
        this.nextIndex = newindex;
    }
}
