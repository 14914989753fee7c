/*
 * Binder interface with one call, setupUser, that passes a user id to another component, possibly
 * in another process. Stub is the receiving side: onTransact unpacks incoming calls and invokes
 * the implementation. Proxy is the calling side: it packs the arguments into a Parcel and sends
 * them through the remote binder.
 */
package com.uu163.utourist;

import android.os.IBinder;

/** 在线状态刷新服务
 */
public interface ILiveService extends android.os.IInterface {

	/**
	 * 设置在线用户
	 */
	public void setupUser(long userId) throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements
			com.uu163.utourist.ILiveService {
		private static final java.lang.String DESCRIPTOR = "com.uu163.utourist.ILiveService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.uu163.utourist.ILiveService asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder from the same process returns its local object, so calls skip marshalling;
			// any other binder is wrapped in a Proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.uu163.utourist.ILiveService))) {
				return ((com.uu163.utourist.ILiveService) iin);
			}
			return new com.uu163.utourist.ILiveService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setupUser: {
				// Checks the token that the Proxy writes first, then reads the long in the same
				// order it was written.
				data.enforceInterface(DESCRIPTOR);
				long userId = data.readLong();
				this.setupUser(userId);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_setupUser = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements com.uu163.utourist.ILiveService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * 设置在线用户
			 */
			@Override
			public void setupUser(long userId) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(userId);
					// Flags 0 make this a blocking call that waits until onTransact has written
					// the reply.
					mRemote.transact(Stub.TRANSACTION_setupUser, _data,
							_reply, 0);
					// Rethrows any exception that the remote side recorded in the reply.
					_reply.readException();
				} finally {
					// The obtained parcels go back to the pool even if transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}

}
