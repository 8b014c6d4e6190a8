/*
 * Holds one language entry shown in the editor grids. It pairs an integer id with an Attribute and
 * inherits the isChecked and showDelete flags from BaseItem.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.data;

import tv.solvinia.mytvonline.favoriteeditor.channels.BaseItem;
import tv.solvinia.mytvonline.onlineSubtitle.language.Attribute;

public class LanguageItem extends BaseItem {
    public Attribute mLanguageData;
    public int mId;

    public LanguageItem(int id, Attribute languageData) {
        this.mId = id;
        this.mLanguageData = languageData;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof LanguageItem) {
            LanguageItem rightObject = (LanguageItem) object;
            return rightObject.mLanguageData != null && rightObject.mId == mId;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Produces text such as "[LanguageItem - attribute: X/ isChecked: true/ showDelete: false/
        // id: 3]".
        StringBuilder sb = new StringBuilder("[");
        sb.append("LanguageItem");
        sb.append(" - ");
        sb.append("attribute: ").append(mLanguageData);
        sb.append("/ ");
        sb.append("isChecked: ").append(isChecked);
        sb.append("/ ");
        sb.append("showDelete: ").append(showDelete);
        sb.append("/ ");
        sb.append("id: ").append(mId);
        sb.append("]");
        return sb.toString();
    }
}
