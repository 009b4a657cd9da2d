package jetbrains.youtrack.commands.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.CommandQuickFixProvider;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Asks every quick fix provider of the application for fixes of a value the command could not
 * read, and gathers what they offer (a provider may answer null for none).
 */
@Service("commandQuickFixService")
public class CommandQuickFixService {
  @Autowired(required = false)
  private List<CommandQuickFixProvider> providers = Collections.emptyList();

  public Collection<CommandQuickFix> provideQuickFixes(IField field, String fieldValue, IContext context) {
    List<CommandQuickFix> fixes = new ArrayList<CommandQuickFix>();
    for (CommandQuickFixProvider provider : providers) {
      Collection<CommandQuickFix> provided = provider.provideFixes(field, fieldValue, context);
      if (provided != null) {
        fixes.addAll(provided);
      }
    }
    return fixes;
  }
}
