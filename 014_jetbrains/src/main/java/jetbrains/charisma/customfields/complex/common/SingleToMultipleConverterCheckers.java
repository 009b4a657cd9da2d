/*
 * Holds a replaceable list of AssertChecker objects, each of which receives an entity through
 * assertCanConvert; the list is kept exactly as passed in.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class SingleToMultipleConverterCheckers {

  private List<AssertChecker> myCheckers;

  public List<AssertChecker> getCheckers() {
    return myCheckers;
  }

  public void setCheckers(List<AssertChecker> value) {
    myCheckers = value;
  }

  public static interface AssertChecker {
    void assertCanConvert(Entity pcf);
  }
}
