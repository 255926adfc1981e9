/*
 * Passes Parcelable objects across a Binder and republishes them on the receiving side through the
 * default EventBus. A caller wraps a remote binder with asInterface and calls transact on the
 * resulting proxy, which flattens a sticky flag, the object's class name and its fields into a
 * Parcel. The stub's onTransact rebuilds the object by reflection and hands it to its own
 * transact, which posts it. A second call code, sent by connect, carries a callback binder that
 * onConnect receives. Both sides must agree on DESCRIPTOR and the call codes, and the proxy's
 * write order must match the stub's read order.
 */
package com.fentedex.netmaster.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;

public interface ParcelableTransfer extends IInterface {

    /**
     * The flag becomes the sticky choice on the receiving stub: true posts with postSticky, false
     * with post.
     */
    public abstract void transact(boolean isLocal, Parcelable info) throws RemoteException;

    public  static class ParcelableTransferStub extends Binder implements ParcelableTransfer{

        /**
         * Interface token written first by every outgoing call and checked by enforceInterface on
         * arrival; a mismatch makes the incoming call fail before any payload is read.
         */
        private static final String DESCRIPTOR = "com.fentedex.powerwifi.service.ParcelableTransfer";
        private static final int TRANSACT_ID = 1;
        private static final int TRANSACT_Connect = 2;

        /**
         * Returns null for a null binder, the local object if the binder answers
         * queryLocalInterface with a ParcelableTransfer, and otherwise a proxy that marshals every
         * call through IBinder.transact.
         */
        public static ParcelableTransfer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ParcelableTransfer) {
                return (ParcelableTransfer)iin;
            }
            return new ParcelableTransferProxy(binder);
        }

        /**
         * Sends the callback binder under TRANSACT_Connect; the receiving stub wraps it with
         * asInterface and passes it to onConnect. readException rethrows any exception reported
         * back, and the finally block returns both Parcels to the pool even when transact throws.
         */
        public static void connect(IBinder binder, IBinder callbackBinder) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callbackBinder);
                binder.transact(TRANSACT_Connect, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACT_ID:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the exact order the proxy wrote: sticky flag as an int, then the
                    // class name, then the object's own fields.
                    boolean isSticky = data.readInt() != 0;
                    String clazz = data.readString();
                    Class<?> mClass;
                    try {
                        // Only classes visible to the stub's class loader can be received; a
                        // GemNews, for example, arrives named
                        // com.fentedex.netmaster.utils.NewsParserHelper$GemNews, the binary name
                        // Class.forName expects.
                        mClass = Class.forName(clazz, false, ParcelableTransferStub.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(clazz + " not found.");
                    }
                    if (!Parcelable.class.isAssignableFrom(mClass)) {
                        throw new RuntimeException(clazz + " is not Parcelable.");
                    }
                    Parcelable.Creator<?> creator;
                    try {
                        // CREATOR is read as a public static field; a missing or inaccessible one
                        // ends the call with a RuntimeException, as do an unknown class or a
                        // non-Parcelable type above.
                        creator = (Parcelable.Creator) mClass.getField("CREATOR").get(mClass);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        throw new RuntimeException(clazz + " not found CREATOR.");
                    }
                    // createFromParcel consumes the remaining bytes, so the class's read order
                    // must mirror its writeToParcel.
                    Parcelable parcelable = (Parcelable) creator.createFromParcel(data);
                    transact(isSticky, parcelable);
                    return true;
                case TRANSACT_Connect:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTransfer callback = ParcelableTransferStub.asInterface(data.readStrongBinder());
                    onConnect(callback);
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Hook for TRANSACT_Connect; it does nothing here, so a subclass overrides it to keep the
         * callback.
         */
        public void onConnect(ParcelableTransfer callback) {
        }

        @Override
        public void transact(boolean isSticky, Parcelable parcelable) throws RemoteException {
            if (isSticky) {
                EventBus.getDefault().postSticky(parcelable);
            } else {
                EventBus.getDefault().post(parcelable);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ParcelableTransferProxy implements ParcelableTransfer {
            private IBinder mRemote;

            public ParcelableTransferProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void transact(boolean isSticky, Parcelable parcelable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isSticky ? 1 : 0);
                    // getName gives the binary name, such as Outer$Inner for a nested class, which
                    // the stub passes straight to Class.forName.
                    data.writeString(parcelable.getClass().getName());
                    parcelable.writeToParcel(data, 0);
                    // Flags 0 makes this a blocking two-way call, so it returns only after the
                    // stub's onTransact has posted the object.
                    mRemote.transact(TRANSACT_ID, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }

    }
}
