/*
 * Holds one page of JsonEpg entries together with the page number, selected item, total count and
 * page size. The getters use camel-case names, while the setters keep the underscore field names.
 */
package tv.solvinia.mytvonline.epg.model;

public class SingleEpg {
    int cur_page;
    int selected_item;
    int total_items;
    int max_page_items;
    /**
     * Entries of the page; null until setData is called, and getData returns the same array
     * reference that was stored.
     */
    JsonEpg[] data;


    public int getCurPage() {
        return cur_page;
    }

    public void setCur_page(int cur_page) {
        this.cur_page = cur_page;
    }

    public int getSelectedItem() {
        return selected_item;
    }

    public void setSelected_item(int selected_item) {
        this.selected_item = selected_item;
    }

    public int getTotalItems() {
        return total_items;
    }

    public void setTotal_items(int total_items) {
        this.total_items = total_items;
    }

    public int getMaxPageItems() {
        return max_page_items;
    }

    public void setMax_page_items(int max_page_items) {
        this.max_page_items = max_page_items;
    }

    public JsonEpg[] getData() {
        return data;
    }

    public void setData(JsonEpg[] data) {
        this.data = data;
    }
}
