/*
 * Declares a predefined field value that checks whether it applies to a field and context, filters
 * issues, tests single issues, and may give a heavy-request message.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.Nullable;

public interface PredefinedFieldValue {
	boolean acceptsPredefinedField(IContext context, IContext.Activity activity, @Nullable Iterable<Entity> projects, IField field);

	Iterable<Entity> filter(IField field, IContext context, Entity project);

	/**
	 * Null is allowed and means there is no message for the field.
	 */
	@Nullable
	String getHeavyRequestMessage(IField field);

	Boolean matchesIssue(Entity issue, IField field, IContext context, Entity project);
}
