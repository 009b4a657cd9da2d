/*
 * A commonmark custom block for a stack-trace file reference: it turns a dotted class name into a
 * slash-separated source path and builds link text and link attributes from it.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.CustomBlock

class ExceptionFilePath(val packageName: String, val fullPrefix: String, val lineNumber: String, val fileName: String, val extension: String) : CustomBlock() {
    val linkAttributes: Map<String, String>
        get() {
            val filePath = filePath
            // The path and line number each appear under two attribute keys.
            return mapOf("class" to "dsLink", "txt" to filePath, "data-file-path" to filePath, "lne" to lineNumber, "data-line-number" to lineNumber)
        }

    val filePath: String
        get() {
            // For packageName "com.example.Foo$Inner." the cut is at the first '$', giving
            // "com/example/Foo.kt" for extension "kt".
            val dollar = packageName.indexOf('$')
            // With no '$', the cut is at the last '.', so "com.example.Foo.run" gives
            // "com/example/Foo"; a name with neither character makes end -1 and substring throws.
            val end = if (dollar >= 0) dollar else packageName.lastIndexOf('.')
            return "" + packageName.substring(0, end).replace('.', '/') + '.' + extension
        }

    val linkText: String
        get() = "$fileName.$extension:$lineNumber"
}
