package jetbrains.charisma.persistent;

/**
 * The template a project is made from when no other template is chosen (bean
 * "defaultProjectTemplate"): its builder adds nothing to what the caller sets, so buildProject
 * makes a plain project from the name, short name, creator and other values given to the builder.
 */
public class DefaultProjectTemplate extends AbstractProjectTemplate {
  @Override
  public ProjectBuilder getProjectBuilder() {
    return new DefaultProjectBuilder();
  }

  private static class DefaultProjectBuilder extends ProjectBuilder {
    @Override
    protected ProjectBuilder createCopy() {
      DefaultProjectBuilder copy = new DefaultProjectBuilder();
      copy.copyFrom(this);
      return copy;
    }
  }
}
