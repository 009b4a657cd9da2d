/*
 * Stand-in for the MPS parser runtime (parse context), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.context;

/**
 * The kind of an AST node, by name; T is the node class of that kind.
 */
public class ASTType<T extends ASTNode> {
  private final String name;

  public ASTType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
