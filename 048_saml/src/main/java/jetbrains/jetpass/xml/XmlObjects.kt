package jetbrains.jetpass.xml

import javax.xml.namespace.QName
import org.opensaml.DefaultBootstrap
import org.opensaml.xml.Configuration
import org.opensaml.xml.XMLObject
import org.opensaml.xml.XMLObjectBuilder
import org.opensaml.xml.util.XMLHelper
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * OpenSAML keeps its builders, marshallers and unmarshallers in a global configuration that must be
 * loaded once before any XML object is built or (un)marshalled.
 */
object OpenSAML {
    @Volatile
    private var bootstrapped = false

    @Synchronized
    fun bootstrap() {
        if (!bootstrapped) {
            DefaultBootstrap.bootstrap()
            bootstrapped = true
        }
    }
}

/**
 * Builds the XML object of this element name and applies [init] to it, e.g.
 * `Issuer.DEFAULT_ELEMENT_NAME<Issuer> { value = "..." }`.
 */
operator fun <T : XMLObject> QName.invoke(init: T.() -> Unit): T {
    OpenSAML.bootstrap()
    @Suppress("UNCHECKED_CAST")
    val builder = Configuration.getBuilderFactory().getBuilder(this) as XMLObjectBuilder<T>?
        ?: throw IllegalArgumentException("No OpenSAML builder for element $this")
    return builder.buildObject(this).apply(init)
}

/**
 * Builds an element of this name whose content has the given schema type (xsi:type), e.g. an
 * AttributeValue of type xs:string, and applies [init] to it.
 */
operator fun <T : XMLObject> QName.invoke(schemaType: QName, init: T.() -> Unit): T {
    OpenSAML.bootstrap()
    @Suppress("UNCHECKED_CAST")
    val builder = Configuration.getBuilderFactory().getBuilder(schemaType) as XMLObjectBuilder<T>?
        ?: throw IllegalArgumentException("No OpenSAML builder for type $schemaType")
    return builder.buildObject(this, schemaType).apply(init)
}

/**
 * Marshalls the object into a new DOM document and returns its element.
 */
fun XMLObject.marshall(): Element {
    OpenSAML.bootstrap()
    val marshaller = Configuration.getMarshallerFactory().getMarshaller(this)
        ?: throw IllegalArgumentException("No OpenSAML marshaller for element $elementQName")
    return marshaller.marshall(this)
}

/**
 * Unmarshalls a DOM element into its OpenSAML object.
 */
fun Element.unmarshall(): XMLObject {
    OpenSAML.bootstrap()
    val unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(this)
        ?: throw IllegalArgumentException("No OpenSAML unmarshaller for element $localName")
    return unmarshaller.unmarshall(this)
}

/**
 * Serializes the document; [pretty] indents it for reading.
 */
fun Document.print(pretty: Boolean = false): String =
    if (pretty) XMLHelper.prettyPrintXML(documentElement) else XMLHelper.nodeToString(documentElement)
