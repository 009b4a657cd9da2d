package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.ProjectTeam;

/**
 * The JSON form of {@link ProjectTeam}.
 */
public class ProjectTeamJSON extends AuthorityHolderJSON implements ProjectTeam {

    public ProjectTeamJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public ProjectTeamJSON(ProjectTeam that) {
        super(that);
    }

}
