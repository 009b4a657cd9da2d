/*
 * Turns a parsed search-request tree back into query text for a given locale. The public entry
 * takes the first "body" child and walks down through or-expressions, and-expressions, operands,
 * terms and items. Every level appends to one shared StringBuilder instead of returning strings.
 * The words for or, and, asc and desc come from the "localizer" bean for the requested locale each
 * time they are needed. The generic join helper writes separators between rendered children, and
 * value identifiers are wrapped in braces when isComplexIdentifier flags them.
 */
package jetbrains.youtrack.search.parser;

import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RenderingUtil {
    /**
     * A null tree yields null rather than an empty string; otherwise rendering uses the
     * application's locale.
     */
    public static String print(ASTNode node) {
        if (node == null) {
            return null;
        }
        return print(node, ApplicationMetaDataImpl.getLocale());
    }

    public static String print(ASTNode node, final Locale locale) {
        StringBuilder result = new StringBuilder();
        // Only the first "body" child is rendered; printOrExpression recurses down from there.
        printOrExpression(Sequence.fromIterable(ASTNode.getChildren(node, "body")).first(), result, locale);
        return result.toString();
    }

    private static void printOrExpression(ASTNode node, StringBuilder result, final Locale locale) {
        // And-expressions are joined by a space, the localized "or" word and another space, giving
        // output shaped like "a or b".
        join(node.children(SearchRequestParser.AND_EXPRESSION), result, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
            public void invoke(StringBuilder result, ASTNode node) {
                printAndExpression(node, result, locale);
            }
        }, " ", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.or", locale, new Object[0]), " ");
    }

    private static void printAndExpression(ASTNode node, StringBuilder result, final Locale locale) {
        // Same pattern one level down: operands are separated by the localized "and" word with a
        // space on each side.
        join(node.children(SearchRequestParser.AND_OPERAND), result, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
            public void invoke(StringBuilder result, ASTNode node) {
                printAndOperand(node, result, locale);
            }
        }, " ", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.and", locale, new Object[0]), " ");
    }

    private static void printAndOperand(ASTNode node, StringBuilder result, final Locale locale) {
        // An operand holds either a term or a nested orExpression, and the absence of a term
        // selects the parenthesized branch. That branch recurses back into printOrExpression, so
        // nesting depth in the output follows the tree.
        ASTNode term = Sequence.fromIterable(ASTNode.getChildren(node, "term")).first();
        if (term != null) {
            printTerm(term, result, locale);
        } else {
            result.append(LiteralUtils.getLeftParenthesis());
            printOrExpression(Sequence.fromIterable(ASTNode.getChildren(node, "orExpression")).first(), result, locale);
            result.append(LiteralUtils.getRightParenthesis());
        }
    }

    private static void printTerm(ASTNode node, StringBuilder result, final Locale locale) {
        // Items that carry a "space" child are filtered out before joining, so whitespace tokens
        // from the parse are not rendered; the remaining items are joined by single spaces.
        join(Sequence.fromIterable(ASTNode.getChildren(node, "item")).where(new IWhereFilter<ASTNode>() {
            public boolean accept(ASTNode it) {
                return Sequence.fromIterable(ASTNode.getChildren(it, "space")).isEmpty();
            }
        }), result, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
            public void invoke(StringBuilder result, ASTNode node) {
                // Each item wraps its real content as its first child, and that child is what
                // printItem dispatches on.
                printItem(Sequence.fromIterable(node.children()).first(), result, locale);
            }
        }, " ");
    }

    private static void printItem(ASTNode node, StringBuilder result, final Locale locale) {
        ASTNode calculatedNode = node;
        // Dispatch is by node type. A node matching none of the branches appends nothing, and join
        // then writes no separator on its account.
        if (calculatedNode.hasType(TextParser.QUOTED_TEXT)) {
            TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) calculatedNode;
            result.append("\"").append(quotedText.queryWord).append("\"");
        } else if (calculatedNode.hasType(TextParser.NEGATIVE_TEXT)) {
            final ASTNode negativeText = calculatedNode;
            result.append("-");
            // Negative text is a "-" followed by its quotedText child rendered through this same
            // method, giving output like -"foo bar".
            printItem(Sequence.fromIterable(ASTNode.getChildren(negativeText, "quotedText")).first(), result, locale);
        } else if (calculatedNode.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
            final ASTNode positiveAloneValue = calculatedNode;
            result.append("#");
            // The value sits one level deeper, under a "value" child of the "value" child; it is
            // prefixed with "#".
            print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(positiveAloneValue, "value"), "value")).first(), result, locale);
        } else if (calculatedNode.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
            final ASTNode negativeAloneValue = calculatedNode;
            result.append("-");
            print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(negativeAloneValue, "value"), "value")).first(), result, locale);
        } else if (calculatedNode.hasType(SearchRequestParser.CATEGORIZED)) {
            final ASTNode categorized = calculatedNode;
            // Writes the field alias, a colon and a space. The sort, has and value lists are then
            // written one after another with nothing between them. Each list is the head children
            // followed by the tail children, joined by a comma and a space.
            result.append(((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).fieldAlias).append(":").append(" ");
            join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "tail"))), result, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.SortPairASTNode>() {
                public void invoke(StringBuilder result, PredefinedParser.SortPairASTNode node) {
                    print(node, result, locale);
                }
            }, ",", " ");
            join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "tail"))), result, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.HasFieldASTNode>() {
                public void invoke(StringBuilder result, PredefinedParser.HasFieldASTNode node) {
                    print(node, result, locale);
                }
            }, ",", " ");
            join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail"))), result, new _FunctionTypes._void_P2_E0<StringBuilder, CategoryParser.CategoryValueASTNode>() {
                public void invoke(StringBuilder result, CategoryParser.CategoryValueASTNode node) {
                    print(node, result, locale);
                }
            }, ",", " ");
        } else if (calculatedNode.hasType(SearchRequestParser.ISSUE)) {
            final SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) calculatedNode;
            // An issue renders as its value alone, with no prefix.
            print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(issue, "value")).first(), result, locale);
        } else if (calculatedNode.hasType(TextParser.TEXT)) {
            TextParser.TextASTNode text = (TextParser.TextASTNode) calculatedNode;
            // Plain text is written exactly as it was parsed.
            result.append(text.queryWord);
        }
    }

    /**
     * Public entry for rendering a single item with the application's locale.
     */
    public static void printItem(ASTNode node, StringBuilder result) {
        printItem(node, result, ApplicationMetaDataImpl.getLocale());

    }

    private static void print(final ValueParser.ValueASTNode value, StringBuilder result, final Locale locale) {
        // Example: "In Progress" contains a space, so it renders as {In Progress}, while "Open"
        // renders bare. A null or empty identifier is not complex, so nothing at all is appended.
        final boolean isValueComplex = isComplexIdentifier(value.identifier);
        if (isValueComplex) {
            result.append("{");
        }
        if (RenderingUtil.isNotEmpty_1k6y4n_a0c0i(value.identifier)) {
            result.append(value.identifier);
        }
        if (isValueComplex) {
            result.append("}");
        }
    }


    private static void print(final PredefinedParser.SortPairASTNode node, StringBuilder result, final Locale locale) {
        print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "value")).first(), result, locale);
        // The direction child "d" is optional. When it is present, a space and the localized asc
        // or desc word follow the value.
        PredefinedParser.SortDirASTNode dir = (PredefinedParser.SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "d")).first();
        if (dir != null) {
            result.append(" ").append(
                    dir.asc ?
                            ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.asc", locale, new Object[0]) :
                            ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.desc", locale, new Object[0])
            );
        }
    }

    private static void print(final PredefinedParser.HasFieldASTNode node, StringBuilder result, final Locale locale) {
        // A negated field (pos false) is prefixed with "-".
        if (!node.pos) {
            result.append("-");
        }
        print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "value")).first(), result, locale);
    }

    private static void print(final CategoryParser.CategoryValueASTNode node, StringBuilder result, final Locale locale) {
        if (!node.pos) {
            result.append("-");
        }

        // The left value is always rendered. The right value is looked up through rangeEnd and
        // rightValue, and a range such as 1 .. 5 appears only when it exists.
        print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "leftValue"), "value")).first(), result, locale);
        ValueParser.ValueASTNode rangeRight = (ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(node, "rangeEnd"), "rightValue"), "value")).first();
        if (rangeRight != null) {
            result.append(" ").append("..").append(" ");
            print(rangeRight, result, locale);
        }
    }

    // Separators are written only when the previous element actually appended something.
    private static <T> void join(Iterable<T> value, StringBuilder result, _FunctionTypes._void_P2_E0<? super StringBuilder, ? super T> fun, String... separator) {
        // len holds the buffer length before the previous element was written, so a separator goes
        // in only if that element grew the buffer. This also means no leading separator appears
        // even when result already had text. Trace with " " and elements writing "x", nothing,
        // "y": no separator before x; one before the empty element, after which len is reset; none
        // before y, giving "x y".
        int len = result.length();
        for (T v : Sequence.fromIterable(value)) {
            // The null check covers a caller passing an explicit null array for the varargs.
            if (len < result.length() && separator != null) {
                for (String s : separator) {
                    result.append(s);
                }
            }
            // len is taken after any separator, so an element that writes nothing leaves the
            // length unchanged and blocks the next separator.
            len = result.length();
            fun.invoke(result, v);
        }
    }

    /**
     * An identifier counts as complex if it contains a space anywhere or starts with one of the
     * listed characters. Example: "-foo" and "a b" are complex, "foo-bar" is not, and null or
     * empty is not.
     */
    public static boolean isComplexIdentifier(String identifier) {
        if (isEmpty_1k6y4n_a0a0n(identifier)) {
            return false;
        }

        if (identifier.indexOf(' ') >= 0) {
            return true;
        }

        char c = identifier.charAt(0);
        return c == '-' || c == '{' || c == '"' || c == ',' || c == '.' || c == ':' || c == '#';
    }

    /**
     * True only for a non-null string of length at least one.
     */
    public static boolean isNotEmpty_1k6y4n_a0c0i(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * True for null or zero length; isComplexIdentifier uses it so that charAt(0) is never reached
     * on an empty string.
     */
    public static boolean isEmpty_1k6y4n_a0a0n(String s) {
        return s == null || s.length() == 0;
    }

}
