package tv.solvinia.formulerlib;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The binder calls of the box's service and listener interfaces written in this package (ISystemAppService,
 * INormalAppService, IAppService and their listeners): a method's transaction code is FIRST_CALL_TRANSACTION plus its place
 * among the interface's methods by name; arguments and results cross with Parcel.writeValue/readValue,
 * listeners as their binders.
 */
final class ReflectiveBinder {
    private ReflectiveBinder() {
    }

    /** The interface's own methods by name, the order of the transaction codes. */
    static Method[] methods(Class<?> type) {
        List<Method> list = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getDeclaringClass() == type) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparing(Method::getName));
        return list.toArray(new Method[0]);
    }

    /** Answers a call on the service's side; false when the code is none of the interface's. */
    static boolean onTransact(Object service, String descriptor, Method[] methods, int code, Parcel data,
                              Parcel reply) throws RemoteException {
        int index = code - IBinder.FIRST_CALL_TRANSACTION;
        if (index < 0 || index >= methods.length) {
            return false;
        }
        data.enforceInterface(descriptor);
        Method method = methods[index];
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        ClassLoader loader = method.getDeclaringClass().getClassLoader();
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
            Object result = method.invoke(service, args);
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

    /** The caller's side of a remote service. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, String descriptor, Method[] methods, IBinder remote) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(remote, args);
                    }
                    if (method.getName().equals("asBinder")) {
                        return remote;
                    }
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(descriptor);
                        for (Object arg : args == null ? new Object[0] : args) {
                            data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                        }
                        remote.transact(IBinder.FIRST_CALL_TRANSACTION + Arrays.asList(methods).indexOf(method),
                                data, reply, 0);
                        reply.readException();
                        return reply.readValue(type.getClassLoader());
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                });
    }
}
