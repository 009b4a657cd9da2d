package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.textindex.FieldTextExtractor
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

/**
 * Says which properties of the entities of a type are searched as text: each [prop] becomes a
 * text field of the type's text index, named as the property is stored.
 */
class TextExtractorBuilder<T : XdEntity>(val entityType: XdEntityType<T>) {
    private val extractors = LinkedHashMap<String, FieldTextExtractor>()

    /** The text fields declared so far, by field name. */
    val fields: Map<String, FieldTextExtractor> get() = extractors

    /** Searches the text of the property; entities without a value give no text. */
    fun prop(property: KProperty1<T, String?>) {
        extractors[property.getDBName(entityType)] = object : FieldTextExtractor {
            override fun getText(entity: Entity): String? = property.get(entity.toXd())
        }
    }

    /** Adds the text fields to the text index metadata of the type. */
    fun addTo(metaData: TextIndexEntityMetaDataImpl) {
        extractors.forEach { (name, extractor) -> metaData.addTextExtractor(name, extractor) }
    }

    companion object {
        /** The text fields the block declares for the type. */
        fun <T : XdEntity> build(entityType: XdEntityType<T>, block: TextExtractorBuilder<T>.() -> Unit): TextExtractorBuilder<T> =
                TextExtractorBuilder(entityType).apply(block)
    }
}
