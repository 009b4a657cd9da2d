/*
 * Produces quick fixes for a value typed for a field in a command context; the result may be null
 * instead of empty.
 */
package jetbrains.youtrack.api.commands;

import java.util.Collection;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.Nullable;

public interface CommandQuickFixProvider {
  @Nullable
  Collection<CommandQuickFix> provideFixes(IField field, String fieldValue, IContext context);
}
