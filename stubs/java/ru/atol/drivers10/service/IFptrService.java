// Stand-in for the binder interface of the Atol driver service ru.atol.drivers10.service (a
// device's driver app; not served): a JSON task in, the JSON answer out.
package ru.atol.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFptrService extends IInterface {

    String processJson(String request) throws RemoteException;

    /**
     * Base of a service that runs in this process; a binder of another process is not supported.
     */
    abstract class Stub extends Binder implements IFptrService {

        private static final String DESCRIPTOR = "ru.atol.drivers10.service.IFptrService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFptrService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IFptrService) ? (IFptrService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
