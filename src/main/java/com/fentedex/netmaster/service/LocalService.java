/*
 * Runs as a foreground service that binds to WifiRemoteService and relays StickyEventMessage
 * events from this process's EventBus over the ParcelableTransfer binder. Events that arrive
 * before the bind completes are queued and flushed in onServiceConnected. Stored sticky events are
 * then resent, and a sticky EmptyEventH signals that the link is up; disconnecting or destroying
 * the service removes that signal.
 */
package com.fentedex.netmaster.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.eventbus.message.EmptyEventH;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;

import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalService extends Service {


    private ParcelableTransfer remoteBinder;
    private ServiceConnection connectToRemoteService;
    /**
     * Local binder passed to the remote side on connect so it can call back into this service.
     */
    private ParcelableTransfer stubBinder = new ParcelableTransfer.ParcelableTransferStub();

    /**
     * A concurrent queue because onEvent runs on the posting thread while the connection callback
     * drains it on the main thread.
     */
    private final ConcurrentLinkedQueue<StickyEventMessage> pendingEvents = new ConcurrentLinkedQueue<StickyEventMessage>();

    @Override
    public void onCreate() {
        super.onCreate();

        connectToRemoteService = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                remoteBinder = ParcelableTransfer.ParcelableTransferStub.asInterface(service);
                try {
                    ParcelableTransfer.ParcelableTransferStub.connect(service, stubBinder.asBinder());
                } catch (RemoteException e) {
                }

                /*
                 * Send pending events to remote service
                 */
                while (!pendingEvents.isEmpty()) {
                    // Queued events are sent first, in arrival order, before stored sticky events
                    // are replayed.
                    StickyEventMessage event = pendingEvents.poll();
                    try {
                        remoteBinder.transact(event.sticky, event.event);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                StickyEventMessage.sendStickyEvents(remoteBinder);

                EventBus.getDefault().postSticky(new EmptyEventH());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                remoteBinder = null;
                EventBus.getDefault().removeStickyEvent(EmptyEventH.class);
            }
        };
        // connect both starts and binds; bind flag 0 means binding alone would not create the
        // remote service.
        this.connect();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().removeStickyEvent(EmptyEventH.class);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // onServiceDisconnected is not called for a deliberate unbind, which is why the sticky
        // signal is removed explicitly above.
        unbindService(connectToRemoteService);
        super.onDestroy();
    }

    private void connect() {
        final Intent i = new Intent(this, WifiRemoteService.class);
        startService(i);
        bindService(i, connectToRemoteService, 0);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent,START_STICKY, startId);
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startForeground(1, new Notification(R.drawable.wifi_icon, "Foreground Service Started.",
                System.currentTimeMillis()));
    }

    public void onEvent(StickyEventMessage event) {
        // Without a binder the event is queued and a new bind is requested; the queue is flushed
        // once the connection arrives.
        if (remoteBinder == null) {
            pendingEvents.add(event);
            this.connect();
        } else {
            try {
                remoteBinder.transact(event.sticky, event.event);
            } catch (RemoteException e) {
            }
        }
    }

}
