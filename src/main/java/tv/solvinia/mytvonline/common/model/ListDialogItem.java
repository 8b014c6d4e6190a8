/*
 * Holds one entry of a list dialog as a plain value: an id, a type, up to two strings and two
 * numbers, an optional Drawable and two flags. Each constructor fills a different subset of fields
 * and leaves the rest at their defaults of zero, null or false. After construction only the
 * selected and checked flags can change, through their setters; every other field keeps the value
 * it was given when the item was built.
 */
package tv.solvinia.mytvonline.common.model;

import android.graphics.drawable.Drawable;

public class ListDialogItem {
        private int id = 0;
        private int type = 0;
        private String strValue1 = null;
        private String strValue2 = null;
        private int numValue1 = 0;
        private int numValue2 = 0;
        private boolean isSelected = false;
        private boolean isChecked = false;
        private int subType = 0;
        private Drawable emogi = null;
        private boolean supportLongPress = false;

        public ListDialogItem() {}

        /**
         * Fields not passed here keep their initializers, so strValue2 stays null and both numbers
         * stay 0.
         */
        public ListDialogItem(int id, int type, String strValue1) {
                super();
                this.id = id;
                this.type = type;
                this.strValue1 = strValue1;
        }

        public ListDialogItem(int id, int type, String strValue1, int numValue1) {
                super();
                this.id = id;
                this.type = type;
                this.strValue1 = strValue1;
                this.numValue1 = numValue1;
        }

        public ListDialogItem(int id, int type, String strValue1, Drawable emogi) {
                super();
                this.id = id;
                this.type = type;
                this.strValue1 = strValue1;
                this.emogi = emogi;
        }

        /**
         * The only constructor that sets strValue2 and numValue2; numValue2 has no getter and is
         * visible only through toString.
         */
        public ListDialogItem(int id, int type, String strValue1, String strValue2, int numValue1, int numValue2) {
                super();
                this.id = id;
                this.type = type;
                this.strValue1 = strValue1;
                this.strValue2 = strValue2;
                this.numValue1 = numValue1;
                this.numValue2 = numValue2;
        }

        public ListDialogItem(int id, int type, String strValue1, boolean isChecked) {
                super();
                this.id = id;
                this.type = type;
                this.strValue1 = strValue1;
                this.isChecked = isChecked;
        }

        @Override
        public String toString() {
                // Concatenates six fields, each in square brackets, leaving out the flags, subType
                // and the Drawable. Example: id 3, type 1, strValue1 "A" and everything else at
                // default gives "[3][1][A][null][0][0]", since a null string is appended as the
                // text null.
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append(id);
                sb.append("]");
                sb.append("[");
                sb.append(type);
                sb.append("]");
                sb.append("[");
                sb.append(strValue1);
                sb.append("]");
                sb.append("[");
                sb.append(strValue2);
                sb.append("]");
                sb.append("[");
                sb.append(numValue1);
                sb.append("]");
                sb.append("[");
                sb.append(numValue2);
                sb.append("]");

                return sb.toString();
        }

        public int getId() {
                return id;
        }

        public int getType() {
                return type;
        }

        public String getStrValue1() {
                return strValue1;
        }

        public String getStrValue2() {
                return strValue2;
        }

        public int getNumValue1() {
                return numValue1;
        }

        public boolean isSelected() {
                return isSelected;
        }

        /**
         * Selection is kept apart from the checked flag; neither setter touches the other.
         */
        public void setSelected(boolean selected) {
                this.isSelected = selected;
        }

        public boolean isChecked() {
                return isChecked;
        }

        public void setChecked(boolean checked) {
                this.isChecked = checked;
        }

        /**
         * Toggles the flag instead of setting it, so two calls in a row restore the original
         * value.
         */
        public void setChecked() {
                this.isChecked = !isChecked;
        }

        public int getSubType() {
                return subType;
        }

        public Drawable getEmogi() {
                return emogi;
        }
}
