package jetbrains.jetpass.dao.duplicate.user

/**
 * How sure a match of two users as duplicates is, the surest first: the same e-mail address; a
 * name that is the user name of an e-mail address; the same name. A search for duplicates asks for
 * a level and uses the algorithms whose matches are at least that sure (an algorithm of level L
 * supports the levels >= L).
 */
enum class Reliability {
    EMAIL,
    NAME_EMAIL,
    NAME
}
