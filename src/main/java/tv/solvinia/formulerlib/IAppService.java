package tv.solvinia.formulerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app service's binder interface for package installs and uninstalls, as AppServiceManager calls it. The
 * methods are listed by name; a method's transaction code is FIRST_CALL_TRANSACTION plus its place in that
 * order. Arguments and results cross the binder with Parcel.writeValue/readValue, listeners as their binders.
 */
public interface IAppService extends IInterface {
    void requestDownloadAndInstall(String packageName, IAppServiceDownloadInstallListener listener) throws RemoteException;
    int requestInstall(String packageName, boolean forceCurrentApp) throws RemoteException;
    int requestInstallWithListener(String packageName, boolean forceCurrentApp, IAppServiceInstallListener listener) throws RemoteException;
    void requestUninstall(String packageName, IAppServiceUninstallListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IAppService {
        private static final String DESCRIPTOR = "tv.solvinia.formulerlib.IAppService";

        /** The interface's methods by name, the order of the transaction codes. */
        static final Method[] METHODS = methods();

        private static Method[] methods() {
            List<Method> list = new ArrayList<>();
            for (Method m : IAppService.class.getMethods()) {
                if (m.getDeclaringClass() == IAppService.class) {
                    list.add(m);
                }
            }
            list.sort(Comparator.comparing(Method::getName));
            return list.toArray(new Method[0]);
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAppService) {
                return (IAppService) iin;
            }
            return (IAppService) java.lang.reflect.Proxy.newProxyInstance(IAppService.class.getClassLoader(),
                    new Class<?>[]{IAppService.class}, new Proxy(obj));
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int index = code - FIRST_CALL_TRANSACTION;
            if (index < 0 || index >= METHODS.length) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Method method = METHODS[index];
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            ClassLoader loader = IAppService.class.getClassLoader();
            try {
                for (int i = 0; i < types.length; i++) {
                    Object value = data.readValue(loader);
                    if (IInterface.class.isAssignableFrom(types[i])) {
                        // a listener arrives as its binder: wrap it with the listener's own Stub
                        value = Class.forName(types[i].getName() + "$Stub", true, loader)
                                .getMethod("asInterface", IBinder.class).invoke(null, value);
                    }
                    args[i] = value;
                }
                Object result = method.invoke(this, args);
                reply.writeNoException();
                reply.writeValue(result);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RemoteException) {
                    throw (RemoteException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        private static class Proxy implements InvocationHandler {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if (method.getName().equals("asBinder")) {
                    return mRemote;
                }
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args == null ? new Object[0] : args) {
                        data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                    }
                    mRemote.transact(FIRST_CALL_TRANSACTION + Arrays.asList(METHODS).indexOf(method), data, reply, 0);
                    reply.readException();
                    return reply.readValue(IAppService.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
