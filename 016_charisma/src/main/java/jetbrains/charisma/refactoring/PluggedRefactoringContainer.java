/*
 * Groups several refactoring lists under a name; Refactoring.applyAll runs all their refactorings
 * in list order and uses the name only in its start and completion log lines.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

public class PluggedRefactoringContainer {
    private List<AbstractRefactoringList> myRefactoringLists;
    private String myName;

    public PluggedRefactoringContainer() {
    }

    public List<AbstractRefactoringList> getRefactoringLists() {
        return myRefactoringLists;
    }

    public void setRefactoringLists(List<AbstractRefactoringList> refactoringLists) {
        myRefactoringLists = refactoringLists;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }
}
