/*
 * Holds one recording entry for a list: its id, display text, play position and length, file path,
 * header, lock flag and recorded time, plus list-UI state (check mark, column position, dim flag,
 * tag). An instance is built either by the public constructor or rebuilt from a Parcel through
 * CREATOR. writeToParcel and the Parcel constructor must write and read the fourteen fields in the
 * same order and with the same types, or every later field is read from the wrong bytes. After
 * construction only play position and the UI state can change, through setters.
 */
package tv.solvinia.mytvonline.rec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingsContentData implements Parcelable {
    private int id;
    private String title;
    private String info;
    private long playPosition;
    private long playDuration;
    private String durationString;
    private String filePath;
    private String header;
    /**
     * The four fields from isChecked to tag are not constructor arguments; they start as
     * unchecked, column 0, dimmed and no tag.
     */
    private boolean isChecked;
    private boolean isLocked;
    private int columnPos;
    private boolean isDim;
    private String tag;
    private long recordedTime; //Recorded time

    public RecordingsContentData(int id, String title, String info, long playDuration,
                                 String durationString, long playPosition, String filePath,String header,
                                 boolean isLocked, long recordedTime){

        // The first block sets defaults and the second overwrites most of them. The only defaults
        // that survive are isChecked false, columnPos 0, isDim true and tag null.
        this.id = -1;
        this.title = null;
        this.info = null;
        this.durationString = null;
        this.filePath = null;
        this.header = null;
        this.isChecked = false;
        this.isLocked = false;
        this.columnPos = 0;
        this.isDim = true;
        this.tag = null;

        this.id = id;
        this.title = title;
        this.info = info;
        this.filePath = filePath;
        this.playDuration = playDuration;
        this.durationString = durationString;
        // The argument order (playDuration, durationString, playPosition) differs from the parcel
        // order, where playPosition comes before playDuration, so the two orders cannot be copied
        // from one another.
        this.playPosition = playPosition;
        this.header = header;
        this.isLocked = isLocked;
        this.recordedTime = recordedTime;
    }

    /**
     * Each default set here is overwritten by the reads below, so a parcelled object keeps its UI
     * state, including a cleared dim flag or a set check mark.
     */
    protected RecordingsContentData(Parcel in) {
        isChecked = false;
        isLocked = false;
        columnPos = 0;
        isDim = true;
        tag = null;

        // The read order is int, two strings, two longs, three strings, two bytes, int, byte,
        // string, long, and it must match writeToParcel field for field.
        id = in.readInt();
        title = in.readString();
        info = in.readString();
        playPosition = in.readLong();
        playDuration = in.readLong();
        durationString = in.readString();
        filePath = in.readString();
        header = in.readString();
        // Booleans travel as single bytes. Any nonzero byte reads as true, and writeToParcel only
        // ever writes 1 or 0.
        isChecked = in.readByte() != 0;
        isLocked = in.readByte() != 0;
        columnPos = in.readInt();
        isDim = in.readByte() != 0;
        tag = in.readString();
        recordedTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(info);
        dest.writeLong(playPosition);
        dest.writeLong(playDuration);
        dest.writeString(durationString);
        dest.writeString(filePath);
        dest.writeString(header);
        // Each boolean is written as one byte because Parcel is used here through byte read and
        // write calls, and the reader tests it with != 0.
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (isLocked ? 1 : 0));
        dest.writeInt(columnPos);
        dest.writeByte((byte) (isDim ? 1 : 0));
        dest.writeString(tag);
        dest.writeLong(recordedTime);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor or another special object.
        return 0;
    }

    /**
     * Android's Parcelable contract looks up a public static field named CREATOR to rebuild
     * instances and typed arrays from a Parcel.
     */
    public static final Creator<RecordingsContentData> CREATOR = new Creator<RecordingsContentData>() {
        @Override
        public RecordingsContentData createFromParcel(Parcel in) {
            return new RecordingsContentData(in);
        }

        @Override
        public RecordingsContentData[] newArray(int size) {
            return new RecordingsContentData[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getDurationString() {
        return durationString;
    }

    public String getFilePath() { return filePath; }

    public String getHeader() { return header; }

    public boolean isChecked() { return isChecked; }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getColumnPos() {
        return columnPos;
    }

    public void setColumnPos(int pos) {
        columnPos = pos;
    }

    public boolean isDim() { return isDim; }

    public void setDim(boolean dim) { isDim = dim; }

    public void setTag(String tag) { this.tag = tag; }

    public boolean isLocked() {
        return isLocked;
    }

    public long getPlayPosition() { return playPosition; }

    /**
     * This is the only playback field with a setter; playDuration, recordedTime and the text
     * fields stay as constructed.
     */
    public  void setPlayPosition(long playPosition) { this.playPosition = playPosition; }

    public long getPlayDuration(){
        return playDuration;
    }

    @Override
    public String toString() {
        return "RecordingsContentData{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", info='" + info + '\'' +
                ", playPosition=" + playPosition +
                ", playDuration=" + playDuration +
                ", recordedTime=" + recordedTime +
                ", durationString='" + durationString + '\'' +
                ", filePath='" + filePath + '\'' +
                ", header='" + header + '\'' +
                ", isChecked=" + isChecked +
                ", isLocked=" + isLocked +
                ", columnPos=" + columnPos +
                ", isDim=" + isDim +
                ", tag='" + tag + '\'' +
                '}';
    }
}
