/*
 * A filter field backed by a predefined IField, whose id and presentation both come from that
 * field's presentation. find and instant first require the id, then re-resolve it through
 * predefinedFieldService.
 */
package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.exception.require

open public class PredefinedFilterField : FilterField {
    constructor(baseField: IField? = null) : super(baseField) { }

    public override val id: String
        get() {
            return baseField.getPresentation()
        }

    public override fun getPresentation(): String {
            return baseField.getPresentation()
        }

    public override fun find(): FilterField {
        this.require(FilterField::id)
        return PredefinedFilterField(predefinedFieldService.findPredefinedField(id));
    }

    /**
     * True only when the field resolved by this id is among the service's instant fields.
     */
    public val instant: Boolean
        get() {
            this.require(FilterField::id)
            val instantFields = predefinedFieldService.getInstantFields();
            return instantFields.contains(predefinedFieldService.findPredefinedField(id))
        }
}
