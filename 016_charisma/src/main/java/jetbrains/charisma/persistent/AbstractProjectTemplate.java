/*
 * Base class for project templates that keeps the template name given to setName and returns it
 * from getName.
 */
package jetbrains.charisma.persistent;

public abstract class AbstractProjectTemplate implements ProjectTemplate {
    private String myName;

    @Override
    public String getName() {
        return myName;
    }

    public void setName(String value) {
        myName = value;
    }
}
