/*
 * Registers command names in the "COMMAND" prefix tree. It adds each predefined command type under
 * its name in the application locale, and each issue link prototype under its outward name and, if
 * directed, its inward name. install() fills the tree from scratch. A listener registered after
 * construction keeps link entries in step with added, updated and removed prototypes, but only
 * once the prefix trees are initialised. toLocale swaps the predefined command names for another
 * locale's names.
 */
package jetbrains.youtrack.commands.impl

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class CommandsInstaller : PrefixTreeInstaller<Any, Any>("COMMAND"), IPrefixTreeInstaller, ITranslator {

    override fun install() {
        addPredefinedCommandTypes()
        addLinkTypes()
    }

    private fun addLinkTypes() = XdIssueLinkPrototype.all().asIterable().forEach { linkTypePrototype ->
        addLinkPrototype(linkTypePrototype, true)
        // Only directed link types get a second, inward entry; undirected ones have one name.
        if (linkTypePrototype.directed) {
            addLinkPrototype(linkTypePrototype, false)
        }
    }

    fun addPredefinedCommandTypes() {
        val newLocale: Locale = ApplicationMetaDataImpl.getLocale()
        addPredefinedCommandTypes(newLocale)
    }

    private fun addPredefinedCommandTypes(newLocale: Locale) {
        val isDefaultLocale = localizationService.isDefaultLocale(newLocale)
        PredefinedCommandType.values().forEach { ct ->
            add("COMMAND", ct.getName(newLocale), CommandType(ct))
            // Outside the default locale the default-locale name is added too, with the second
            // CommandType argument false, so each type is reachable under both names.
            if (!isDefaultLocale) {
                add("COMMAND", ct.getName(LocaleUtil.DEFAULT_LOCALE), CommandType(ct, false))
            }
        }
    }

    /**
     * Names are computed from the locale that ApplicationMetaDataImpl.getLocale() returns at call
     * time, so entries added under any other locale are not matched.
     */
    private fun removePredefinedCommandTypesInCurrentLocale() {
        val isDefaultLocale = localizationService.isDefaultLocale()
        PredefinedCommandType.values().forEach { ct ->
            this.remove("COMMAND", ct.getName(ApplicationMetaDataImpl.getLocale()), getPredicate(ct))
            if (!isDefaultLocale) {
                this.remove("COMMAND", ct.getName(LocaleUtil.DEFAULT_LOCALE), getPredicate(ct))
            }
        }
    }


    @PostConstruct
    fun listen() {
        XdIssueLinkPrototype.addListener(transientEntityStore, object : XdEntityListener<XdIssueLinkPrototype> {

            override fun addedAsync(added: XdIssueLinkPrototype) {
                // Events arriving before the trees are initialised are skipped here; addLinkTypes
                // reads every stored prototype when it runs.
                if (this@CommandsInstaller.prefixTrees.isInited()) {
                    this@CommandsInstaller.addLinkPrototype(added, true)
                    if (added.directed) {
                        this@CommandsInstaller.addLinkPrototype(added, false)
                    }
                }
            }

            override fun updatedAsync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
                if (this@CommandsInstaller.prefixTrees.isInited()) {
                    // The outward entry is replaced only when its presentation name differs
                    // between the old and current snapshots.
                    if (old.sourceToTargetPresentation != current.sourceToTargetPresentation) {
                        this@CommandsInstaller.removeLinkPrototype(old, true)
                        this@CommandsInstaller.addLinkPrototype(current, true)
                    }
                    // The inward name exists only for directed link types
                    if (old.hasChanges(XdIssueLinkPrototype::directed)) {
                        // old holds the previous value: if it was directed, the type has lost its
                        // inward name; otherwise it has just gained one.
                        if (old.directed) {
                            this@CommandsInstaller.removeLinkPrototype(old, false)
                        } else {
                            this@CommandsInstaller.addLinkPrototype(current, false)
                        }
                    } else if (current.directed) {
                        // If the type is still directed, the inward entry is always replaced, even
                        // when its names are unchanged.
                        this@CommandsInstaller.removeLinkPrototype(old, false)
                        this@CommandsInstaller.addLinkPrototype(current, false)
                    }
                }
            }

            // Removal runs synchronously after constraints, unlike the asynchronous add and update
            // handlers.
            override fun removedSyncAfterConstraints(removed: XdIssueLinkPrototype) {
                if (this@CommandsInstaller.prefixTrees.isInited()) {
                    this@CommandsInstaller.removeLinkPrototype(removed, true)
                    if (removed.directed) {
                        this@CommandsInstaller.removeLinkPrototype(removed, false)
                    }
                }
            }

        })
    }


    override fun getOrdinal(): Int {
        return 100
    }

    /**
     * The entries for the current locale are removed first, so the target locale's names never sit
     * beside the old ones.
     */
    override fun toLocale(fromLocale: Locale, locale: Locale) {
        removePredefinedCommandTypesInCurrentLocale()
        addPredefinedCommandTypes(locale)
    }

    private fun addLinkPrototype(prototype: XdIssueLinkPrototype,
                                 outward: Boolean) {
        // For example, raw name a with presentation b adds a with the third CommandType argument
        // true, then b; if both equal a, only a is added.
        val translated = isTranslated(prototype, outward)
        add("COMMAND",
                if (outward) prototype.sourceToTarget else prototype.targetToSource,
                CommandType(prototype.entity, outward, !translated))
        if (translated) {
            add("COMMAND",
                    if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    CommandType(prototype.entity, outward))
        }
    }

    private fun isTranslated(prototype: XdIssueLinkPrototype, outward: Boolean): Boolean {
        return if (outward) {
            prototype.sourceToTargetPresentation != prototype.sourceToTarget
        } else {
            prototype.targetToSourcePresentation != prototype.targetToSource
        }
    }

    private fun removeLinkPrototype(prototype: XdIssueLinkPrototype,
                                    outward: Boolean) {
        val translated = isTranslated(prototype, outward)
        // One predicate built from entity and direction matches both the raw-name and the
        // presentation-name entries.
        val predicate = CommandType.createPredicate(prototype.entity, outward)
        remove("COMMAND",
                if (outward) prototype.sourceToTarget else prototype.targetToSource,
                predicate)
        if (translated) {
            remove("COMMAND",
                    if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    predicate)
        }
    }

    /**
     * The cast throws ClassCastException if a value under this name is not a CommandType.
     */
    private fun getPredicate(pct: PredefinedCommandType): IPredicate<Any> = object : IPredicate<Any> {
        override fun matches(value: Any?): Boolean {
            val type = value as CommandType
            return type.isPredefined && type.predefinedCommandType == pct
        }

    }
}
