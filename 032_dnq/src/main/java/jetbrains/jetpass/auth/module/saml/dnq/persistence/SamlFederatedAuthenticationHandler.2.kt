package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.jetpass.auth.module.dnq.authentication.State

/**
 * The err handler throws IllegalStateException, so reading requestId before it is stored fails
 * instead of yielding null.
 */
var State.requestId by State.Attribute<State, String>(err = { throw IllegalStateException("State::discovered shouldn't be empty")})
