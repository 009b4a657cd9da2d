package jetbrains.jetpass.importing.dto.json;

import java.util.List;

/**
 * The outcome of a bulk import, one item per imported item, in the order they were sent.
 */
public class ImportReportJSON {
    private List<ItemJSON> items;

    public ImportReportJSON() {
    }

    public List<ItemJSON> getItems() {
        return items;
    }

    public void setItems(List<ItemJSON> items) {
        this.items = items;
    }
}
