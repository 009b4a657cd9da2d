/*
 * A list of build decorators that the template later looks up as the "buildDecorators" bean.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.List;

public class BuildDecorators {

  /**
   * Set only through the setter, and stays null until it is set.
   */
  private List<BuildDecorator> myBuildDecorators;

  public List<BuildDecorator> getBuildDecorators() {
    return myBuildDecorators;
  }

  public void setBuildDecorators(List<BuildDecorator> value) {
    this.myBuildDecorators = value;
  }
}
