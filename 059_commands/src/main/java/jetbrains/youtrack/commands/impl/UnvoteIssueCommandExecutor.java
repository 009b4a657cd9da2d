/*
 * Removes the current user's vote from each issue the command runs on, after checking read access.
 * getDebugDescription returns fixed English text, while getPresentation returns localized text.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.core.security.Operation;

public class UnvoteIssueCommandExecutor extends BaseCommandExecutor implements ICommandExecutor {
    @Override
    public String getDebugDescription() {
        return "Unvote issue(s)";
    }

    /**
     * The user-facing text comes from the localizer bean under the class-prefixed key.
     */
    public String getPresentation() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.Unvote_issue_s", new Object[0]);
    }

    public void execute(Entity issue) {
        // Read access is required to unvote. Without it a SecurityException carrying a localized
        // message is thrown, before unvote runs for the current user.
        if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue)) {
                throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnvoteIssueCommandExecutor.You_do_not_have_permission_to_vote_for_issue", new Object[0]));
        }
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).unvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
    }
}
