/*
 * Holds the full metadata of one video-on-demand title and carries it between Android components
 * as a Parcelable. An object is built in one of three ways: from every field passed one by one,
 * from a VodListFullData record, or from a Parcel through CREATOR. In each case id and name go to
 * VodItemBase. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order with matching read and write calls, because a Parcel stores values by position and not by
 * name. Only description, time and rating can change after construction.
 */
package tv.solvinia.mytvonline.vod.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SVodData extends VodItemBase implements Parcelable {
  private final String oName;
  private final String fName;
  private String description;
  private final int cost;
  private int time;
  private final int censored;
  /**
   * Kept as the exact array reference it was given, so changes to it by the caller or through
   * getSeries show up here too.
   */
  private final int[] series;
  private final String categoryId;
  private final String director;
  private final String actors;
  private final String year;
  private final int accessed;
  private final int status;
  private final String kinopoiskId;
  private final String age;
  private String rating;
  private final int isSeries;
  private final String autoCompleteProvider;
  private final int fav;
  private final String screenShotUrl;
  private final String genreStr;
  private final String cmd;
  private final String updateDate;
  private final int hasFiles;

  /**
   * Stores every argument as given, with no checks, so null strings and any int values are
   * accepted.
   */
  public SVodData(String id, String name, String oName, String fName, String description, int cost,
      int time, int censored, int[] series, String categoryId, String director,
      String actors, String year, int accessed, int status, String kinopoiskId,
      String age, String rating, int isSeries, String autoCompleteProvider, int fav,
      String screenShotUrl, String genreStr, String cmd, String updateDate, int hasFiles) {
    // VodItemBase keeps id and name; the remaining arguments are stored only in this class.
    super(id, name);
    this.oName = oName;
    this.fName = fName;
    this.description = description;
    this.cost = cost;
    this.time = time;
    this.censored = censored;
    this.series = series;
    this.categoryId = categoryId;
    this.director = director;
    this.actors = actors;
    this.year = year;
    this.accessed = accessed;
    this.status = status;
    this.kinopoiskId = kinopoiskId;
    this.age = age;
    this.rating = rating;
    this.isSeries = isSeries;
    this.autoCompleteProvider = autoCompleteProvider;
    this.fav = fav;
    this.screenShotUrl = screenShotUrl;
    this.genreStr = genreStr;
    this.cmd = cmd;
    this.updateDate = updateDate;
    this.hasFiles = hasFiles;
  }

  /**
   * Copies the shared fields from a list record. The poster becomes screenShotUrl, the genres
   * become genreStr and the duration becomes time.
   */
  public SVodData(VodListFullData v) {
    super(v.getId(), v.getName());

    categoryId = v.getCategoryId();
    screenShotUrl = v.getPoster();
    genreStr = v.getGenres();
    director = v.getDirector();
    actors = v.getActors();
    description = v.getDescription();

    time = v.getDuration();
    censored = v.getCensored();
    year = v.getYear();
    rating = v.getRating();
    updateDate = v.getUpdateDate();

    oName = v.getoName();
    fName = v.getfName();
    isSeries = v.getIsSeries();
    series = v.getSeries();
    status = v.getStatus();
    kinopoiskId = v.getKinopoiskId();
    age = v.getAge();
    autoCompleteProvider = v.getAutoCompeteProvider();
    fav = v.getFav();
    cmd = v.getCmd();
    hasFiles = v.getHasFiles();

    // VodListFullData gives no cost or accessed value, so both are set to -1. Code that reads them
    // must expect -1 on objects built this way.
    cost = -1;
    accessed = -1;
  }

  public String getoName() {
    return oName;
  }

  public String getfName() {
    return fName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public int getCensored() {
    return censored;
  }

  /**
   * Returns the stored array itself, not a copy; it may be null if null was stored or a null array
   * was parcelled.
   */
  public int[] getSeries() {
    return series;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public String getDirector() {
    return director;
  }

  public String getActors() {
    return actors;
  }

  public String getYear() {
    return year;
  }

  public int getStatus() {
    return status;
  }

  public String getKinopoiskId() {
    return kinopoiskId;
  }

  public String getAge() {
    return age;
  }

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }

  public int getIsSeries() {
    return isSeries;
  }

  public String getAutoCompleteProvider() {
    return autoCompleteProvider;
  }

  public int getFav() {
    return fav;
  }

  public String getScreenShotUrl() {
    return screenShotUrl;
  }

  public String getGenreStr() {
    return genreStr;
  }

  public String getCmd() {
    return cmd;
  }

  public String getUpdateDate() {
    return updateDate;
  }

  public int getHasFiles() {
    return hasFiles;
  }

  /**
   * Lists only this class's fields. The id and name held by VodItemBase are not shown.
   */
  @Override
  public String toString() {
    return "SVodData{" +
        "oName='" + oName + '\'' +
        ", fName='" + fName + '\'' +
        ", description='" + description + '\'' +
        ", cost=" + cost +
        ", time=" + time +
        ", censored=" + censored +
        ", series=" + Arrays.toString(series) +
        ", categoryId='" + categoryId + '\'' +
        ", director='" + director + '\'' +
        ", actors='" + actors + '\'' +
        ", year='" + year + '\'' +
        ", accessed=" + accessed +
        ", status=" + status +
        ", kinopoiskId='" + kinopoiskId + '\'' +
        ", age='" + age + '\'' +
        ", rating='" + rating + '\'' +
        ", isSeries=" + isSeries +
        ", autoCompleteProvider='" + autoCompleteProvider + '\'' +
        ", fav=" + fav +
        ", screenShotUrl='" + screenShotUrl + '\'' +
        ", genreStr='" + genreStr + '\'' +
        ", cmd='" + cmd + '\'' +
        ", updateDate='" + updateDate + '\'' +
        ", hasFiles=" + hasFiles +
        '}';
  }

  /**
   * Rebuilds an object written by writeToParcel. super(in) must read first because the base
   * class's values were written first. Each later read must match the type and position of its
   * write: for example, cost is the first int after three strings, so moving it would shift every
   * value after it.
   */
  protected SVodData(Parcel in) {
    super(in);
    oName = in.readString();
    fName = in.readString();
    description = in.readString();
    cost = in.readInt();
    time = in.readInt();
    censored = in.readInt();
    // createIntArray pairs with writeIntArray below; a null array written there comes back as null
    // here.
    series = in.createIntArray();
    categoryId = in.readString();
    director = in.readString();
    actors = in.readString();
    year = in.readString();
    accessed = in.readInt();
    status = in.readInt();
    kinopoiskId = in.readString();
    age = in.readString();
    rating = in.readString();
    isSeries = in.readInt();
    autoCompleteProvider = in.readString();
    fav = in.readInt();
    screenShotUrl = in.readString();
    genreStr = in.readString();
    cmd = in.readString();
    updateDate = in.readString();
    hasFiles = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes the base class's fields first so that the Parcel constructor's super(in) finds them
    // at the start.
    super.writeToParcel(dest, flags);
    dest.writeString(oName);
    dest.writeString(fName);
    dest.writeString(description);
    dest.writeInt(cost);
    dest.writeInt(time);
    dest.writeInt(censored);
    dest.writeIntArray(series);
    dest.writeString(categoryId);
    dest.writeString(director);
    dest.writeString(actors);
    dest.writeString(year);
    dest.writeInt(accessed);
    dest.writeInt(status);
    dest.writeString(kinopoiskId);
    dest.writeString(age);
    dest.writeString(rating);
    dest.writeInt(isSeries);
    dest.writeString(autoCompleteProvider);
    dest.writeInt(fav);
    dest.writeString(screenShotUrl);
    dest.writeString(genreStr);
    dest.writeString(cmd);
    dest.writeString(updateDate);
    dest.writeInt(hasFiles);
  }

  /**
   * No file descriptors are parcelled, so the flag value is 0.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Android requires a public static CREATOR to rebuild Parcelable objects. createFromParcel calls
   * the Parcel constructor, and newArray sizes typed arrays.
   */
  public static final Creator<SVodData> CREATOR = new Creator<SVodData>() {
    @Override
    public SVodData createFromParcel(Parcel in) {
      return new SVodData(in);
    }

    @Override
    public SVodData[] newArray(int size) {
      return new SVodData[size];
    }
  };
}
