/*
 * Looks up or constructs the JiraIntegrationSettings and JiraImport entities, and tears down an
 * integration. Teardown runs in a fixed order: it deletes every JiraImport, resets the jiraRestApi
 * bean, clears the settings entity, and then queues a silent job on behalf of importUser. That job
 * nulls jiraId on several entity types and removes the JiraUserData linked to the settings. Each
 * bulk step runs through RefactoringUtil in counted batches.
 */
package jetbrains.youtrack.jira.oldImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraImportUtil {

	public JiraImportUtil() {
	}

	/**
	 * Runs in a transaction and returns the first JiraIntegrationSettings found, or a newly
	 * constructed one when the query is empty.
	 */
	public Entity getOrCreateJiraIntegrationSettings() {
		return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0() {
			public Entity invoke() {
				Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("JiraIntegrationSettings"));
				if (EntityOperations.equals(result, null)) {
					return JiraIntegrationSettingsImpl.constructor();
				}
				return result;
			}
		});
	}

	/**
	 * Uses the same lookup-or-construct pattern as above, applied to JiraImport.
	 */
	public Entity getOrCreateJiraImport() {
		return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0() {
			public Entity invoke() {
				Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("JiraImport"));
				if (EntityOperations.equals(result, null)) {
					return JiraImportImpl.constructor();
				}
				return result;
			}
		});
	}


	/**
	 * resetAll calls getOrCreateJiraImport again, so after the removals above it may receive a
	 * freshly constructed JiraImport. The settings entity is passed as the job parameter.
	 * JiraRestApi.getConnectionStatus looks this job up by its parameter and reports CLEARING
	 * until it finishes.
	 */
	public static void deleteJiraIntegrationSettings(final Entity settings) {
		Sequence.fromIterable(QueryOperations.queryGetAll("JiraImport")).visitAll(new IVisitor<Entity>() {
			public void visit(Entity it) {
				EntityOperations.remove(it);
			}
		});
		((JiraRestApi) ServiceLocator.getBean("jiraRestApi")).resetAll();
		((JiraIntegrationSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "JiraIntegrationSettings")).clear(settings);

		((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateSilentTransactionalJobOnBehalfOf((Entity) ServiceLocator
				.getBean("importUser"), new Runnable() {
			// Issues and comments are processed 100 per batch and the other types 1000 per batch.
			// Each query matches only entities whose jiraId is not null.
			public void run() {
				clearJiraIds("issue", QueryOperations.query(null, "Issue", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 100);
				clearJiraIds("comment", QueryOperations.query(null, "IssueComment", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 100);
				clearJiraIds("attachment", QueryOperations.query(null, "IssueAttachment", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);
				clearJiraIds("work item", QueryOperations.query(null, "IssueWorkItem", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);
				clearJiraIds("custom field prototype", QueryOperations.query(null, "CustomFieldPrototype", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);
				clearJiraIds("issue link prototype", QueryOperations.query(null, "IssueLinkPrototype", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);
				clearJiraIds("project", QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);
				clearJiraIds("project", QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("jiraId", (Comparable) null))), 1000);

				// Each invocation takes up to count entities from the start of the same query and
				// removes them. The next batch moves forward only because removed entities drop
				// out of the query. It returns the number actually removed, which can be less than
				// count on the last batch.
				RefactoringUtil.doUnit("Removed %d jira user datas", QueryOperations.roughSize(QueryOperations.query(null, "JiraUserData", new LinkEqual("integrationSettings", settings))),
						new _FunctionTypes._return_P1_E0<Integer, Integer>() {
							public Integer invoke(Integer count) {
								Iterable<Entity> datas = QueryOperations.take(QueryOperations.query(null, "JiraUserData", new LinkEqual("integrationSettings", settings)), count);
								int processed = 0;
								for (Entity data : Sequence.fromIterable(datas)) {
									processed++;
									EntityOperations.remove(data);
								}
								return processed;
							}
						}, "Delete jira user datas");
			}
		}, "Delete jira integration settings", new Entity[]{settings});
	}

	/**
	 * Builds the unit texts from type. For example, "issue" gives "Processed %d issues" and "Clear
	 * issue jira ids". roughSize supplies the estimated total, and pack is passed through to
	 * doUnitTransactionalNew.
	 */
	public static void clearJiraIds(final String type, final Iterable<Entity> entities, int pack) {
		RefactoringUtil.doUnitTransactionalNew("Processed %d " + type + "s", QueryOperations.roughSize(entities), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
			public Integer invoke(Integer count) {
				// Every batch reads from the start of the same query. This works because nulling
				// jiraId removes the processed entities from the query's jiraId-not-null filter.
				Iterable<Entity> entitiesToProcess = QueryOperations.take(entities, count);
				int processed =0;
				for (Entity entity : Sequence.fromIterable(entitiesToProcess)) {
					processed++;
					PrimitiveAssociationSemantics.set(entity, "jiraId",null);
				}
				return processed;
			}
		}, "Clear "+type + " jira ids", pack);
	}
}
