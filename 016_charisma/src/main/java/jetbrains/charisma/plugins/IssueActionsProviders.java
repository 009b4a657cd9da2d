/*
 * Collects issue actions from the configured IssueActionsProvider list. getAllActions flattens
 * every provider's actions for the given projects. getApplicableActions asks the providers with
 * the issues' projects and then keeps only actions applicable to each issue. The web-page variant
 * adds vote actions from the "voteIssueActionProvider" bean, filtered by the same rule.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.charisma.smartui.content.VoteIssueActionProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueActionsProviders {
  /**
   * Set through setProviders; every action query walks it in list order.
   */
  private List<IssueActionsProvider> myProviders;

  public Iterable<IssueAction> getAllActions(final Iterable<Entity> projects) {
    return ListSequence.fromList(getProviders()).translate(new ITranslator2<IssueActionsProvider, IssueAction>() {
      @Override
      public Iterable<IssueAction> translate(IssueActionsProvider it) {
        return it.getActions(projects);
      }
    });
  }

  public Iterable<IssueAction> getApplicableActions(final Iterable<Entity> issues) {
    Iterable<IssueAction> actions = ListSequence.fromList(getProviders()).translate(new ITranslator2<IssueActionsProvider, IssueAction>() {
      @Override
      public Iterable<IssueAction> translate(IssueActionsProvider it) {
        // Passes one project per issue with no deduplication, so two issues in the same project
        // hand that project over twice.
        return it.getActions(Sequence.fromIterable(issues).select(new ISelector<Entity, Entity>() {
          @Override
          public Entity select(Entity issue) {
            return AssociationSemantics.getToOne(issue, "project");
          }
        }));
      }
    });
    // An action is kept only if isApplicable holds for each of the given issues, not just one of
    // them.
    return Sequence.fromIterable(actions).where(new IWhereFilter<IssueAction>() {
      @Override
      public boolean accept(final IssueAction it) {
        return Sequence.fromIterable(issues).all(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity issue) {
            return it.isApplicable(issue);
          }
        });
      }
    });
  }

  public Iterable<IssueAction> getApplicableActionsForWebrPages(final Iterable<Entity> issues) {
    // Vote actions come from the bean rather than the provider list and are filtered by the same
    // all-issues rule.
    Iterable<IssueAction> voteActions = Sequence.fromIterable(((VoteIssueActionProvider) ServiceLocator.getBean("voteIssueActionProvider")).getActions()).where(new IWhereFilter<IssueAction>() {
      @Override
      public boolean accept(final IssueAction it) {
        return Sequence.fromIterable(issues).all(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity issue) {
            return it.isApplicable(issue);
          }
        });
      }
    });

    // Joins the provider actions and the vote actions with union.
    return Sequence.fromIterable(getApplicableActions(issues)).union(Sequence.fromIterable(voteActions));
  }

  public List<IssueActionsProvider> getProviders() {
    return myProviders;
  }

  public void setProviders(List<IssueActionsProvider> value) {
    myProviders = value;
  }
}
