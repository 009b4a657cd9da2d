/*
 * Holds a parsed command line for the REST layer: its text, caret, visibility and options. fill
 * copies the valid commands, style ranges and suggestions out of a parse result.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.mps.webr.htmlComponent.bl.Range
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.commands.facade.CommandUtil
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class CommandList : SingletonEntity () {
  var comment : String? by string()
  var permittedGroup : UserGroup? by nullableDelegate()
  var visibility : CommandVisibility by delegate()
  var query : String? by string()
  var caret : Int by integer()
  var silent : Boolean by boolean()
  var usesMarkdown : Boolean by boolean()
  var runAs : String? by string()
  var commands : List<ParsedCommand>? by nullableDelegate()
  /**
   * Read this only after fill has stored parseResult, because the !! throws while it is null. Each
   * cell must be a Range, or the cast fails.
   */
  final var styleRanges : List<StyleRange> by notNullLazy { parseResult!!.cells.map { e -> StyleRange(e as Range) }}
  var issues : List<Issue>? by nullableDelegate()
  var suggestions: List<Suggestion>? by nullableDelegate()

  private var parseResult : ICommandList? = null

  final fun fill(parseResult: ICommandList, suggestions: List<Suggestion>? = null) {
    this.suggestions = suggestions
    // Stored before provide so that the styleRanges getter can read it.
    this.parseResult = parseResult
    provide(CommandList::styleRanges)
    // The caret always restarts at 0, and query takes the parsed text.
    caret = 0
    query = parseResult.text
    val list = CommandUtil.getValidCommands(parseResult)
    commands = list.map { c -> ParsedCommand(c) }
  }
}
