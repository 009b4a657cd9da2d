/*
 * Offers two issue actions, vote and unvote. Each one views the issue entity through its "Issue"
 * persistent class and passes the current user, looked up on every call, to the matching check or
 * operation. Names and descriptions are localized on each call. getActions returns both actions;
 * callers are expected to keep only those whose isApplicable is true.
 */
package jetbrains.charisma.smartui.content;

import java.util.Arrays;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The "voteIssueActionProvider" bean: voting for an issue and taking the vote back, as actions
 * of the issue pages.
 */
public class VoteIssueActionProvider {
  private final IssueAction vote = new IssueAction() {
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Vote");
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Vote_for_the_issue");
    }

    public boolean isApplicable(Entity issue) {
      return issue(issue).canVote(me(), issue);
    }

    public void execute(Entity issue) {
      issue(issue).vote(me(), issue);
    }
  };

  private final IssueAction unvote = new IssueAction() {
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Unvote");
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Take_the_vote_back");
    }

    public boolean isApplicable(Entity issue) {
      return issue(issue).canUnvote(me(), issue);
    }

    public void execute(Entity issue) {
      issue(issue).unvote(me(), issue);
    }
  };

  /**
   * Gives access to the persistent class methods canVote, vote, canUnvote and unvote for the given
   * entity.
   */
  private static IssueImpl issue(Entity issue) {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
  }

  private static Entity me() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  /**
   * Returns vote then unvote, the same two instances on every call.
   */
  public Iterable<IssueAction> getActions() {
    return Arrays.asList(vote, unvote);
  }
}
