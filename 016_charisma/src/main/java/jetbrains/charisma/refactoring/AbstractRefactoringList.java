/*
 * Holds one injected list of Refactoring instances; Refactoring.applyAll runs it in order after
 * the container's earlier lists.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

public class AbstractRefactoringList {
    private List<Refactoring> myRefactorings;

    public AbstractRefactoringList() {
    }

    public List<Refactoring> getRefactorings() {
        return myRefactorings;
    }

    public void setRefactorings(List<Refactoring> refactorings) {
        myRefactorings = refactorings;
    }
}
