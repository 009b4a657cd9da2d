// Stand-in for the MPS tuples runtime library (jetbrains.mps.baseLanguage.tuples.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.tuples.runtime;

/**
 * Tuple types: _n() reads slot n; on pairs _n(value) writes it and returns the value written.
 */
public class Tuples {

  private Tuples() {
  }

  public interface _2<T0, T1> {
    T0 _0();

    T1 _1();

    T0 _0(T0 value);

    T1 _1(T1 value);
  }

  public interface _3<T0, T1, T2> {
    T0 _0();

    T1 _1();

    T2 _2();
  }
}
