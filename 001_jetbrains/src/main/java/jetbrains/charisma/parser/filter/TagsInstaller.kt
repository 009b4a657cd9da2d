/*
 * Registers issue tag names under the TAG keyword for the query parser, along with the locale's
 * "no tag" and "untagged" words and the star tag name. install loads the explicit tags first and
 * then the locale-specific entries. toLocale removes the entries built for the old locale before
 * it installs those for the new one. listen hooks this object to XdIssueTag, and addedAsync and
 * remove pass only explicit tags on to the base class.
 */
package jetbrains.charisma.parser.filter

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.parser.filter.TagPrefixTreeCreator.Companion.TAG
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssueTag

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
class TagsInstaller : XdSpaceSeparatedInstaller<XdIssueTag>(TAG), IPrefixTreeInstaller, ITranslator {

    /**
     * A new predicate is built on each access; it accepts only UntaggedFieldValue entries and is
     * passed to the keyword removals below.
     */
    private val predicate: IPredicate<BaseFieldValue<XdIssueTag>> get() = IPredicate { it is UntaggedFieldValue }

    @PostConstruct
    override fun listen() {
        // Runs after Spring injection and registers this object as a listener on XdIssueTag in the
        // legacy store.
        XdIssueTag.addListener(LegacyStoreContainer.store, this)
    }

    override fun install() {
        // Only explicit tags are installed here; the star tag is added separately by name through
        // installImplicitTag.
        super.install(XdIssueTag.all().asIterable().filter { it.isExplicit })
        installUntaggedInLocale(localizer.serverLocale)
    }

    private fun installUntaggedInLocale(locale: Locale) {
        // The "no tag" value is built first because the "untagged" value takes it as its
        // categorized synonym, so both words lead to the same value.
        val severalTags = UntaggedFieldValue(localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", locale), null)
        add(TAG, localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", locale), severalTags)
        add(TAG, localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.untagged", locale), UntaggedFieldValue(localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.untagged", locale), severalTags))
        val tagStarName = starService.getStarNameInLocale(locale)
        installImplicitTag(tagStarName)
        // In the server locale nothing is renamed, since the star name there already matches
        // getStarName.
        if (locale != localizer.serverLocale) {
            // Star tags still named in the server locale get the name for this locale
            XdIssueTag.query(XdIssueTag::name eq starService.getStarName()).asIterable().forEach {
                it.name = tagStarName
            }
        }
    }

    override fun getOrdinal() = 100

    /**
     * The removals use fromLocale strings because the entries were registered under the old words;
     * only then are the new locale's words installed.
     */
    override fun toLocale(fromLocale: Locale, locale: Locale) {
        remove(TAG, localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", fromLocale), predicate)
        remove(TAG, localizer.getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.untagged", fromLocale), predicate)
        removeImplicitTag(starService.getStarNameInLocale(fromLocale))
        installUntaggedInLocale(locale)
    }

    /**
     * Unlike toLocale, the words here come from localizedMsg and getStarName rather than from an
     * explicit locale.
     */
    fun uninstall() {
        remove(TAG, localizer.localizedMsg("jetbrains.yoturack.keyword_installer.tags.no_tag"), predicate)
        remove(TAG, localizer.localizedMsg("jetbrains.yoturack.keyword_installer.tags.untagged"), predicate)
        removeImplicitTag(starService.getStarName())
    }

    override fun getOption(entity: XdIssueTag): String {
        return entity.name
    }

    /**
     * matchingStart is passed through unchanged to the TagFieldValue.
     */
    override fun createFieldValue(entity: XdIssueTag, matchingStart: Int): BaseFieldValue<XdIssueTag> {
        return TagFieldValue(entity, matchingStart)
    }

    /**
     * Implicit tags are skipped, so they enter the tree only through installImplicitTag.
     */
    override fun addedAsync(added: XdIssueTag) {
        if (added.isExplicit) {
            super.addedAsync(added)
        }
    }

    override fun remove(entity: XdIssueTag) {
        if (entity.isExplicit) {
            super.remove(entity)
        }
    }

    fun installImplicitTag(name: String) {
        add(TAG, name, TagFieldValueSelector(name, 0))
    }

    fun removeImplicitTag(name: String) {
        // The removal is by name alone with a null predicate, unlike the untagged removals, which
        // pass a predicate.
        remove(TAG, name, null)
    }
}
