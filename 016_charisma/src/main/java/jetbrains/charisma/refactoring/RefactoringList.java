/*
 * Concrete refactoring list; all its behavior is inherited from AbstractRefactoringList.
 */
package jetbrains.charisma.refactoring;

public class RefactoringList extends AbstractRefactoringList {
}
