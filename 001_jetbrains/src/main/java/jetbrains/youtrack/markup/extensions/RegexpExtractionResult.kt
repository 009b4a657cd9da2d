package jetbrains.youtrack.markup.extensions

/**
 * A piece of text a RegexpExtractor found: the extracted text, and where the whole match starts
 * and ends in the input.
 */
open class RegexpExtractionResult(val extracted: String, val start: Int, val end: Int) {
    operator fun component1() = extracted
    operator fun component2() = start
    operator fun component3() = end
}
