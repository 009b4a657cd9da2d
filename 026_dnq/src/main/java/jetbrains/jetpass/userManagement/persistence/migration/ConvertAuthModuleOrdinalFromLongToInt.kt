package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

/**
 * The position of an auth module ([XdAuthModule.ordinal]) was stored as a long and is an int now:
 * rewrites the stored longs as ints.
 */
@Component
class ConvertAuthModuleOrdinalFromLongToInt : PluggedMigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(
                { XdAuthModule.all().asSequence().filter { it.entity.getProperty(ORDINAL) is Long }.toList() },
                { it.entity.setProperty(ORDINAL, (it.entity.getProperty(ORDINAL) as Long).toInt()) },
                "Converted the ordinal of %d auth module(s) to int"
        )
    }

    private companion object {
        const val ORDINAL = "ordinal"
    }
}
