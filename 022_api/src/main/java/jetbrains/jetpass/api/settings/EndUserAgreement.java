package jetbrains.jetpass.api.settings;

/**
 * The end-user agreement users must accept.
 */
public interface EndUserAgreement {
}
