/*
 * Adds extension properties that expose project-version flags and custom-field value colors to the
 * scripting API. The annotations set the scope in which each accessor is offered. Both version
 * flags can be read in workflow scope but written only in plugin scope. The two colors are
 * read-only.
 */
package jetbrains.charisma.customfields.api

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiScope

/**
 * Reads and writes go straight to the stored released flag, so this name and released always hold
 * the same value.
 */
@get:ApiMpsIgnore
@get:ApiDoc("If the version is released, this property is `true`.")
@get:ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@set:ApiMpsIgnore
@set:ApiMethod(scopes = arrayOf(ApiScope.PLUGIN))
var XdProjectVersion.isReleased
    get() = this.released
    set(value) {
        this.released = value
    }

@get:ApiMpsIgnore
@get:ApiDoc("If the version is archived, this property is `true`.")
@get:ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@set:ApiMpsIgnore
@set:ApiMethod(scopes = arrayOf(ApiScope.PLUGIN))
var XdProjectVersion.isArchived
    get() = this.archived
    set(value) {
        this.archived = value
    }

/**
 * Both color properties look up the same palette entry by colorIndex and take its bg or fg part,
 * so a field's background and foreground colors always come from one entry.
 */
@get:ApiDoc("The background color of the value in the custom field as it is displayed in YouTrack.")
@get:ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
val XdField.backgroundColor: String
    get() = IndexedPallete.getByIndex(this.colorIndex).bg

@get:ApiDoc("The foreground color of the value in the custom field as it is displayed in YouTrack.")
@get:ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
val XdField.foregroundColor: String
    get() = IndexedPallete.getByIndex(this.colorIndex).fg
