/*
 * Serves client-side translation dictionaries over HTTP. A GET request resolves the language among
 * the localizer's supported locales. Custom locales are read from a file under a folder named by a
 * system property, and other locales come from the injected TranslationsAware. The input stream is
 * opened before the response is built, then copied and closed inside the streaming callback,
 * optionally preceded by JS_CODE so the body can load as a script.
 */
package jetbrains.youtrack.localization.main

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.api.l10n.TranslationsAware
import jetbrains.youtrack.api.l10n.localizer

import mu.KLogging

import org.apache.commons.io.IOUtils
import org.springframework.beans.factory.annotation.Autowired

@Path("/translations")
open class CustomTranslationsResource : Resource {
  @Autowired
  lateinit var translationsAware: TranslationsAware

  companion object : KLogging() {
    const val JS_TYPE = "application/javascript"
    const val JS_CODE = "window.userLangDict.translations="
  }

  @GET
  @Path("/{lang}/{part}/{buildNumber}")
  @Produces("$JS_TYPE;charset=UTF-8", "application/json;charset=UTF-8")
  fun getLangPartBuildNumber(@PathParam("lang") lang: String, @PathParam("part") part: String, @QueryParam("asJS") asJS: Boolean = false): Response {
    // The path segment is uppercased before lookup, so "main" and "MAIN" resolve to the same part.
    val translations = ClientSideTranslationPart.valueOf(part.toUpperCase())
    // Only the language code is compared, ignoring case, and the first supported locale that
    // matches wins; no match yields a 404.
    val targetLocale = (localizer.supportedLocales.find { it.locale.language.equals(lang, true) } ?: throw NotFoundException("Cannot find translation for $lang language."))
    val customLocales = localizer.customLocales
    val localeIsCustom = customLocales.contains(targetLocale)
    val cc = CacheControl().apply {
      // Custom translations are cached for 36000 s and bundled ones for 604800 s; marking the
      // response public lets shared caches store it.
      maxAge = if (localeIsCustom) 36000  /* 10h */ else 604800 /* 7 days */
      isPrivate = false
    }
    // The stream is opened eagerly so that a missing source becomes a 404 before any body is
    // written; any Throwable here is mapped to NotFoundException.
    val customTranslationInputStream = try {
      if (localeIsCustom) {
        getCustomTranslationInputStream(targetLocale.locale, lang, translations)
      } else {
        translationsAware.getInputStreamForBundledLanguage(targetLocale.locale.language)
      }
    } catch (e: Throwable) {
      logger.error(e) { "Failed to open stream to translations for language $lang" }
      throw NotFoundException("Cannot find translation for $lang language.", e)
    }
    val response = Response.ok(StreamingOutput { out ->
      try {
        if (asJS) {
          ByteArrayInputStream(JS_CODE.toByteArray()).use {
            IOUtils.copy(it, out)
          }
        }
        IOUtils.copyLarge(customTranslationInputStream, out)
        out.flush()
      } catch (e: Throwable) {
        logger.error(e) { "Failed to copy stream from translations for language $lang" }
        throw NotFoundException("Cannot load translation for $lang language.", e)
      } finally {
        // The callback owns the stream and closes it whether the copy succeeds or fails.
        customTranslationInputStream.close()
      }
    }).cacheControl(cc).build()
    return response
  }

  private fun getCustomTranslationInputStream(locale: Locale, lang: String, translations: ClientSideTranslationPart): InputStream {
    val folder = File(System.getProperty("jetbrains.mps.webr.i18n.custom-translations"))
    // The path is folder/<Locale.toString()>/<fileName>, for example folder/de_DE/<fileName> for
    // Locale("de", "DE").
    val targetJSON = File(File(folder, "$locale"), translations.fileName)

    if (!targetJSON.exists()) {
      // This NotFoundException is caught and rewrapped by the caller's catch block.
      throw NotFoundException("Cannot find translation for $lang language.")
    }
    return FileInputStream(targetJSON)
  }
}
