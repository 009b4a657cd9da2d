/*
 * Filter query language: "state: Open, Fixed and not (#Unresolved or text words)",
 * "tag(name: foo, owner: me)", "created: 2017-01-01 .. {Next week}", "\"a phrase\"".
 *
 * Values are unquoted: "a b" and {a b} both give the value a b. fieldName.valid and
 * fieldValue.valid say whether the name is known and the value accepted where they stand;
 * FilterQuery sets them from its name contexts once the query is parsed.
 */
grammar Filter;

@parser::members {
    /** Strips the quotes of a string literal or the braces of a braced value; an unclosed one keeps its tail. */
    public static String unquote(String text) {
        if (text == null || text.isEmpty()) return text;
        char first = text.charAt(0);
        if (first == '"') {
            int end = text.length() > 1 && text.endsWith("\"") && !text.endsWith("\\\"") ? text.length() - 1 : text.length();
            StringBuilder sb = new StringBuilder(end);
            for (int i = 1; i < end; i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < end) {
                    c = text.charAt(++i);
                }
                sb.append(c);
            }
            return sb.toString();
        }
        if (first == '{') {
            int end = text.endsWith("}") ? text.length() - 1 : text.length();
            return text.substring(1, end).trim();
        }
        return text;
    }
}

filter
    : expr EOF
    ;

// Earlier alternatives bind tighter: not, then parentheses, then and, then or.
expr
    : NOT expr                          # NotExpression
    | LPAREN expr RPAREN                # ParenExpression
    | expr AND expr                     # AndExpression
    | expr OR expr                      # OrExpression
    | operands+=operand+                # OperandExpression
    ;

operand
    : field                             # FieldOperand
    | tuple                             # TupleOperand
    | hashValue                         # HashOperand
    | phrase                            # PhraseOperand
    | text                              # TextOperand
    ;

field
    : fieldName COLON values+=valueSpec (COMMA values+=valueSpec)*
    ;

valueSpec
    : rangeLeft=fieldValue RANGE rangeRight=fieldValue   # RangeValue
    | fieldValue                                         # SingleValue
    ;

hashValue
    : HASH fieldValue
    ;

tuple
    : tupleName=fieldName LPAREN fields+=tupleField (COMMA fields+=tupleField)* RPAREN
    ;

tupleField
    : fieldName COLON fieldValue
    ;

fieldName returns [String value, boolean valid]
    : t=(Text | StringLiteral | Range) { $value = unquote($t.text); }
    ;

fieldValue returns [String value, boolean valid]
    : t=(Text | StringLiteral | Range) { $value = unquote($t.text); }
    ;

phrase returns [String value]
    : StringLiteral { $value = unquote($StringLiteral.text); }
    ;

text returns [String value]
    : Text { $value = $Text.text; }
    ;

NOT : [nN][oO][tT] ;
AND : [aA][nN][dD] ;
OR : [oO][rR] ;
LPAREN : '(' ;
RPAREN : ')' ;
COLON : ':' ;
COMMA : ',' ;
HASH : '#' ;
RANGE : '..' ;

// Unclosed literals are still tokens, so a query being typed keeps its shape for suggestions.
StringLiteral : '"' ( '\\' . | ~["\\] )* '"'? ;
Range : '{' ~[}]* '}'? ;

// A word; single dots may occur inside it ("1.0"), two dots are the range operator.
Text : TextChar+ ( '.' TextChar+ )* ;

fragment TextChar : ~[ \t\r\n\u000C():,#"{}.] ;

WS : [ \t\r\n\u000C]+ -> skip ;
