// Stand-in for the MPS closures runtime library (jetbrains.mps.baseLanguage.closures.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.closures.runtime;

/**
 * The function types closures are compiled to. The name says the shape: _return_ or _void_,
 * P<n> the number of parameters, E<n> the number of exception types invoke may throw.
 */
public class _FunctionTypes {

  private _FunctionTypes() {
  }

  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  public interface _void_P2_E0<P1, P2> {
    void invoke(P1 p1, P2 p2);
  }

  public interface _void_P3_E0<P1, P2, P3> {
    void invoke(P1 p1, P2 p2, P3 p3);
  }

  public interface _void_P0_E1<E1 extends Throwable> {
    void invoke() throws E1;
  }
}
