package tv.solvinia.mytvonline.rec.model;

/**
 * One entry of the recordings header list. position is the index of the first recording under
 * it; type 0 is a header that can be picked, type 1 a section title (such as last week) that can
 * not.
 */
public class RecordingsHeaderData {
    private int position;
    private String title;
    private int type;

    public RecordingsHeaderData(int position, String title, int type) {
        this.position = position;
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
