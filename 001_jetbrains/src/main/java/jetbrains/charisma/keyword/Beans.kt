package jetbrains.charisma.keyword

import jetbrains.charisma.smartui.keyword.CategorizedFieldService
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.charisma.smartui.keyword.UserFieldService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IPrefixTrees

/**
 * Each getter looks its bean up by name on every call and casts it. A renamed bean or a different
 * type fails only when the getter is first called.
 */
fun getCategorizedFieldService(): CategorizedFieldService = ServiceLocator.getBean("categorizedFieldService") as CategorizedFieldService
fun getPredefinedFieldService(): PredefinedFieldService = ServiceLocator.getBean("predefinedFieldService") as PredefinedFieldService
/**
 * Several beans share the FilterFieldAware type, so only the name decides which one is returned.
 */
fun getCustomFilterFieldAware(): FilterFieldAware = ServiceLocator.getBean("customFilterFieldAware") as FilterFieldAware
fun getPredefinedFilterFieldAware(): FilterFieldAware = ServiceLocator.getBean("predefinedFilterFieldAware") as FilterFieldAware


fun getBoardSprintFilterFieldAware(): FilterFieldAware = ServiceLocator.getBean("boardSprintFilterFieldAware") as FilterFieldAware

fun getFilterFieldAwareCollection(): FilterFieldAwareCollection = ServiceLocator.getBean("filterFieldAwareCollection") as FilterFieldAwareCollection


/**
 * All predefined fields share the IField type. Swapping two bean names compiles and runs but
 * returns the wrong field.
 */
fun getPredefinedFieldProject(): IField = ServiceLocator.getBean("predefinedFieldProject") as IField

fun getPredefinedFieldCustom(): IField = ServiceLocator.getBean("predefinedFieldCustom") as IField

fun getPredefinedFieldWork(): IField = ServiceLocator.getBean("predefinedFieldWork") as IField

fun getPredefinedFieldTag(): IField = ServiceLocator.getBean("predefinedFieldTag") as IField
fun getPredefinedFieldContextFolder(): IField = ServiceLocator.getBean("predefinedFieldContextFolder") as IField
fun getPredefinedFieldCreated(): IField = ServiceLocator.getBean("predefinedFieldCreated") as IField
fun getPredefinedFieldUpdated(): IField = ServiceLocator.getBean("predefinedFieldUpdated") as IField
fun getPredefinedFieldResolved(): IField = ServiceLocator.getBean("predefinedFieldResolved") as IField

fun getPredefinedFieldCommented(): IField = ServiceLocator.getBean("predefinedFieldCommented") as IField

fun getPredefinedFieldVisibleTo(): IField = ServiceLocator.getBean("predefinedFieldVisibleTo") as IField

fun getPredefinedFieldVotedBy(): IField = ServiceLocator.getBean("predefinedFieldVotedBy") as IField


fun getPredefinedFieldCommentedBy(): IField = ServiceLocator.getBean("predefinedFieldCommentedBy") as IField
fun getPredefinedFieldAction(): IField = ServiceLocator.getBean("predefinedFieldAction") as IField
fun getPredefinedFieldBy(): IField = ServiceLocator.getBean("predefinedFieldBy") as IField
fun getPredefinedFieldUpdatedBy(): IField = ServiceLocator.getBean("predefinedFieldUpdatedBy") as IField
fun getPredefinedFieldStar(): IField = ServiceLocator.getBean("predefinedFieldStar") as IField
fun getPredefinedFieldSavedQuery(): IField = ServiceLocator.getBean("predefinedFieldSavedQuery") as IField
fun getPredefinedFieldHas(): IField = ServiceLocator.getBean("predefinedFieldHas") as IField
fun getPredefinedFieldLinks(): IField = ServiceLocator.getBean("predefinedFieldLinks") as IField

fun getPrefixTrees(): IPrefixTrees = ServiceLocator.getBean("prefixTrees") as IPrefixTrees

fun getUserFieldService(): UserFieldService = ServiceLocator.getBean("userFieldService") as UserFieldService
