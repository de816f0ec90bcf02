/*
 * Binder interface with one remote call, signIn, which may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zak;

public interface ISignInService extends IInterface {
    void signIn(zak request, SignInCallbacks callbacks) throws RemoteException;
}
