/*
 * Defines one remote call, with Stub for the service side and Proxy for callers in another
 * process. The Proxy writes the interface token, the string and the int into a parcel and sends
 * TRANSACTION_markArticleRead. Stub.onTransact checks the token, reads the arguments in the same
 * order, and writes a no-exception header and the result as 1 or 0, which the Proxy reads back.
 * Both sides must keep the same field order and the same transaction code.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of MerkzettelService, written out as the aidl tool would generate it: the
 * article view marks the articles it shows as read.
 */
public interface IMerkzettelInterface extends IInterface {

    /**
     * itemJson is the article's media item (with "content"), documentId its issue.
     */
    boolean markArticleRead(String itemJson, int documentId) throws RemoteException;

    abstract class Stub extends Binder implements IMerkzettelInterface {
        private static final String DESCRIPTOR = "com.obnomex.swmh.xmlfeatures.IMerkzettelInterface";
        /**
         * The code the Proxy sends and onTransact matches; a transaction with any other code goes
         * to the Binder default.
         */
        static final int TRANSACTION_markArticleRead = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the binder
            // is used in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in the same process, else a proxy of the remote one.
         */
        public static IMerkzettelInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process, calls go straight to the implementation without any parcels.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMerkzettelInterface) {
                return (IMerkzettelInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_markArticleRead) {
                // Rejects a parcel whose token does not match DESCRIPTOR, that is, one written for
                // another interface.
                data.enforceInterface(DESCRIPTOR);
                boolean result = markArticleRead(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMerkzettelInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean markArticleRead(String itemJson, int documentId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(itemJson);
                    data.writeInt(documentId);
                    remote.transact(TRANSACTION_markArticleRead, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Parcels come from a pool and go back to it in every case, including when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
