/*
 * Keeps the SAVED_QUERY keyword tree filled with saved queries, using each name as the key, so a
 * search can refer to them. install() loads every existing saved query. listen() runs once Spring
 * has built the bean and registers this installer for saved-query changes in the transient entity
 * store. Each entry becomes a SavedQueryFieldValue.
 */
package jetbrains.charisma.persistent.issueFolders

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.persistent.XdSavedQuery

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

import jetbrains.youtrack.gaprest.transientEntityStore

@Component
class SavedQueryInstaller : XdSpaceSeparatedInstaller<XdSavedQuery>("SAVED_QUERY"), IPrefixTreeInstaller {

    override fun install() {
        install(XdSavedQuery.all().asIterable())
    }

    @PostConstruct
    override fun listen() = XdSavedQuery.addListener(transientEntityStore, this)


    /**
     * The key is the name, so renaming a saved query changes the text that matches it.
     */
    override fun getOption(entity: XdSavedQuery): String {
        return entity.name
    }

    override fun createFieldValue(entity: XdSavedQuery, matchingStart: Int): BaseFieldValue<XdSavedQuery>? {
        return SavedQueryFieldValue(entity, matchingStart)
    }
}
