// Stand-in for the phone's FM tuner service interface (com.motorola.android.fmradio; a device these machines lack), in AIDL-generated form.
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The FM tuner as a client binds it. Frequencies are in kHz. Commands that return a boolean tell
 * whether the tuner took them; their outcome, like that of the void ones, reaches the registered
 * callbacks later, each under its command code (see FMRadioService).
 */
public interface IFMRadioService extends IInterface {

    boolean isCustomBandSupported() throws RemoteException;

    /** The AudioManager stream the tuner's audio plays on. */
    int getFMStreamType() throws RemoteException;

    void registerCallback(IFMRadioServiceCallback callback) throws RemoteException;

    void unregisterCallback(IFMRadioServiceCallback callback) throws RemoteException;

    /** Powers the tuner on in the band; false when it is on already. */
    boolean enable(int band) throws RemoteException;

    boolean disable() throws RemoteException;

    boolean isFmOn() throws RemoteException;

    int getBand() throws RemoteException;

    void setBand(int band) throws RemoteException;

    /** The range of band 4, the custom band. */
    void setCustomBand(int minFreq, int maxFreq, int steps, int emphasis) throws RemoteException;

    /** mode 1 decodes RBDS, 0 RDS. */
    void setRdsEnable(boolean enable, int mode) throws RemoteException;

    /** 0 mono, 1 stereo. */
    int getAudioMode() throws RemoteException;

    boolean tune(int freq) throws RemoteException;

    /** direction 0 seeks up, 1 down. */
    void seek(int direction) throws RemoteException;

    boolean stopSeek() throws RemoteException;

    boolean scan() throws RemoteException;

    boolean stopScan() throws RemoteException;

    void setVolume(int volume) throws RemoteException;

    /** The output forced for the tuner's audio: 0 none, 1 speaker, 2 headphones, 4 Bluetooth. */
    void setFMRouting(int device) throws RemoteException;

    void recordingAudioOnPrepare() throws RemoteException;

    void recordingAudioOffPrepare() throws RemoteException;

