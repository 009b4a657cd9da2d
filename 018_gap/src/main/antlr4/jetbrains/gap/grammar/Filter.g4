/*
 * Filter query language: "state: Open, Fixed and not (#Unresolved or text words)",
 * "tag(name: foo, owner: me)", "created: 2017-01-01 .. {Next week}", "\"a phrase\"".
 *
 * Field, tuple and hash values are checked against the name contexts the parser is given
 * (FilterQuery sets them): fieldName.valid and fieldValue.valid say whether the context knows the
 * name or accepts the value. Values are unquoted: "a b" and {a b} both give the value a b.
 */
grammar Filter;

@parser::members {
    /** Names of fields and the values each accepts. */
    public jetbrains.gap.filter.query.context.FieldNameContext fieldNameContext;
    /** Names of tuples (subqueries) and the fields each takes. */
    public jetbrains.gap.filter.query.context.TupleNameContext tupleNameContext;

    /** Field name under which hash values (#value) are looked up. */
    public static final String HASH_FIELD_NAME = "#";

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

    private static boolean isValidName(jetbrains.gap.filter.query.context.NameContext context, String name) {
        return context != null && name != null && context.isValid(name);
    }

    private static boolean isValidValue(jetbrains.gap.filter.query.context.execute.FieldValueContext<?> context, String value) {
        return context != null && value != null && context.isValid(value);
    }

    private jetbrains.gap.filter.query.context.execute.FieldValueContext<?> fieldValueContext(String fieldName) {
        return fieldNameContext == null || fieldName == null ? null : fieldNameContext.getFieldValueContext(fieldName);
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
    : fieldName[fieldNameContext] COLON values+=valueSpec[fieldValueContext($fieldName.value)]
      (COMMA values+=valueSpec[fieldValueContext($fieldName.value)])*
    ;

valueSpec[jetbrains.gap.filter.query.context.execute.FieldValueContext<?> context]
    : rangeLeft=fieldValue[$context] RANGE rangeRight=fieldValue[$context]   # RangeValue
    | fieldValue[$context]                                                  # SingleValue
    ;

hashValue
    : HASH fieldValue[fieldValueContext(HASH_FIELD_NAME)]
    ;

// Each tuple gets its own field context from the tuple name context; every complete field is
// added to it, so later fields are checked against the executors still matching.
tuple
    locals [jetbrains.gap.filter.query.context.TupleContext fieldsContext]
    : tupleName=fieldName[tupleNameContext]
      {
        $fieldsContext = tupleNameContext == null || $tupleName.value == null ? null : tupleNameContext.getFieldNameContext($tupleName.value);
      }
      LPAREN fields+=tupleField[$fieldsContext] (COMMA fields+=tupleField[$fieldsContext])* RPAREN
    ;

tupleField[jetbrains.gap.filter.query.context.TupleContext context]
    : fieldName[$context] COLON fieldValue[$context == null || $fieldName.value == null ? null : $context.getFieldValueContext($fieldName.value)]
      {
        if ($context != null && $fieldName.value != null && $fieldValue.value != null) {
            $context.addField($fieldName.value, $fieldValue.value);
        }
      }
    ;

fieldName[jetbrains.gap.filter.query.context.NameContext context] returns [String value, boolean valid]
    : t=(Text | StringLiteral | Range)
      {
        $value = unquote($t.text);
        $valid = isValidName($context, $value);
      }
    ;

fieldValue[jetbrains.gap.filter.query.context.execute.FieldValueContext<?> context] returns [String value, boolean valid]
    : t=(Text | StringLiteral | Range)
      {
        $value = unquote($t.text);
        $valid = isValidValue($context, $value);
      }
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
