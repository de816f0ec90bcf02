/*
 * Binder interface for the IObjectWrapper descriptor, with a stub for the implementing side and a
 * proxy for calls that go through a binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    public static class ObjectWrapperStub extends StubBase implements ObjectWrapper {
        /**
         * Returns null for a null binder, the local object when the binder is in this process and
         * already implements the interface, and otherwise a new proxy around the binder.
         */
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static final class ObjectWrapperProxy extends ProxyBase implements ObjectWrapper {
            public ObjectWrapperProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
