// Stand-in for the MPS tuples runtime library (jetbrains.mps.baseLanguage.tuples.runtime),
// written from the calls this project makes to it.
package jetbrains.mps.baseLanguage.tuples.runtime;

import java.util.Arrays;

/**
 * Tuples made from values; pairs can be written. Equal when all slots are equal.
 */
public class MultiTuple {

  private MultiTuple() {
  }

  public static <T0, T1> Tuples._2<T0, T1> from(T0 t0, T1 t1) {
    return new _2<T0, T1>(t0, t1);
  }

  public static <T0, T1, T2> Tuples._3<T0, T1, T2> from(T0 t0, T1 t1, T2 t2) {
    return new _3<T0, T1, T2>(t0, t1, t2);
  }

  public static class _2<T0, T1> implements Tuples._2<T0, T1> {
    private T0 v0;
    private T1 v1;

    public _2() {
    }

    public _2(T0 v0, T1 v1) {
      this.v0 = v0;
      this.v1 = v1;
    }

    public T0 _0() {
      return v0;
    }

    public T1 _1() {
      return v1;
    }

    public T0 _0(T0 value) {
      return v0 = value;
    }

    public T1 _1(T1 value) {
      return v1 = value;
    }

    /**
     * Copies both slots from the other pair; returns this pair.
     */
    public _2<T0, T1> assign(Tuples._2<? extends T0, ? extends T1> from) {
      this.v0 = from._0();
      this.v1 = from._1();
      return this;
    }

    public boolean equals(Object o) {
      if (!(o instanceof Tuples._2)) {
        return false;
      }
      Tuples._2<?, ?> that = (Tuples._2<?, ?>) o;
      return eq(v0, that._0()) && eq(v1, that._1());
    }

    public int hashCode() {
      return Arrays.hashCode(new Object[]{v0, v1});
    }

    public String toString() {
      return "(" + v0 + ", " + v1 + ")";
    }
  }

  public static class _3<T0, T1, T2> implements Tuples._3<T0, T1, T2> {
    private final T0 v0;
    private final T1 v1;
    private final T2 v2;

    public _3(T0 v0, T1 v1, T2 v2) {
      this.v0 = v0;
      this.v1 = v1;
      this.v2 = v2;
    }

    public T0 _0() {
      return v0;
    }

    public T1 _1() {
      return v1;
    }

    public T2 _2() {
      return v2;
    }

    public boolean equals(Object o) {
      if (!(o instanceof Tuples._3)) {
        return false;
      }
      Tuples._3<?, ?, ?> that = (Tuples._3<?, ?, ?>) o;
      return eq(v0, that._0()) && eq(v1, that._1()) && eq(v2, that._2());
    }

    public int hashCode() {
      return Arrays.hashCode(new Object[]{v0, v1, v2});
    }

    public String toString() {
      return "(" + v0 + ", " + v1 + ", " + v2 + ")";
    }
  }

  private static boolean eq(Object a, Object b) {
    return (a == null ? b == null : a.equals(b));
  }
}
