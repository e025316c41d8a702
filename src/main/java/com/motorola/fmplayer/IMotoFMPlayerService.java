/*
 * Defines a remote interface to an FM radio player service and the binder plumbing that carries
 * its calls between processes. Stub.asInterface turns an IBinder into the service object itself
 * when it lives in the same process, and into a Proxy otherwise. Each Proxy method writes the
 * interface token and its arguments into a Parcel, sends it under a numeric transaction code, then
 * reads an exception header and any result. Stub.onTransact switches on that code, checks the
 * token, reads the arguments in the same order and calls the abstract method the service
 * implements, so both sides must share DESCRIPTOR, the codes and the field order.
 */
package com.motorola.fmplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through a Proxy, each call is a binder
 * transaction that can fail or find the service process gone; an implementation reached locally
 * through asInterface is called directly.
 */
public interface IMotoFMPlayerService
  extends IInterface
{
  public abstract int getAudioMode()
    throws RemoteException;
  
  public abstract int getBand()
    throws RemoteException;
  
  public abstract long getRecordingStartTime()
    throws RemoteException;
  
  public abstract boolean isAudioLoss()
    throws RemoteException;
  
  public abstract boolean isFmRecordingOn()
    throws RemoteException;
  
  public abstract boolean isFmRecordingSupported()
    throws RemoteException;
  
  public abstract boolean isPowerOn()
    throws RemoteException;
  
  public abstract boolean isScanning()
    throws RemoteException;
  
  /**
   * The flag crosses as an int 1 or 0 and the receiving side treats any nonzero value as true;
   * what the flag selects is left to the implementation.
   */
  public abstract boolean powerOff(boolean flag)
    throws RemoteException;
  
  /**
   * The callback travels as its binder, not as a copy, which is what lets the service call back
   * into the client's process; a null callback is sent as a null binder.
   */
  public abstract void registerCallback(IMotoFMPlayerServiceCallback callback)
    throws RemoteException;
  
  public abstract boolean requestAudioFocus()
    throws RemoteException;
  
  public abstract boolean scan()
    throws RemoteException;
  
  /**
   * Both values are plain ints with no range check in the transport; they are written and read in
   * this order, frequency first.
   */
  public abstract boolean seek(int frequency, int direction)
    throws RemoteException;
  
  public abstract void setBGMode(boolean enabled)
    throws RemoteException;
  
  public abstract void showNotification()
    throws RemoteException;
  
  public abstract void startFMRadioService()
    throws RemoteException;
  
  public abstract void startRecording()
    throws RemoteException;
  
  public abstract void stopRecording()
    throws RemoteException;
  
  public abstract boolean stopScan()
    throws RemoteException;
  
  public abstract boolean stopSeek()
    throws RemoteException;
  
  public abstract boolean tune(int frequency)
    throws RemoteException;
  
  public abstract void unregisterCallback(IMotoFMPlayerServiceCallback callback)
    throws RemoteException;
  
  public abstract void updateTabInformation(int tab)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IMotoFMPlayerService
  {
    /**
     * Token written at the front of every request and checked by enforceInterface on arrival;
     * attachInterface also registers the local object under it, so the Proxy, the Stub and
     * asInterface must all use the same string.
     */
    private static final String DESCRIPTOR = "com.motorola.fmplayer.IMotoFMPlayerService";
    /**
     * Codes 1 to 23 each select exactly one method in onTransact and are numbered independently of
     * the alphabetical order of the declarations; client and service must share this table, since
     * renumbering one side would run the wrong method with misread arguments.
     */
    static final int TRANSACTION_getAudioMode = 11;
    static final int TRANSACTION_getBand = 12;
    static final int TRANSACTION_getRecordingStartTime = 19;
    static final int TRANSACTION_isAudioLoss = 14;
    static final int TRANSACTION_isFmRecordingOn = 20;
    static final int TRANSACTION_isFmRecordingSupported = 21;
    static final int TRANSACTION_isPowerOn = 10;
    static final int TRANSACTION_isScanning = 9;
    static final int TRANSACTION_powerOff = 3;
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_requestAudioFocus = 15;
    static final int TRANSACTION_scan = 7;
    static final int TRANSACTION_seek = 5;
    static final int TRANSACTION_setBGMode = 13;
    static final int TRANSACTION_showNotification = 23;
    static final int TRANSACTION_startFMRadioService = 16;
    static final int TRANSACTION_startRecording = 17;
    static final int TRANSACTION_stopRecording = 18;
    static final int TRANSACTION_stopScan = 8;
    static final int TRANSACTION_stopSeek = 6;
    static final int TRANSACTION_tune = 4;
    static final int TRANSACTION_unregisterCallback = 2;
    static final int TRANSACTION_updateTabInformation = 22;
    
    public Stub()
    {
      // Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
      // find it, so callers in the same process get direct calls and skip parceling.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IMotoFMPlayerService asInterface(IBinder binder)
    {
      if (binder == null) {
        // A null binder yields null rather than a Proxy, so callers must check the result before
        // use.
        return null;
      }
      // For a binder owned by this process this returns the object registered by attachInterface;
      // for a binder from another process it returns null.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      // The instanceof test keeps an object registered under the same descriptor but of another
      // type from reaching the cast, which would otherwise throw.
      if ((localInterface != null) && ((localInterface instanceof IMotoFMPlayerService))) {
        return (IMotoFMPlayerService)localInterface;
      }
      // Remote case: every call on the returned Proxy becomes a blocking transaction on this
      // binder.
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      // The Stub is itself the Binder, so it hands itself out when passed across processes.
      return this;
    }
    
    /**
     * Runs in the service process, on a binder thread for remote calls, so implementations can be
     * entered from several clients at once. Returns true for each code it handles.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code) {
      default: 
        // Codes not listed here go to Binder.onTransact, which returns false for codes it does not
        // handle.
        return super.onTransact(code, data, reply, flags);
      case INTERFACE_TRANSACTION: 
        // Answers a caller asking which interface this binder implements; no token check is made
        // because the caller may not yet know the token.
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_registerCallback: 
        // enforceInterface reads the token the Proxy wrote first and throws SecurityException when
        // it differs, so a parcel built for another interface is rejected before any argument is
        // read.
        data.enforceInterface(DESCRIPTOR);
        // The callback arrives as a binder and is wrapped through the callback interface's
        // Stub.asInterface so the implementation receives an IMotoFMPlayerServiceCallback it can
        // call.
        registerCallback(IMotoFMPlayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
        // The no-exception header must precede any result because the Proxy's readException
        // consumes it first; for void methods it is the whole reply.
        reply.writeNoException();
        return true;
      case TRANSACTION_unregisterCallback: 
        data.enforceInterface(DESCRIPTOR);
        unregisterCallback(IMotoFMPlayerServiceCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_powerOff: 
        data.enforceInterface(DESCRIPTOR);
        // The flag arrives as an int; any nonzero value, not only 1, is taken as true.
        boolean powerOffResult = powerOff(data.readInt() != 0);
        reply.writeNoException();
        // Booleans return as 1 or 0; the Proxy reads any nonzero value as true.
        reply.writeInt(powerOffResult ? 1 : 0);
        return true;
      case TRANSACTION_tune: 
        data.enforceInterface(DESCRIPTOR);
        boolean tuneResult = tune(data.readInt());
        reply.writeNoException();
        reply.writeInt(tuneResult ? 1 : 0);
        return true;
      case TRANSACTION_seek: 
        data.enforceInterface(DESCRIPTOR);
        // Java evaluates arguments left to right, so the first readInt becomes frequency and the
        // second direction, matching Proxy.seek. Example: seek(1000, 1) writes 1000 then 1 and
        // arrives here as frequency 1000, direction 1.
        boolean seekResult = seek(data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(seekResult ? 1 : 0);
        return true;
      case TRANSACTION_stopSeek: 
        data.enforceInterface(DESCRIPTOR);
        boolean stopSeekResult = stopSeek();
        reply.writeNoException();
        reply.writeInt(stopSeekResult ? 1 : 0);
        return true;
      case TRANSACTION_scan: 
        data.enforceInterface(DESCRIPTOR);
        boolean scanResult = scan();
        reply.writeNoException();
        reply.writeInt(scanResult ? 1 : 0);
        return true;
      case TRANSACTION_stopScan: 
        data.enforceInterface(DESCRIPTOR);
        boolean stopScanResult = stopScan();
        reply.writeNoException();
        reply.writeInt(stopScanResult ? 1 : 0);
        return true;
      case TRANSACTION_isScanning: 
        data.enforceInterface(DESCRIPTOR);
        boolean scanning = isScanning();
        reply.writeNoException();
        reply.writeInt(scanning ? 1 : 0);
        return true;
      case TRANSACTION_isPowerOn: 
        data.enforceInterface(DESCRIPTOR);
        boolean powerOn = isPowerOn();
        reply.writeNoException();
        reply.writeInt(powerOn ? 1 : 0);
        return true;
      case TRANSACTION_getAudioMode: 
        data.enforceInterface(DESCRIPTOR);
        int audioMode = getAudioMode();
        reply.writeNoException();
        // The int is passed through unchanged; its meaning belongs to the implementation and is
        // not decoded here.
        reply.writeInt(audioMode);
        return true;
      case TRANSACTION_getBand: 
        data.enforceInterface(DESCRIPTOR);
        int band = getBand();
        reply.writeNoException();
        reply.writeInt(band);
        return true;
      case TRANSACTION_setBGMode: 
        data.enforceInterface(DESCRIPTOR);
        // Same decoding as powerOff: 0 gives false, any other int true.
        setBGMode(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case TRANSACTION_isAudioLoss: 
        data.enforceInterface(DESCRIPTOR);
        boolean audioLoss = isAudioLoss();
        reply.writeNoException();
        reply.writeInt(audioLoss ? 1 : 0);
        return true;
      case TRANSACTION_requestAudioFocus: 
        data.enforceInterface(DESCRIPTOR);
        boolean audioFocus = requestAudioFocus();
        reply.writeNoException();
        reply.writeInt(audioFocus ? 1 : 0);
        return true;
      case TRANSACTION_startFMRadioService: 
        data.enforceInterface(DESCRIPTOR);
        // Void methods send back only the no-exception header, which still makes the caller wait
        // until the work returns.
        startFMRadioService();
        reply.writeNoException();
        return true;
      case TRANSACTION_startRecording: 
        data.enforceInterface(DESCRIPTOR);
        startRecording();
        reply.writeNoException();
        return true;
      case TRANSACTION_stopRecording: 
        data.enforceInterface(DESCRIPTOR);
        stopRecording();
        reply.writeNoException();
        return true;
      case TRANSACTION_getRecordingStartTime: 
        data.enforceInterface(DESCRIPTOR);
        long recordingStartTime = getRecordingStartTime();
        reply.writeNoException();
        // Sent as a 64-bit long, so the Proxy must read it with readLong; reading an int would
        // return only part of the value.
        reply.writeLong(recordingStartTime);
        return true;
      case TRANSACTION_isFmRecordingOn: 
        data.enforceInterface(DESCRIPTOR);
        boolean recordingOn = isFmRecordingOn();
        reply.writeNoException();
        reply.writeInt(recordingOn ? 1 : 0);
        return true;
      case TRANSACTION_isFmRecordingSupported: 
        data.enforceInterface(DESCRIPTOR);
        boolean recordingSupported = isFmRecordingSupported();
        reply.writeNoException();
        reply.writeInt(recordingSupported ? 1 : 0);
        return true;
      case TRANSACTION_updateTabInformation: 
        data.enforceInterface(DESCRIPTOR);
        // The tab index is an unchecked int handed straight to the implementation.
        updateTabInformation(data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_showNotification: 
        data.enforceInterface(DESCRIPTOR);
        showNotification();
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * Client-side implementation used when the service lives in another process. Each method
     * obtains a request and a reply Parcel, writes the token and arguments, transacts, rethrows
     * any remote exception, decodes the result, and recycles both parcels in finally so they
     * return to the pool even when the call throws.
     */
    private static class Proxy
      implements IMotoFMPlayerService
    {
      /**
       * The remote service's binder; every call goes through it, and asBinder returns it so this
       * proxy can itself be passed on to another process.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public int getAudioMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a two-way call: the thread waits until onTransact on the service
          // side has filled the reply. A vanished service process surfaces here as a
          // RemoteException.
          this.mRemote.transact(Stub.TRANSACTION_getAudioMode, data, reply, 0);
          // Rethrows an exception the service wrote in place of the no-exception header; it must
          // be read before the result because the header comes first in the parcel.
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          // Recycling in finally returns both parcels on every path, including when transact or
          // readException throws; the result was already copied into a local, so it stays valid
          // after the parcel is reused.
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getBand()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getBand, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Not declared by IMotoFMPlayerService; returns the same token this proxy writes, without
       * any remote call.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public long getRecordingStartTime()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getRecordingStartTime, data, reply, 0);
          reply.readException();
          // Must be read as a long to match writeLong in onTransact; an int read here would
          // desynchronize the parcel.
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isAudioLoss()
        throws RemoteException
      {
        // Starts true and is cleared only when the reply int is 0, so a reply of 1, or any other
        // nonzero value, yields true and 0 yields false.
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isAudioLoss, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isFmRecordingOn()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isFmRecordingOn, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isFmRecordingSupported()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isFmRecordingSupported, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isPowerOn()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isPowerOn, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isScanning()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_isScanning, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean powerOff(boolean flag)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // true is sent as 1 and false as 0 so the Stub can decode it with a nonzero test.
          data.writeInt(flag ? 1 : 0);
          this.mRemote.transact(Stub.TRANSACTION_powerOff, data, reply, 0);
          reply.readException();
          // The same decoding as the other boolean calls in compact form: 0 gives false, anything
          // else true.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void registerCallback(IMotoFMPlayerServiceCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder instead of throwing here; otherwise the
          // callback's own binder goes out, which the service can later call into this process
          // through.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean requestAudioFocus()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_requestAudioFocus, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean scan()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_scan, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean seek(int frequency, int direction)
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Written frequency first, then direction; onTransact reads them in this order, so
          // swapping these lines would swap the values the service sees.
          data.writeInt(frequency);
          data.writeInt(direction);
          this.mRemote.transact(Stub.TRANSACTION_seek, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setBGMode(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // true becomes 1 and false 0; the Stub decodes any nonzero int as true.
          data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(Stub.TRANSACTION_setBGMode, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void showNotification()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_showNotification, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void startFMRadioService()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_startFMRadioService, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void startRecording()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_startRecording, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void stopRecording()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_stopRecording, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean stopScan()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_stopScan, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean stopSeek()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_stopSeek, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean tune(int frequency)
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The frequency is sent unchanged; neither side of the transport checks its range.
          data.writeInt(frequency);
          this.mRemote.transact(Stub.TRANSACTION_tune, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregisterCallback(IMotoFMPlayerServiceCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's binder, the same object registerCallback sent for that callback,
          // so the service side sees the same binder identity it saw at registration.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateTabInformation(int tab)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The tab index is written as a single int, the only argument onTransact reads for this
          // code.
          data.writeInt(tab);
          this.mRemote.transact(Stub.TRANSACTION_updateTabInformation, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