    abstract class Stub extends Binder implements IFMRadioService {
        private static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioService";
        private static final int FIRST = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isCustomBandSupported = FIRST;
        static final int TRANSACTION_getFMStreamType = FIRST + 1;
        static final int TRANSACTION_registerCallback = FIRST + 2;
        static final int TRANSACTION_unregisterCallback = FIRST + 3;
        static final int TRANSACTION_enable = FIRST + 4;
        static final int TRANSACTION_disable = FIRST + 5;
        static final int TRANSACTION_isFmOn = FIRST + 6;
        static final int TRANSACTION_getBand = FIRST + 7;
        static final int TRANSACTION_setBand = FIRST + 8;
        static final int TRANSACTION_setCustomBand = FIRST + 9;
        static final int TRANSACTION_setRdsEnable = FIRST + 10;
        static final int TRANSACTION_getAudioMode = FIRST + 11;
        static final int TRANSACTION_tune = FIRST + 12;
        static final int TRANSACTION_seek = FIRST + 13;
        static final int TRANSACTION_stopSeek = FIRST + 14;
        static final int TRANSACTION_scan = FIRST + 15;
        static final int TRANSACTION_stopScan = FIRST + 16;
        static final int TRANSACTION_setVolume = FIRST + 17;
        static final int TRANSACTION_setFMRouting = FIRST + 18;
        static final int TRANSACTION_recordingAudioOnPrepare = FIRST + 19;
        static final int TRANSACTION_recordingAudioOffPrepare = FIRST + 20;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object itself when it lives in this process, else a proxy to it. */
        public static IFMRadioService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IFMRadioService ? (IFMRadioService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static int of(boolean b) {
            return b ? 1 : 0;
        }

        /** Every reply carries one int: the result, a boolean as 1 or 0, or 0 for a void call. */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code < FIRST || code > TRANSACTION_recordingAudioOffPrepare) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = 0;
            switch (code) {
                case TRANSACTION_isCustomBandSupported: result = of(isCustomBandSupported()); break;
                case TRANSACTION_getFMStreamType: result = getFMStreamType(); break;
                case TRANSACTION_registerCallback:
                    registerCallback(IFMRadioServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IFMRadioServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_enable: result = of(enable(data.readInt())); break;
                case TRANSACTION_disable: result = of(disable()); break;
                case TRANSACTION_isFmOn: result = of(isFmOn()); break;
                case TRANSACTION_getBand: result = getBand(); break;
                case TRANSACTION_setBand: setBand(data.readInt()); break;
                case TRANSACTION_setCustomBand:
                    setCustomBand(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_setRdsEnable: setRdsEnable(data.readInt() != 0, data.readInt()); break;
                case TRANSACTION_getAudioMode: result = getAudioMode(); break;
                case TRANSACTION_tune: result = of(tune(data.readInt())); break;
                case TRANSACTION_seek: seek(data.readInt()); break;
                case TRANSACTION_stopSeek: result = of(stopSeek()); break;
                case TRANSACTION_scan: result = of(scan()); break;
                case TRANSACTION_stopScan: result = of(stopScan()); break;
                case TRANSACTION_setVolume: setVolume(data.readInt()); break;
                case TRANSACTION_setFMRouting: setFMRouting(data.readInt()); break;
                case TRANSACTION_recordingAudioOnPrepare: recordingAudioOnPrepare(); break;
                default: recordingAudioOffPrepare(); break;
            }
            reply.writeNoException();
            // Unlike code generated by AIDL, which writes nothing after the exception header for a
            // void method, this stub adds an int to every reply, and its proxy reads that int back
            // for every call.
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IFMRadioService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends ints, booleans (as 1 or 0) and callbacks (as binders); returns the reply's int. */
            private int call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Boolean) {
                            data.writeInt(of((Boolean) arg));
                        } else if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else {
                            data.writeStrongBinder(arg == null ? null : ((IInterface) arg).asBinder());
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean isCustomBandSupported() throws RemoteException {
                return call(TRANSACTION_isCustomBandSupported) != 0;
            }
            @Override public int getFMStreamType() throws RemoteException {
                return call(TRANSACTION_getFMStreamType);
            }
            @Override public void registerCallback(IFMRadioServiceCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }
            @Override public void unregisterCallback(IFMRadioServiceCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }
            @Override public boolean enable(int band) throws RemoteException {
                return call(TRANSACTION_enable, band) != 0;
            }
            @Override public boolean disable() throws RemoteException {
                return call(TRANSACTION_disable) != 0;
            }
            @Override public boolean isFmOn() throws RemoteException {
                return call(TRANSACTION_isFmOn) != 0;
            }
            @Override public int getBand() throws RemoteException {
                return call(TRANSACTION_getBand);
            }
            @Override public void setBand(int band) throws RemoteException {
                call(TRANSACTION_setBand, band);
            }
            @Override public void setCustomBand(int minFreq, int maxFreq, int steps, int emphasis)
                    throws RemoteException {
                call(TRANSACTION_setCustomBand, minFreq, maxFreq, steps, emphasis);
            }
            @Override public void setRdsEnable(boolean enable, int mode) throws RemoteException {
                call(TRANSACTION_setRdsEnable, enable, mode);
            }
            @Override public int getAudioMode() throws RemoteException {
                return call(TRANSACTION_getAudioMode);
            }
            @Override public boolean tune(int freq) throws RemoteException {
                return call(TRANSACTION_tune, freq) != 0;
            }
            @Override public void seek(int direction) throws RemoteException {
                call(TRANSACTION_seek, direction);
            }
            @Override public boolean stopSeek() throws RemoteException {
                return call(TRANSACTION_stopSeek) != 0;
            }
            @Override public boolean scan() throws RemoteException {
                return call(TRANSACTION_scan) != 0;
            }
            @Override public boolean stopScan() throws RemoteException {
                return call(TRANSACTION_stopScan) != 0;
            }
            @Override public void setVolume(int volume) throws RemoteException {
                call(TRANSACTION_setVolume, volume);
            }
            @Override public void setFMRouting(int device) throws RemoteException {
                call(TRANSACTION_setFMRouting, device);
            }
            @Override public void recordingAudioOnPrepare() throws RemoteException {
                call(TRANSACTION_recordingAudioOnPrepare);
            }
            @Override public void recordingAudioOffPrepare() throws RemoteException {
                call(TRANSACTION_recordingAudioOffPrepare);
            }
        }
    }
}
