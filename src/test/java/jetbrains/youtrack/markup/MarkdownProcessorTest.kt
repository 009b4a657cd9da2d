/*
 * Before each test, a MarkdownProcessingContext and a CurrentUserProvider are registered in a
 * service locator read from a map. The provider's principal manager answers every call with null,
 * so rendering runs as for a reader with no user. The test renders a text holding two lists and a
 * stacktrace fence and compares the full HTML. It then renders the same text again, renders null,
 * renders with the last three flags set, and finally strips markup.
 */
package jetbrains.youtrack.markup

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.IServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy

/** Markdown of an anonymous reader: checklists, stack trace blocks, escaped raw HTML, and the plain text of a markup. */
class MarkdownProcessorTest {
    /**
     * reified gives the interface class at run time. crossinline is needed because answer is
     * called inside the invocation handler lambda, not directly in the inline body.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args) } as T

    @Before
    fun beans() {
        val beans = mapOf(
                "markdownProcessingContext" to MarkdownProcessingContext(),
                "currentUser" to CurrentUserProvider().apply { setPrincipalManager(proxy<PrincipalManager> { _, _ -> null }) })
        // Lookups go to the map, so an unknown bean name gives null and beanDefined is false for
        // it.
        ServiceLocator.init(proxy<IServiceLocator> { name, args ->
            when (name) {
                "getBean", "getOptionalBean" -> beans[args!![0]]
                "beanDefined" -> beans.containsKey(args!![0])
                else -> null
            }
        })
    }

    @Test
    fun checklistsStacktracesAndRawHtml() {
        // Only the "-" items with "[x]" or "[ ]" are expected to become checkboxes. The "*" item
        // keeps "[ ]" as text, and "<b>" is expected to be escaped.
        val text = "- [x] done\n- [ ] todo\n\n* [ ] not a checklist\n* plain <b>\n\n" +
                "```stacktrace\njava.lang.IllegalStateException: boom\n\tat a.B.c(B.java:10)\n```"
        val processor = MarkdownProcessor()
        val frame = "\t<span class=\"wiki-exception-line-start\">at</span> a.B.c(<a class=\"dsLink\" txt=\"a/B.java\" " +
                "data-file-path=\"a/B.java\" lne=\"10\" data-line-number=\"10\">B.java:10</a>)\n</pre></div>\n</div>"
        val html = processor.render(text, null, false, false, false, false)
        assertEquals("<div class=\"wiki text common-markdown\"><ul class=\"markdown-checkbox-list\">\n" +
                "<li><label><input type=\"checkbox\" data-position=\"0\" checked=\"\"> done</label></li>\n" +
                "<li><label><input type=\"checkbox\" data-position=\"1\"> todo</label></li>\n</ul>\n" +
                "<ul class=\"wiki-list0\">\n<li>[ ] not a checklist</li>\n<li>plain &lt;b&gt;</li>\n</ul>\n" +
                "<div class=\"wiki-exception-wrapper\"><span class=\"wiki-plus\" onclick=\"WikiUtil.wikiCollapse(this)\"></span>" +
                "<pre class=\"wiki-exception-title\">java.lang.IllegalStateException: boom</pre><span class=\"wiki-hellip\">&hellip;</span>" +
                "<pre class=\"wiki-exception wiki-hidden\">java.lang.IllegalStateException: boom\n" + frame, html)
        // checkbox positions count from 0 again in every render
        assertEquals(html, processor.render(text, null, false, false, false, false))
        // A null text gives an empty string, without the wrapping div.
        assertEquals("", processor.render(null, null, false, false, false, false))

        // no scripts, no CSS classes, stack traces expanded
        val bare = processor.render(text, null, false, true, true, true)
        // In this variant the lists lose their classes and the checklist no longer carries the
        // markdown-checkbox-list class.
        assertTrue(bare, bare.startsWith("<div class=\"wiki text common-markdown\"><ul>\n<li><label>"))
        assertTrue(bare, bare.contains("</ul>\n<ul>\n<li>[ ] not a checklist</li>"))
        // The expanded form marks the plus with wiki-minus, hides the title instead of the full
        // trace, and drops the onclick handler.
        assertTrue(bare, bare.contains("<div><span class=\"wiki-plus wiki-minus\"></span><pre class=\"wiki-exception-title wiki-hidden\">"))

        // The heading marker, the bold markers and the HTML tag are dropped, and the two lines are
        // joined by a space.
        assertEquals("Title bold x", processor.removeMarkup("# Title\n**bold** <i>x</i>"))
    }
}
