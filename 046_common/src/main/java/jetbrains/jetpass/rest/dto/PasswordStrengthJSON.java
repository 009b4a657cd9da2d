package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The estimated strength of a password, on the scale of the password strength policy of the
 * built-in password module (a password passes when its score reaches the policy).
 */
public class PasswordStrengthJSON {
    private Integer score;

    public PasswordStrengthJSON() {
    }

    @JsonProperty("score")
    public Integer getScore() {
        return score;
    }

    @JsonProperty("score")
    public void setScore(Integer score) {
        this.score = score;
    }

}
