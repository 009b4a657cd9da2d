package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.ssl.Fingerprint;

/**
 * The JSON form of {@link Fingerprint}.
 */
public class FingerprintJSON implements Fingerprint {

    public FingerprintJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public FingerprintJSON(Fingerprint that) {
    }

}
