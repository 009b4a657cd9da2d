/*
 * Carries an email message's subject, HTML body, recipient and unsubscribe link as a
 * Jackson-mapped bean implementing SMTPMessage. Copying keeps the three strings as they are but
 * keeps only the recipient's id.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.settings.SMTPMessage;

/**
 * The JSON form of {@link SMTPMessage}.
 */
public class SmtpMessageJSON implements SMTPMessage {
    private String htmlText;
    private String subject;
    /**
     * After a copy, the recipient is a UserJSON holding only the id, so none of the recipient's
     * other details travel with the message.
     */
    private UserJSON to;
    private String unsubscribeURL;

    public SmtpMessageJSON() {
    }

    /**
     * A copy of the given item; the items it refers to are copied as references (their ids only)
     * when they have an id, and in full otherwise.
     */
    public SmtpMessageJSON(SMTPMessage that) {
        this.htmlText = that.getHtmlText();
        this.subject = that.getSubject();
        // A message without a recipient leaves the field null. The source's getTo is called twice,
        // once for this check and once to read the id.
        if (that.getTo() != null) {
            UserJSON ref = new UserJSON();
            ref.setId(that.getTo().getId());
            setTo(ref);
        }
        this.unsubscribeURL = that.getUnsubscribeURL();
    }

    @Override
    @JsonProperty("htmlText")
    public String getHtmlText() {
        return htmlText;
    }

    @JsonProperty("htmlText")
    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    @Override
    @JsonProperty("subject")
    public String getSubject() {
        return subject;
    }

    @JsonProperty("subject")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    @JsonProperty("to")
    public UserJSON getTo() {
        // Returns the stored reference, which Jackson also uses when writing the "to" property.
        return to;
    }

    @JsonProperty("to")
    public void setTo(UserJSON to) {
        this.to = to;
    }

    @Override
    @JsonProperty("unsubscribeURL")
    public String getUnsubscribeURL() {
        return unsubscribeURL;
    }

    @JsonProperty("unsubscribeURL")
    public void setUnsubscribeURL(String unsubscribeURL) {
        this.unsubscribeURL = unsubscribeURL;
    }

}
