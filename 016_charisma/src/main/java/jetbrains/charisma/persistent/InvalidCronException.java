/*
 * Reports a cron expression that could not be used, as a LogicException with a message from the
 * localizer bean. A ParseException yields a message carrying its error offset, while any other
 * exception yields a fixed message.
 */
package jetbrains.charisma.persistent;

import java.text.ParseException;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class InvalidCronException extends LogicException {
    public InvalidCronException(ParseException e) {
        super(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("InvalidCronException.Cron_expression_is_incorrect_at_position", new Object[]{e.getErrorOffset()}), e);
    }

    public InvalidCronException(Exception e) {
        super(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("InvalidCronException.Cron_expression_is_invalid", new Object[0]), e);
    }
}
