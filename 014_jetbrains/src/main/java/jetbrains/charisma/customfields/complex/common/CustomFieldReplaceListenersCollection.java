/*
 * Mutable holder for a list of prototype replace listeners. The list is set and read as a whole
 * and stored by reference, without copying.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

public class CustomFieldReplaceListenersCollection {

    private List<CustomFieldPrototypeReplaceListener> myListeners;

    public List<CustomFieldPrototypeReplaceListener> getListeners() {
        return myListeners;
    }

    public void setListeners(List<CustomFieldPrototypeReplaceListener> value) {
        myListeners = value;
    }

}
