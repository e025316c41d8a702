/*
 * Carries command-completion callbacks across processes over Binder, in one of two forms: a single
 * int result or a Bundle of results. A caller holding a raw IBinder goes through Stub.asInterface
 * and gets either the local object or a Proxy. The Proxy flattens each call into a Parcel and
 * sends it one-way. On the receiving side, Stub.onTransact reads the Parcel back in the same field
 * order and calls the matching abstract method. Both sides must agree on the descriptor, the
 * transaction codes and the field order.
 */
package com.motorola.fmplayer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMotoFMPlayerServiceCallback extends IInterface {
  void onCommandComplete(int command, boolean success, int value) throws RemoteException;
  
  void onCommandCompleteMultiData(int command, boolean success, Bundle data) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IMotoFMPlayerServiceCallback {
    private static final String DESCRIPTOR = "com.motorola.fmplayer.IMotoFMPlayerServiceCallback";
    
    /**
     * Each transaction code picks the callback. The Proxy sends 1 for the single-int form and 2
     * for the Bundle form, and onTransact dispatches on the same values.
     */
    static final int TRANSACTION_onCommandComplete = 1;
    
    static final int TRANSACTION_onCommandCompleteMultiData = 2;
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder gives null. A binder in this process whose local interface is this type is
     * returned directly, so no parceling happens. Any other binder is wrapped in a Proxy that
     * marshals every call.
     */
    public static IMotoFMPlayerServiceCallback asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IMotoFMPlayerServiceCallback)
        return (IMotoFMPlayerServiceCallback)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * The two transaction codes map to the two callbacks. The read order must match the Proxy's write order:
     * token, command, success as an int, then either the value or a presence flag and a Bundle.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle bundle;
      boolean success;
      boolean trueValue = true;
      if (code != TRANSACTION_onCommandComplete) {
        if (code != TRANSACTION_onCommandCompleteMultiData) {
          // INTERFACE_TRANSACTION answers with the descriptor so a caller can check which
          // interface it holds. Any other unknown code goes to the Binder default handling.
          if (code != INTERFACE_TRANSACTION)
            return super.onTransact(code, data, reply, flags); 
          reply.writeString(DESCRIPTOR);
          return true;
        } 
        // This checks the token that writeInterfaceToken put first in the Parcel, and rejects a
        // Parcel written for another interface.
        data.enforceInterface(DESCRIPTOR);
        // From here on, code holds the command id rather than the transaction code.
        code = data.readInt();
        if (data.readInt() != 0) {
          success = true;
        } else {
          success = false;
        } 
        // A nonzero flag means Bundle contents follow. A zero flag yields a null Bundle, which
        // matches the Proxy writing only 0 when its Bundle is null.
        if (data.readInt() != 0) {
          bundle = Bundle.CREATOR.createFromParcel(data);
        } else {
          bundle = null;
        } 
        onCommandCompleteMultiData(code, success, bundle);
        return true;
      } 
      data.enforceInterface(DESCRIPTOR);
      code = data.readInt();
      if (data.readInt() != 0) {
        success = trueValue;
      } else {
        success = false;
      } 
      // The value is the last int in the Parcel, read after the success flag.
      onCommandComplete(code, success, data.readInt());
      return true;
    }
    
    private static class Proxy implements IMotoFMPlayerServiceCallback {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      public void onCommandComplete(int command, boolean success, int value) throws RemoteException {
        // The Parcel comes from a shared pool. The finally block returns it to the pool even when
        // transact throws.
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeInt(command);
          // After command has been written, the variable is reused to hold success as 1 or 0.
          command = 0;
          if (success)
            command = 1; 
          parcel.writeInt(command);
          parcel.writeInt(value);
          // FLAG_ONEWAY: transact returns without a reply, so the reply parcel is null.
          this.mRemote.transact(Stub.TRANSACTION_onCommandComplete, parcel, null, IBinder.FLAG_ONEWAY);
          return;
        } finally {
          parcel.recycle();
        } 
      }
      
      public void onCommandCompleteMultiData(int command, boolean success, Bundle data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeInt(command);
          if (success) {
            command = 1;
          } else {
            command = 0;
          } 
          parcel.writeInt(command);
          // A null Bundle is sent as a lone 0. Otherwise a 1 is sent, followed by the Bundle's
          // flattened contents.
          if (data != null) {
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
          } else {
            parcel.writeInt(0);
          } 
          this.mRemote.transact(Stub.TRANSACTION_onCommandCompleteMultiData, parcel, null, IBinder.FLAG_ONEWAY);
          return;
        } finally {
          parcel.recycle();
        } 
      }
    }
  }
}
