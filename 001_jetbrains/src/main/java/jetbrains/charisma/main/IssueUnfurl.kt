/*
 * Renders a static HTML page whose Open Graph and description meta tags give a link preview of an
 * issue. create copies the issue's URL, title, the application name and a description from
 * IssueFieldsDecorator into the instance. The class-wide CONTENTS template, built once,
 * interleaves fixed markup with lambdas that read those fields when the page is written.
 */
package jetbrains.charisma.main

import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream

import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator
import jetbrains.charisma.staticContent.ContentItem
import jetbrains.charisma.staticContent.StaticContentWriter
import jetbrains.charisma.staticContent.staticContent
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.persistent.XdIssue

/**
 * The constructor is private, so instances come only from create, and each one holds just the four
 * strings the template reads.
 */
class IssueUnfurl private constructor(
        ctx: AsyncContext,
        out: ServletOutputStream,
        val url: String,
        val title: String,
        val siteName: String,
        val description: String
) : StaticContentWriter<IssueUnfurl>(ctx, out, CONTENTS) {

    companion object {
        fun create(async: AsyncContext, out: ServletOutputStream, issue: XdIssue) = IssueUnfurl(
                async, out, issue.getUrl(), issue.title, centralManager.applicationName,
                IssueFieldsDecorator.getUnfurlDescription(issue.entity))

        /**
         * str pieces are fixed text and dyn pieces call back into the instance being written, so
         * this one array serves every issue; the description is written twice, once for
         * og:description and once for the plain description tag.
         */
        private val CONTENTS: Array<ContentItem<IssueUnfurl>> = staticContent {
            str("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"><title>YouTrack issue</title>")
            str("\n    <meta property=\"og:type\" content=\"article\"/>")
            str("\n    <meta property=\"og:url\" content=\"")
            dyn { it.url }
            str("\"/>\n    <meta property=\"og:title\" content=\"")
            dyn { it.title }
            str("\"/>\n    <meta property=\"og:site_name\" content=\"")
            dyn { it.siteName }
            str("\"/>\n    <meta property=\"og:description\" content=\"")
            dyn { it.description }
            str("\"/>\n    <meta name=\"description\" content=\"")
            dyn { it.description }
            str("\"/>\n</head><body></body></html>\n")
        }
    }
}
