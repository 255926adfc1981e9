/*
 * Wraps a Parcelable event for posting on the default EventBus. When the wrapper is marked sticky,
 * the static map remembers the latest event of each class. sendStickyEvents later replays those
 * stored events through a ParcelableTransfer, and postRemoteAndLoal posts both the wrapper and the
 * bare event.
 */
package com.fentedex.netmaster.eventbus.message;

import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.fentedex.netmaster.service.ParcelableTransfer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

public class StickyEventMessage {

    /**
     * Keyed by event class, so a newer sticky event replaces the older one of the same class. It
     * is a ConcurrentHashMap, so it can be updated while sendStickyEvents copies it.
     */
    private static final Map<Class<?>, Parcelable> stickyEvents=new ConcurrentHashMap<>();

    public Parcelable event;
    public boolean sticky;

    public StickyEventMessage(Parcelable event){
        this.event=event;
    }

    public StickyEventMessage sticky(){
      this.sticky=true;
      // event must be non-null here, because its class is used as the key.
      stickyEvents.put(event.getClass(),event);
      return this;
    }

    public static void sendStickyEvents(ParcelableTransfer transfer){
        if(transfer!=null){
            Map<Class<?>, Parcelable> result=new HashMap<>();
            // Iterates over a snapshot, so events stored during the loop are not sent in this
            // pass.
            result.putAll(stickyEvents);
            for (Parcelable p : result.values()) {
               try {
                   transfer.transact(true,p);
               } catch (RemoteException e) {
                   Log.e("EventSendMessage","粘性事件传输失败",e);
               }
            }
        }
    }

    public static void postRemote(Parcelable e,boolean sticky){
        StickyEventMessage m= new StickyEventMessage(e);
        if(sticky){
            m.sticky();
        }
        EventBus.getDefault().post(m);
    }

    public static void postRemoteAndLoal(Parcelable e,boolean sticky){
        postRemote(e,sticky);
        if(sticky){
            // The wrapper is posted first, then the bare event, as sticky or plain to match the
            // flag.
            EventBus.getDefault().postSticky(e);
        }else {
            EventBus.getDefault().post(e);
        }
    }
}
