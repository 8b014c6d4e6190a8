/*
 * Bundles an EpgDate list with an EpgWeek list in public fields; the package-private constructor
 * means only classes in this package can create one.
 */
package tv.solvinia.mytvonline.epg;

import java.util.ArrayList;

import tv.solvinia.mytvonline.epg.model.EpgDate;
import tv.solvinia.mytvonline.epg.model.EpgWeek;

public class CatchupWeekData {
    public ArrayList<EpgDate> epgDateArray;
    public ArrayList<EpgWeek> epgWeekArray;

    CatchupWeekData(ArrayList<EpgDate> epgDateArray, ArrayList<EpgWeek> epgWeekArray) {
        this.epgDateArray = epgDateArray;
        this.epgWeekArray = epgWeekArray;
    }
}
