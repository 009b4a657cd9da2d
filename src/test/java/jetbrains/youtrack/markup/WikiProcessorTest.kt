package jetbrains.youtrack.markup

import org.junit.Assert.assertEquals
import org.junit.Test

/** The older wiki markup of issue texts: blocks, headings, inline markup, escaping, and its plain text. */
class WikiProcessorTest {
    @Test
    fun wikiMarkupRendersAndStrips() {
        val text = "=Title=\n*bold* a<b\n!shot.png!\n{code}\n*raw* <i>\n{code}\n{quote}\nsaid\n{quote}\n{noformat}\nopen"
        val processor = WikiProcessor()
        // an unclosed block tag stays text; lines of text are joined by line breaks
        assertEquals("<div class=\"wiki text\"><h1>Title</h1><strong>bold</strong> a&lt;b<br/>\n<img src=\"shot.png\"/>" +
                "<pre><code>*raw* &lt;i&gt;</code></pre><blockquote>said</blockquote>{noformat}<br/>\nopen</div>\n",
                processor.render(text, null, false, true, false))
        assertEquals("Title\nbold a<b\n\n*raw* <i>\nsaid\n{noformat}\nopen", processor.removeMarkup(text))
    }
}
