/*
 * Names the client-side translation parts and the JSON file each part is stored in.
 */
package jetbrains.youtrack.localization.main

enum class ClientSideTranslationPart(val fileName: String) {
  FRONTEND("frontend.json")
}
