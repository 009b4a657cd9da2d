package jetbrains.charisma.links.persistent;

/**
 * The "issueLinkPrototypeService" bean of the issue link types. Its only caller (the bean accessor
 * of 001) calls none of its members; the link types' logic is in IssueLinkPrototypeImpl.
 */
public class IssueLinkPrototypeService {
}
