/*
 * Puts every alias of each injected field into the prefix tree under this installer's tree key,
 * one PredefinedFieldNode per alias. On a locale change it removes the current aliases, has the
 * aliases holder reload every field, then installs the new set.
 */
package jetbrains.youtrack.search.keyword.predefined

import java.util.Locale

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldInstaller")
class PredefinedFieldInstaller : PrefixTreeInstaller<FieldAlias, BaseFieldNode>("CATEGORY"), IPrefixTreeInstaller, ITranslator {

  @Autowired
  lateinit var predefinedFields: List<BaseField>

  fun getPredefinedFieldAliasesHolder(): PredefinedFieldAliasesHolder {
    return ServiceLocator.getBean("predefinedFieldAliasesHolder") as PredefinedFieldAliasesHolder
  }

  override fun install() {
    predefinedFields.forEach { c ->
      c.aliases.forEach { alias ->
        add(treeKey, alias.alias, PredefinedFieldNode(c, alias))
      }
    }
  }

  fun uninstall() {
    predefinedFields.forEach { c ->
      c.aliases.forEach { alias ->
        remove(treeKey, alias.alias, null)
      }
    }
  }

  override fun toLocale(fromLocale: Locale, toLocale: Locale) {
    // Removal has to come first, because it looks up the aliases the holder currently returns;
    // after the update those would be the new names, and the old entries would stay in the tree.
    uninstall()
    getPredefinedFieldAliasesHolder().updateAllFieldsToLocale(toLocale)
    install()
  }

  override fun getOrdinal(): Int {
    return 100
  }
}
