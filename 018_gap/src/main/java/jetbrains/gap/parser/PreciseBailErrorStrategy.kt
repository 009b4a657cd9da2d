/*
 * Turns any syntax error into an immediate abort. Both recovery hooks record the error on the
 * current rule context and on every enclosing one, then throw a ParseCancellationException whose
 * message is built from the parser's state by the supplied function.
 */
package jetbrains.gap.parser

import org.antlr.v4.runtime.BailErrorStrategy
import org.antlr.v4.runtime.InputMismatchException
import org.antlr.v4.runtime.Parser
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.misc.ParseCancellationException

class PreciseBailErrorStrategy(val getErrorMessage: (Parser) -> String) : BailErrorStrategy() {
    override fun recover(recognizer: Parser, e: RecognitionException) {
        recognizer.context.setHierarchyException(e)
        throw ParseCancellationException(getErrorMessage(recognizer), e)
    }

    /**
     * Called on a single-token mismatch. It builds its own InputMismatchException because none is
     * passed in, and it never returns a token.
     */
    override fun recoverInline(recognizer: Parser): Token {
        val e = InputMismatchException(recognizer)
        recognizer.context.setHierarchyException(e)
        throw ParseCancellationException(getErrorMessage(recognizer), e)
    }

    /**
     * Yields this context, then each parent in turn, stopping at the first parent that is null or
     * not a ParserRuleContext.
     */
    private fun ParserRuleContext.ancestors() = generateSequence(this) { it.parent as? ParserRuleContext }

    private fun ParserRuleContext.setHierarchyException(e: RecognitionException) {
        ancestors().forEach {
            it.exception = e
        }
    }
}
