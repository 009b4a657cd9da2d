/*
 * Gives top-level access to keyword and filter-field beans held by the service locator. Every
 * property has a custom getter, so each read calls getBean with a fixed name and casts the result.
 * Nothing is stored here. A bean of the wrong type fails the cast with ClassCastException.
 */
package jetbrains.charisma.keyword

import jetbrains.charisma.smartui.keyword.CategorizedFieldService
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.charisma.smartui.keyword.UserFieldService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IPrefixTrees

/**
 * Both field services are cast to their concrete classes rather than to a shared interface.
 */
val categorizedFieldService: CategorizedFieldService get() = ServiceLocator.getBean("categorizedFieldService") as CategorizedFieldService
val predefinedFieldService: PredefinedFieldService get() = ServiceLocator.getBean("predefinedFieldService") as PredefinedFieldService
/**
 * The custom, predefined and board sprint lookups all return the FilterFieldAware interface,
 * whatever class is registered under each name.
 */
val customFilterFieldAware: FilterFieldAware get() = ServiceLocator.getBean("customFilterFieldAware") as FilterFieldAware
val predefinedFilterFieldAware: FilterFieldAware get() = ServiceLocator.getBean("predefinedFilterFieldAware") as FilterFieldAware


val boardSprintFilterFieldAware: FilterFieldAware get() = ServiceLocator.getBean("boardSprintFilterFieldAware") as FilterFieldAware

/**
 * Fetched under its own bean name, separately from the individual FilterFieldAware lookups;
 * nothing shown here links them.
 */
val filterFieldAwareCollection: FilterFieldAwareCollection get() = ServiceLocator.getBean("filterFieldAwareCollection") as FilterFieldAwareCollection


/**
 * Every predefinedField property from here down to predefinedFieldLinks resolves a distinct bean
 * name to the parser's IField type. Callers therefore see only that interface.
 */
val predefinedFieldProject: IField get() = ServiceLocator.getBean("predefinedFieldProject") as IField

val predefinedFieldCustom: IField get() = ServiceLocator.getBean("predefinedFieldCustom") as IField

val predefinedFieldWork: IField get() = ServiceLocator.getBean("predefinedFieldWork") as IField

val predefinedFieldTag: IField get() = ServiceLocator.getBean("predefinedFieldTag") as IField
val predefinedFieldContextFolder: IField get() = ServiceLocator.getBean("predefinedFieldContextFolder") as IField
val predefinedFieldCreated: IField get() = ServiceLocator.getBean("predefinedFieldCreated") as IField
val predefinedFieldUpdated: IField get() = ServiceLocator.getBean("predefinedFieldUpdated") as IField
val predefinedFieldResolved: IField get() = ServiceLocator.getBean("predefinedFieldResolved") as IField

val predefinedFieldCommented: IField get() = ServiceLocator.getBean("predefinedFieldCommented") as IField

val predefinedFieldVisibleTo: IField get() = ServiceLocator.getBean("predefinedFieldVisibleTo") as IField

val predefinedFieldVotedBy: IField get() = ServiceLocator.getBean("predefinedFieldVotedBy") as IField


val predefinedFieldCommentedBy: IField get() = ServiceLocator.getBean("predefinedFieldCommentedBy") as IField
val predefinedFieldAction: IField get() = ServiceLocator.getBean("predefinedFieldAction") as IField
val predefinedFieldBy: IField get() = ServiceLocator.getBean("predefinedFieldBy") as IField
val predefinedFieldUpdatedBy: IField get() = ServiceLocator.getBean("predefinedFieldUpdatedBy") as IField
val predefinedFieldStar: IField get() = ServiceLocator.getBean("predefinedFieldStar") as IField
val predefinedFieldSavedQuery: IField get() = ServiceLocator.getBean("predefinedFieldSavedQuery") as IField
val predefinedFieldHas: IField get() = ServiceLocator.getBean("predefinedFieldHas") as IField
val predefinedFieldLinks: IField get() = ServiceLocator.getBean("predefinedFieldLinks") as IField

/**
 * Comes from the same parser package as IField but is fetched under its own bean name.
 */
val prefixTrees: IPrefixTrees get() = ServiceLocator.getBean("prefixTrees") as IPrefixTrees

/**
 * Cast to a concrete smart UI service class, like the two field services at the top.
 */
val userFieldService: UserFieldService get() = ServiceLocator.getBean("userFieldService") as UserFieldService
