/*
 * HandlerThread that also serves as a Handler callback and records, per message what code, the
 * wall-clock time in milliseconds of the last handling; callers store with setHandleMessageTime
 * and read back with getMsgLastHandleMessageTime, which gives 0 for a code never stored.
 */
package com.fentedex.netmaster.utils.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;

public class MessageTimeThread extends HandlerThread implements Handler.Callback {
    private HashMap<Integer, Long> messageTimes =new HashMap<Integer, Long>();
    public MessageTimeThread(String name) {
        super(name);
    }
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        return  result;
    }

    /**
     * 获取上一条消息的处理时间
     */
    public long getMsgLastHandleMessageTime(int what){
        long result = 0;
        if(messageTimes!=null){
            Long value = messageTimes.get(what);
            result = value==null?0:value;
        }
        return  result;
    }

    /**
     * 设置消息的处理时间
     */
    public void setHandleMessageTime(int what){
        if(messageTimes!=null){
            messageTimes.put(what, System.currentTimeMillis());
        }
    }
}
