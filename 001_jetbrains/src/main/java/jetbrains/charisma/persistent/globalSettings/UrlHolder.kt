/*
 * Holds one optional URL, marked as the unique serialized property.
 */
package jetbrains.charisma.persistent.globalSettings

public class UrlHolder(@jetbrains.gap.resource.Property(serializedUnique = true) val url: String? = null){}
