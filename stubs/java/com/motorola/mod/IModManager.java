// Stand-in for the mod accessory manager's binder interface (com.motorola.mod; a phone host service), in AIDL-generated form.
package com.motorola.mod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** The host's mod manager service, as a client binds it: it lists the attached mods. */
public interface IModManager extends IInterface {

    List<ModDevice> getModList(boolean flag) throws RemoteException;

    abstract class Stub extends Binder implements IModManager {
        private static final String DESCRIPTOR = "com.motorola.mod.IModManager";
        static final int TRANSACTION_getModList = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object itself when it lives in this process, else a proxy to it. */
        public static IModManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IModManager ? (IModManager) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != TRANSACTION_getModList) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            List<ModDevice> mods = getModList(data.readInt() != 0);
            reply.writeNoException();
            reply.writeTypedList(mods);
            return true;
        }

        private static class Proxy implements IModManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<ModDevice> getModList(boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(flag ? 1 : 0);
                    remote.transact(TRANSACTION_getModList, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ModDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
