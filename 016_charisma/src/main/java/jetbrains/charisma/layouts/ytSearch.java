/*
 * Writes an OpenSearch description document into the given text builder so a browser can offer
 * issue search as a search engine. The root element's children are indented by raising the
 * builder's indent after the opening tag and lowering it before the closing tag. The values
 * computed at run time are the icon size, the icon address and the search URL template, and each
 * passes through HtmlStringUtil.html before it is appended.
 */
package jetbrains.charisma.layouts;

import jetbrains.mps.webr.openSearch.runtime.OpenSearchTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ytSearch extends OpenSearchTemplate {
  public void renderOpenSearch(TBuilderContext context) {

    context.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    context.appendIndent();
    context.append("<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">");
    context.appendNewLine();
    // Must be matched by the decreaseIndent before the closing tag, or later output in the same
    // context keeps the extra indent.
    context.increaseIndent();

    context.appendIndent();
    context.append("<ShortName>YouTrack</ShortName>");
    context.appendNewLine();

    context.appendIndent();
    context.append("<Description>Search issues in YouTrack</Description>");
    context.appendNewLine();

    context.appendIndent();
    context.append("<Image width=\"");
    context.append(HtmlStringUtil.html(16));
    context.append("\" height=\"");
    context.append(HtmlStringUtil.html(16));
    context.append("\" type=\"image/x-icon\">");
    context.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/favicon.ico", true)));
    context.append("</Image>");
    context.appendNewLine();

    context.appendIndent();
    context.append("<Url type=\"text/html\" template=\"");
    // The q parameter carries the literal {searchTerms} placeholder, which OpenSearch clients
    // replace with the user's query when they build the search request.
    context.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{
        new QueryParameter("q", "{searchTerms}", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), false)
    })));
    context.append("\"/>");
    context.appendNewLine();

    context.appendIndent();
    context.append("<InputEncoding>UTF-8</InputEncoding>");
    context.appendNewLine();

    context.decreaseIndent();
    context.appendIndent();
    context.append("</OpenSearchDescription>");
    context.appendNewLine();
  }
}
