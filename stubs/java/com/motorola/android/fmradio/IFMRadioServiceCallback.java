// Stand-in for the phone FM tuner service's callback interface (com.motorola.android.fmradio; a device these machines lack), in AIDL-generated form.
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The tuner reports each finished command here: cmd is its code, result 0 means it failed, and
 * value carries its text (a frequency in kHz, a station name or radio text; never null).
 */
public interface IFMRadioServiceCallback extends IInterface {

    void onCommandComplete(int cmd, int result, String value) throws RemoteException;

    abstract class Stub extends Binder implements IFMRadioServiceCallback {
        private static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioServiceCallback";
        static final int TRANSACTION_onCommandComplete = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback object itself when it lives in this process, else a proxy to it. */
        public static IFMRadioServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IFMRadioServiceCallback
                    ? (IFMRadioServiceCallback) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != TRANSACTION_onCommandComplete) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            onCommandComplete(data.readInt(), data.readInt(), data.readString());
            return true;
        }

        private static class Proxy implements IFMRadioServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** One-way: the tuner does not wait for its client. */
            @Override
            public void onCommandComplete(int cmd, int result, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    data.writeInt(result);
                    data.writeString(value);
                    remote.transact(TRANSACTION_onCommandComplete, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
