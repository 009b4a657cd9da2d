package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public interface RingImporter {
    /**
     * @param user     user to import into ring as PersonalAccount
     * @return         created PersonalAccount
     *
     */
    @NotNull Entity importUser(Entity user) throws ExportFailedException;

    /**
     * @param group    group to import into ring as global Group
     * @return         created Group
     *
     */
    @NotNull Entity importGroup(Entity group) throws ExportFailedException;

    /**
     * @param role    group to import into ring as global Role
     * @return        created Role
     */
    @NotNull Entity importRole(Entity role);

    /**
     * @param group   group to import into ring as a project group
     * @param project project this group owned by
     * @param owner   group parent administrator user, used by ring as admin for created group
     * @return        created group
     */
    @NotNull Entity importGroup(Entity group, Entity project, Entity owner);

    /**
     * @param team  team to import into ring as a project team
     * @param project project this team owned by
     * @param owner   team parent administrator user, used by ring as admin for created team
     * @return        created group
     */
    @NotNull Entity importTeam(Entity team, Entity project, Entity owner);

    /**
     * @param project  project to import into ring as global Group
     * @return         created Group
     */
    @NotNull Entity importProject(Entity project);

    /**
     * Unchecked, so any import method may throw it whether or not it declares it. The Hub's own
     * message is kept beside the general message.
     */
    class ExportFailedException extends RuntimeException {

        private String hubErrorMessage;

        public ExportFailedException(HubExportResult result) {
            super(result.getMessage(), result.getException());
            hubErrorMessage = result.getHubMessage();
        }

        /**
         * Null when the result carried no Hub message.
         */
        public String getHubErrorMessage() {
            return hubErrorMessage;
        }

    }
}
