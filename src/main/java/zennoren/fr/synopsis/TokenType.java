package zennoren.fr.synopsis;

/*
    Following elements are used by the parser
 */
// The different types of Tokens
enum TokenType
{
    identifier,
    arraysize,
    floatingpoint,
    signedint,
    uint,
    identifierchar,
    alphanum,
    alpha,
    digit,
    sign,
    character,
    // Special tokens
    error,
    not_the_expected
}
