/*
 * Hosts the favorite editor fragment and keeps the working copy of one favorite group's channel
 * list, which the fragments read and edit in place. refreshFavoriteChannelItems loads the list
 * from LiveFavoriteManager. The add, remove and move methods then change it under a 300-item cap
 * and an equals-based duplicate check, and getCachedChannelItemsToServiceInfo turns it back into
 * ServiceInfo objects. Back presses and key events reach the top resumed fragment before the
 * default handling.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItem;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class FavoriteEditorActivity extends BaseActivity {
    /** max favorite channel size  */
    private static final int ADDED_FAVORITE_CHANNELS_MAX_SIZE = 300;

    /**
     * The same list instance is cleared and refilled by refresh and returned by both getters, so
     * callers holding it see every later change.
     */
    private List<ChannelItem> mCachedChannelItem = new ArrayList<>();
    /**
     * Static so that a new failure toast can cancel the previous one, even one shown from another
     * instance.
     */
    private static Toast mMaxChannelToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_editor);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new FavoriteEditorFragment(), "FavoriteEditorActivity").commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the state is set again after returning
        // from another screen.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_ChannelEditor);
    }

    @Override
    public void onBackPressed() {
        boolean dispatch = true;
        Fragment fragment = getResumedFragmentTop();
        if(fragment instanceof FavoriteEditorFragment){
            // The fragment returns true when it has handled back itself, which suppresses the
            // default back handling.
            dispatch = !((FavoriteEditorFragment)fragment).onBackPressed();
        }
        if(dispatch){
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getResumedFragmentTop();
        if(fragment instanceof IDispatchKeyEvent){
            IDispatchKeyEvent d = (IDispatchKeyEvent) fragment;
            // A fragment that consumes the event stops it here; otherwise normal dispatch
            // continues.
            if(d.dispatchKeyEvent(event)){
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**===========================================================================================*
     * Reload the favorite channels of the given group into the cache
     *===========================================================================================*/
    public List<ChannelItem> refreshFavoriteChannelItems(GroupItem groupItem) {
        List<ServiceInfo> serviceInfoList = LiveFavoriteManager.getInstance().getServiceInfoList(groupItem.getId(),
                LiveManager.getInstance().getServiceType(), 3);

        // Cleared before refilling, so the cache holds exactly the group's channels in the order
        // the manager returns them.
        mCachedChannelItem.clear();
        for (int  i = 0; i < serviceInfoList.size(); i++) {
            ChannelItem channelItem = new ChannelItem(serviceInfoList.get(i));
            mCachedChannelItem.add(channelItem);
        }

        Clog.d("FavoriteEditorActivity", "refreshFavoriteChannelItems - mCachedChannelItem: " + mCachedChannelItem);
        return mCachedChannelItem;
    }

    public List<ChannelItem> getCachedChannelItems() {
        return mCachedChannelItem;
    }

    public List<ServiceInfo> getCachedChannelItemsToServiceInfo() {
        // Builds a new list on each call, in cache order.
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        for (ChannelItem channelItem : getCachedChannelItems()) {
            serviceInfoList.add(channelItem.serviceInfo);
        }
        return serviceInfoList;
    }

    public void moveCheckedChannelItem(int fromPosition, int toPosition) {
        // toPosition indexes the list after the removal: moving 0 to 2 in [A, B, C, D] gives [B,
        // C, A, D].
        ChannelItem channelItem = mCachedChannelItem.get(fromPosition);
        mCachedChannelItem.remove(fromPosition);
        mCachedChannelItem.add(toPosition, channelItem);
    }


    /**===========================================================================================*
     * When add a channel, check duplicated or overflow
     *===========================================================================================*/
    public int addCheckedChannelItem(ChannelItem channelItem) {
        // Returns 0 when the item is added, -2 when an equal item is already cached, and -1 when
        // the cache already holds 300 items, in which case duplicates are not checked.
        int result = -1;
        if (mCachedChannelItem.size() < ADDED_FAVORITE_CHANNELS_MAX_SIZE) {
            boolean isDuplicated = false;
            for (int  i = 0; i < mCachedChannelItem.size(); i++) {
                if (channelItem.equals(mCachedChannelItem.get(i))) {
                    isDuplicated = true;
                    break;
                }
            }
            if (!isDuplicated) {
                mCachedChannelItem.add(channelItem);
                result = 0;
            } else {
                result = -2;
            }
        }
        return result;
    }

    public int addCheckedChannelItems(ArrayList<ChannelItem> gridItemList) {
         // The size check counts every argument, duplicates included, so 290 cached plus 20 new
         // items return -1 even if 15 of them are duplicates. Once the check passes, duplicates
         // are skipped silently and 0 is returned.
         if ((gridItemList.size() + mCachedChannelItem.size()) <= ADDED_FAVORITE_CHANNELS_MAX_SIZE) {
             for (int  i = 0; i < gridItemList.size(); i++) {
                 addCheckedChannelItem(gridItemList.get(i));
             }
             return 0;
         }
         return -1;
    }


    public void removeCheckedChannelItem(ChannelItem channelItem) {
        // Only the first equal item is removed; an item not in the cache leaves it unchanged.
        for (int  i = 0; i < mCachedChannelItem.size(); i++) {
            if (channelItem.equals(mCachedChannelItem.get(i))) {
                mCachedChannelItem.remove(i);
                break;
            }
        }
    }

    public void removeCheckedChannelItems(ArrayList<ChannelItem> channelItems) {
        for (int  i = 0; i < channelItems.size(); i++) {
            removeCheckedChannelItem(channelItems.get(i));
        }
    }

    public ArrayList<ChannelItem> groupServiceInfosToChannelItems(List<ServiceInfo> serviceInfoList) {
       // Stays null for null input, so callers get null rather than an empty list.
       ArrayList<ChannelItem> channelItemList = null;

       if (serviceInfoList != null) {
           channelItemList = new ArrayList<>();
           for (int i = 0; i < serviceInfoList.size(); i++) {
               ServiceInfo serviceInfo = serviceInfoList.get(i);
               if (BaseLiveManager.isDummyChannel(serviceInfo)) {/** Exclude dummy channel */
                   continue;
               }
               ChannelItem channelItem = new ChannelItem(serviceInfo);
               for (int j = 0; j < mCachedChannelItem.size(); j++) {
                   ServiceInfo addedServiceInfo = mCachedChannelItem.get(j).serviceInfo;
                   // Matches on the four identifiers rather than on ChannelItem equality, and
                   // marks a channel checked when the cache already holds the same service.
                   if (serviceInfo.getSvcId() == addedServiceInfo.getSvcId() &&
                           serviceInfo.getTpId() == addedServiceInfo.getTpId() &&
                           serviceInfo.getTsId() == addedServiceInfo.getTsId() &&
                           serviceInfo.getOrgNetId() == addedServiceInfo.getOrgNetId()) {
                       channelItem.isChecked = true;
                       break;
                   }
               }
               channelItemList.add(channelItem);
           }
       }

       return channelItemList;
    }


    public static GroupItem getFirstGroupItem() {
        // Expects at least one group; get(0) on an empty list throws IndexOutOfBoundsException.
        return getServerGroupItems().get(0);
    }

    public static ArrayList<GroupItem> getServerGroupItems() {
        ArrayList<GroupItem> groupList = LiveManager.getInstance().getGroupList(true, true, true);
        // When the first query returns no groups, the query is repeated with its first flag set to
        // false.
        if (groupList.isEmpty()) {
            groupList = LiveManager.getInstance().getGroupList(false, true, true);
        }
        return groupList;
    }

    public static void showChannelMaxToast(Context context) {
        // Cancelling first stops repeated failures from stacking toasts.
        if (null != mMaxChannelToast) {
            mMaxChannelToast.cancel();
        }
        // The limit is inserted as text into the string resource.
        String message = context.getString(R.string.msg_add_channel_failed_max_size, String.valueOf(ADDED_FAVORITE_CHANNELS_MAX_SIZE));
        mMaxChannelToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        mMaxChannelToast.show();
    }
}
