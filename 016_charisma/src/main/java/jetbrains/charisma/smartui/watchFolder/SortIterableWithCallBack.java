/*
 * Wraps another entity iterable and reports progress while its ids are read. When the wrapped
 * iterable yields a PropertyValueIterator, each id taken from it triggers a callback with a
 * running count, and the first null property value switches that count to a negated form. Handle
 * and count are delegated to the wrapped iterable, and the wrapper reports itself as not
 * cacheable, not sorted by id and not thread safe.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortIterableWithCallBack extends EntityIterableBase {

  private EntityIterableBase wrapped;
  private final _FunctionTypes._void_P1_E0<? super Integer> callback;

  public SortIterableWithCallBack(EntityIterableBase wrapped, _FunctionTypes._void_P1_E0<? super Integer> callback) {
    super(wrapped.getTransaction());

    this.wrapped = wrapped;
    this.callback = callback;
  }

  @Override
  @NotNull
  public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
    final EntityIterator iterator = this.wrapped.getIteratorImpl(txn);
    // Only a PropertyValueIterator exposes the current value needed for the null check; any other
    // iterator is returned unchanged and the callback is never invoked.
    if (iterator instanceof PropertyValueIterator) {
      Iterator iter = new Iterator(this.wrapped, (PropertyValueIterator) iterator);
      return iter;
    }
    return iterator;
  }

  @NotNull
  protected EntityIterableHandle getHandleImpl() {
    return wrapped.getHandle();
  }

  protected long countImpl(PersistentStoreTransaction txn) {
    return wrapped.count();
  }

  public boolean canBeCached() {
    return false;
  }

  public boolean isSortedById() {
    return false;
  }

  public boolean isThreadSafe() {
    return false;
  }

  private class Iterator extends EntityIteratorBase {

    private final PropertyValueIterator sourceIter;
    private int count;

    private Iterator(@NotNull EntityIterableBase source, @NotNull PropertyValueIterator sourceIter) {
      super(source);
      this.sourceIter = sourceIter;
    }

    @Override
    protected boolean hasNextImpl() throws ExodusException {
      return this.sourceIter.hasNext();
    }

    @Nullable
    @Override
    protected EntityId nextIdImpl() throws ExodusException {
      EntityId result = this.sourceIter.nextId();
      callbackIfNeeded();
      return result;
    }

    private void callbackIfNeeded() {
      // Counting goes on while count is not negative. With values A, B, null the calls get 1, 2,
      // then count 3 becomes -2, the non-null total negated, and later ids get no calls. If the
      // first value is null, count becomes 0 and counting continues.
      if (callback != null && count >= 0) {
        ++count;
        if (this.sourceIter.currentValue() == null) {
          count = -count + 1; //negation of count means that count of null values is being processed now
        }
        callback.invoke(count);
      }
    }
  }
}
