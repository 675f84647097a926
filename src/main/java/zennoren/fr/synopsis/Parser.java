package zennoren.fr.synopsis;

/*
    Class with low level functions to parse a String and to get some datas.
 */
public class Parser {

    //  BNF: <alpha> ::= ``A" | ``B" | ... | ``Z" | ``a" | ``b" | ... | ``z".
    //
    //  Parses the next alphabetic <alpha> in a string.
    //  getAlpha returns a token of type 'TokenType.alpha' upon success, and a token of type 'TokenType.not_the_expected'
    //  or 'TokenType.error' upon failure. The access to the position (the nextIndex field of the token) will return the position
    //  corresponding to the next position where to start our parsing after having the token. This won't
    //  advance the position pointer after a failure.
    public static Token getAlpha(String source, final int index) {
        Token result = getCharacter(source, index);

        if (result.type == TokenType.character) {
            char c = result.source.charAt(0);

            if (Character.isLetter(c)) {
                result.type = TokenType.alpha;
            } else {
                result.type = TokenType.not_the_expected;
                // On failure, source is cleared and nextIndex rewound, so a caller can try another
                // rule at the same position.
                result.source = "";
                result.nextIndex = index;
            }
        }

        return result;
    }

    //  BNF: <digit> ::= ``0" | ``1" | ... | ``9".
    //
    //  Parses the next digit <digit> in a string.
    //  getDigit returns a token of type 'TokenType.digit' upon success, and a token of type 'TokenType.not_the_expected'
    //  or 'TokenType.error' upon failure. The access to the position (the nextIndex field of the token) will return the position
    //  corresponding to the next position where to start our parsing after having the token. This won't
    //  advance the position pointer after a failure.
    public static Token getDigit(final String source, final int index) {
        Token result = getCharacter(source, index);

        if (result.type == TokenType.character) {
            char c = result.source.charAt(0);

            if (Character.isDigit(c)) {
                result.type = TokenType.digit;
            } else {
                result.type = TokenType.not_the_expected;
                result.source = "";
                result.nextIndex = index;
            }
        }

        return result;
    }

    //  BNF: <alphanum> ::= <alpha> | <digit>
    public static Token getAlphaNum(final String source, final int index) {
        Token result = getCharacter(source, index);

        if (result.type == TokenType.character) {
            char c = result.source.charAt(0);

            if (Character.isLetter(c) || Character.isDigit(c)) {
                result.type = TokenType.alphanum;
            } else {
                result.type = TokenType.not_the_expected;
                result.source = "";
                result.nextIndex = index;
            }
        }

        return result;
    }

    // BNF: <identifierchar> ::= <alphanum> | '_' | '-'
    public static Token getIdentifierChar(final String source, final int index) {
        Token result = getAlphaNum(source,index);

        // An error here means index is past the end, so there is nothing to retry.
        if (result.type == TokenType.error) return result;

        if (result.type == TokenType.alphanum) {
            result.type = TokenType.identifierchar;
        } else {
            // A failed getAlphaNum leaves nextIndex at index, so the '_' and '-' checks read the
            // same character.
            result = getSpecificCharacter(source,result.nextIndex,'_');

            if (result.type == TokenType.character) {
                result.type = TokenType.identifierchar;
            } else {
                result = getSpecificCharacter(source,result.nextIndex,'-');

                if (result.type == TokenType.character) {
                    result.type = TokenType.identifierchar;
                } else {
                    result.type = TokenType.not_the_expected;
                }
            }
        }

        return result;
    }

    //  BNF: <sign> ::= '+' | '-'
    public static Token getSign(String source, int index) {
        Token result = getCharacter(source, index);

        if (result.type == TokenType.character) {
            if (result.source.equals("+") || result.source.equals("-")) {
                result.type = TokenType.sign;
            } else {
                // Returning not_the_expected at index lets getSignedInt parse an unsigned number
                // from the same position.
                result = new Token(TokenType.not_the_expected, "", index);
            }
        }

        return result;
    }

    //  BNF: <uint> ::= <digit>+
    public static Token getUInt(final String source, int index) {
        Token tmp;
        Token result;

        StringBuilder sb = new StringBuilder();

        // First time --> must be a valid digit
        tmp = getDigit(source,index);
        if (tmp.type == TokenType.digit) {
            sb.append(tmp.source);
            index = tmp.nextIndex;
            result = tmp;
        } else {
            return tmp;
        }

        // Stops at the first non-digit or at end of input. The failing probe is dropped, so result
        // is the last digit token and its nextIndex points just past the number. Example: "123a"
        // at 0 gives "123" with nextIndex 3.
        do {
            tmp = getDigit(source,index);
            if (tmp.type == TokenType.digit) {
                sb.append(tmp.source);
                index = tmp.nextIndex;
                result = tmp;
            }
        } while (tmp.type == TokenType.digit);

        result.source = sb.toString();
        result.type = TokenType.uint;

        return result;
    }

