/*
 * Immutable pair of a ConnectionResult and an int status code. A null result makes construction
 * throw NullPointerException; the code is not checked.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

import java.util.Objects;

public final class ConnectionStatus {
    public final int statusCode;
    public final ConnectionResult connectionResult;

    public ConnectionStatus(ConnectionResult connectionResult, int statusCode) {
        Objects.requireNonNull(connectionResult, "null reference");
        this.connectionResult = connectionResult;
        this.statusCode = statusCode;
    }
}
