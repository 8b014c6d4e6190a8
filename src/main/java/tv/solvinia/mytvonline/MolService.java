/*
 * Bound service that routes binding, shutdown and alarm-recording events between its base class, a
 * BindManager, the app's LivePlayer and ExoAlarmService. onInitialize creates the BindManager and
 * registers the bind listener, and onRelease undoes both. The other BindManager calls therefore
 * rely on onInitialize having run first. When a recording alarm fires, any running recording is
 * stopped and a command code is chosen from the current channel and from whether mServiceCallback
 * is set. That same code is then passed both to ExoAlarmService and to the callback.
 */
package tv.solvinia.mytvonline;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.ExoAlarmService;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.LivePlayer;

public class MolService extends BaseMolService
{
    /**
     * Returned by getBinder; its getService gives in-process clients a direct reference to this
     * service instance.
     */
    private final IBinder mMolServiceBinder = new MolServiceBinder();

    private BindManager mBindManager;

    public class MolServiceBinder extends Binder
    {
        public MolService getService()
        {
            return MolService.this;
        }
    }

    /**
     * Forwards a system-service connection to mServiceCallback only when one is set, and hands a
     * completed bind to handleServiceBounded.
     */
    private BindManager.OnBindListener mOnBindListener = new BindManager.OnBindListener()
    {
        @Override
        public void onSystemServiceConnected()
        {
            if (mServiceCallback != null)
            {
                mServiceCallback.onSystemServiceConnected();
            }
        }

        @Override
        public void onBound()
        {
            handleServiceBounded();
        }
    };

    @Override
    protected void onInitialize()
    {
        mBindManager = new BindManager(this);
        mBindManager.registerOnBindListener(mOnBindListener);
    }

    @Override
    protected void onRelease()
    {
        // Unregisters the listener first, then releases with the same service context that bind
        // used.
        mBindManager.unregisterOnBindListener(mOnBindListener);
        mBindManager.release(this);
    }

    @Override
    protected void bindServices()
    {
        mBindManager.bind(this);
    }

    @Override
    protected boolean isServicesBound()
    {
        return mBindManager.isBound();
    }

    @Override
    protected IBinder getBinder()
    {
        return mMolServiceBinder;
    }

    @Override
    protected void onShutDown()
    {
        MyTvOnlineApp application = (MyTvOnlineApp) getApplicationContext();
        LivePlayer livePlayer = application.getLivePlayer();

        if (livePlayer != null)
        {
            // Does nothing until MyTvOnlineApp.initLivePlayer has created a player.
            livePlayer.deepStandby();
        }
    }

    @Override
    protected void onPreAlarmReady()
    {
        MyTvOnlineApp application = (MyTvOnlineApp) getApplicationContext();

        LivePlayer livePlayer = application.getLivePlayer();
        // A recording in progress is stopped before the alarm proceeds; without a player nothing
        // is done.
        if (livePlayer != null && livePlayer.getPvrController().isRecording())
        {
            livePlayer.getPvrController().stopRecord(0);
        }
    }

    @Override
    protected void onPostAlarmReady()
    {
        Intent intent = getLiveIntent("ACTION_ALARM_GOTO_LIVE");
        startActivity(intent);
    }

    @Override
    protected void onAlarmRecordFired(ServiceInfo alarmChannel, GroupItem alarmGroup, AlarmItem alarmItem)
    {
        Clog.r("MolService", "onAlarmRecordFired - alarmGroup: " + alarmGroup);

        MyTvOnlineApp application = (MyTvOnlineApp) getApplication();
        LivePlayer livePlayer = application.getLivePlayer();

        // Any recording already running is stopped before the command is chosen and
        // ExoAlarmService is started.
        if (livePlayer != null && livePlayer.getPvrController().isRecording() == true)
        {
            livePlayer.getPvrController().stopRecord(0);
        }

        ServiceInfo selectChannel = LiveManager.getInstance().getChannelInfo();

        // Command passed to the alarm service, chosen from the current channel and whether a listener is attached
        int command = 1000;
        // With a callback set: if the alarm channel is the selected one, the result is 2000 when
        // isLockChannelPinAllowed is true, else 1000; if it differs, 2001 when nothing is selected
        // or the two channels are not available at the same time, else 1000. Without a callback,
        // && binds tighter than ||, so 1001 results when nothing is selected, or when the channels
        // differ and are not available together; otherwise 1000.
        if (mServiceCallback != null)
        {
            if (alarmChannel.equals(selectChannel))
            {
                if (LiveManager.getInstance().isLockChannelPinAllowed(alarmChannel))
                {
                    command = 2000;
                }
            }
            else if (selectChannel == null || LiveManager.getInstance().isNotAvailableAtTheSameTime(selectChannel, alarmChannel))
            {
                command = 2001;
            }
        }
        else if (selectChannel == null || !selectChannel.equals(alarmChannel) && LiveManager.getInstance().isNotAvailableAtTheSameTime(selectChannel, alarmChannel))
        {
            command = 1001;
        }

        // Item, channel, group and the chosen command all travel as extras, so ExoAlarmService
        // gets the same inputs the callback receives.
        Intent alarmIntent = new Intent(this, ExoAlarmService.class).putExtra("EXTRA_KEY_ALARM_ITEM", alarmItem).
                putExtra("EXTRA_KEY_ALARM_CHANNEL", alarmChannel).
                putExtra("EXTRA_KEY_ALARM_GROUP", alarmGroup).
                putExtra("EXTRA_KEY_COMMAND", command);

        startService(alarmIntent);

        if (mServiceCallback != null)
        {
            // The callback is told after the service start, with the identical command value.
            mServiceCallback.onAlarmRecordFired(alarmChannel, alarmGroup, alarmItem, command);
        }
    }

    @Override
    void handleInvalidAlarmItem(int alarmId)
    {
        // Each invalid case reports its own failure code and message to ExoAlarmService together
        // with the alarm id.
        ExoAlarmService.failAlarm(this, alarmId, 3, "getAlarmFireItem - invalid alarm item - alarmId: " + alarmId);
    }

    @Override
    void handleInvalidAlarmChannel(int alarmId)
    {
        ExoAlarmService.failAlarm(this, alarmId, 4, "getAlarmFireItem - invalid alarm channel - alarmId: " + alarmId);
    }
}