    //  BNF: <identifier> ::= <identifierchar>+
    public static Token getIdentifier(final String source, int index) {
        Token tmp;
        Token result;

        StringBuilder sb = new StringBuilder();

        // The first character must satisfy this
        tmp = getIdentifierChar(source,index);
        if (tmp.type == TokenType.identifierchar) {
            sb.append(tmp.source);
            index = tmp.nextIndex;
            result = tmp;
        } else {
            return tmp;
        }

        // Stops at the first character that is not a letter, digit, '_' or '-'.
        do {
            tmp = getIdentifierChar(source, index);
            if (tmp.type == TokenType.identifierchar) {
                sb.append(tmp.source);
                index = tmp.nextIndex;
                result = tmp;
            }
        } while (tmp.type == TokenType.identifierchar);

        result.source = sb.toString();
        result.type = TokenType.identifier;

        return result;
    }

    //  BNF: <signedint> ::= <sign>? <uint>
    public static Token getSignedInt(final String source,final int index) {
        Token tmp;
        int newindex = index;

        StringBuilder sb = new StringBuilder();

        tmp = getSign(source,newindex);

        // At end of input there is no number to read, so the error is passed on.
        if (tmp.type == TokenType.error) return tmp;

        if (tmp.type == TokenType.sign) {
            sb.append(tmp.source);
        }

        // Without a sign, tmp is not_the_expected with nextIndex still at index. Example: "-42"
        // gives "-42" with nextIndex 3, and "42" gives "42" with nextIndex 2.
        newindex = tmp.nextIndex;
        tmp = getUInt(source,newindex);

        if (tmp.type == TokenType.uint) {
            sb.append(tmp.source);
            tmp.source = sb.toString();
            tmp.type = TokenType.signedint;
            return tmp;
        } else {
            // A lone sign such as "+x" fails as a whole, with nextIndex back at index.
            tmp.type = TokenType.error;
            tmp.source = "Unable to parse SignedInt";
            tmp.nextIndex = index;
        }

        return tmp;
    }

    ///////////////////////////////
    //  BNF: <floatingpoint> ::= <signedint> ( ``." <uint> )?
    ///////////////////////////////
    public static Token getFloatingPoint(final String source,final int index) {
        Token tmp;
        int newindex = index;
        StringBuilder sb = new StringBuilder();

        // We first extract the signed integer preceeding the floating point
        tmp = getSignedInt(source,newindex);
        if (tmp.type == TokenType.error) return tmp;
        sb.append(tmp.source);
        newindex = tmp.nextIndex;

        // Then we attempt to get a decimal separator after this signed int
        tmp = getSpecificCharacter(source,newindex,'.');
        // We have a decimal separator, let's read the decimal part
        if (tmp.type == TokenType.character) {
            sb.append(tmp.source);
            newindex = tmp.nextIndex;
            tmp = getUInt(source,newindex);

            if (tmp.type == TokenType.uint) {
                sb.append(tmp.source);
            } else {
                // "3.x" fails as a whole rather than returning "3".
                tmp.type = TokenType.error;
                tmp.source = "Malformed decimal part of Float";
                tmp.nextIndex = index;
                return tmp;
            }
        }

        // Example: "-1.25x" at 0 gives "-1.25" with nextIndex 5, and "7" gives "7" with nextIndex
        // 1. No exponent part is accepted.
        tmp.type = TokenType.floatingpoint;
        tmp.source = sb.toString();
        return tmp;
    }

    //  Parses the next character in a string (no matter what type of character it is).
    //  getCharacter returns a token of type 'TokenType.character' upon success, and a token of type 'TokenType.error'
    //  when the index is out of the string. The access to the position (the nextIndex field of the token) will return the position
    //  corresponding to the next position where to start our parsing after having the token. This won't
    //  advance the position pointer after a failure.
    public static Token getCharacter(final String source, final int index) {

        // The only bounds check; every other getter relies on the error token returned here at end
        // of input.
        if ((index >= source.length()) || (index < 0)) {
            return new Token(TokenType.error, "Invalid index " + index,index);
        }

        return new Token(TokenType.character, String.valueOf(source.charAt(index)),index+1);
    }

    //  Returns a token of type 'TokenType.character' upon success (the character at the given position is equal
    //  to the given one), a token of type 'TokenType.not_the_expected' or 'TokenType.error' otherwise.
    //  The nextIndex field of the token is the position where to continue parsing; it is left
    //  at the given index if anything goes wrong.
    public static Token getSpecificCharacter(final String source,final int index,final char c) {
        Token result = getCharacter(source,index);

        if (result.type == TokenType.error) return result;

        if (c == result.source.charAt(0)) {
            return result;
        } else {
            // Unlike getAlpha, source keeps the character that was read.
            result.type = TokenType.not_the_expected;
            result.nextIndex = index;
            return result;
        }
    }
}
