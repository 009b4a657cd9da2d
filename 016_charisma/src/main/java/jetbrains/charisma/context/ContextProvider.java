package jetbrains.charisma.context;

/**
 * The context of the request the current thread serves, set for the request and unset when it
 * ends.
 */
public class ContextProvider {
  private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();

  private ContextProvider() {
  }

  public static void setContext(Context context) {
    CONTEXT.set(context);
  }

  /**
   * The context of the current request, or null outside one.
   */
  public static Context getContext() {
    return CONTEXT.get();
  }

  public static void unsetContext() {
    CONTEXT.remove();
  }
}
