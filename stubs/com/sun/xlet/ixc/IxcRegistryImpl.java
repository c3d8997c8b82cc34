/*
 * Stand-in for the device profile's IXC registry (com.sun.xlet.ixc.IxcRegistryImpl): one
 * registry for the VM, seen through a view per Xlet context. A looked-up object is a
 * java.lang.reflect.Proxy that implements the bound object's remote interfaces as the caller's
 * class loader sees them and hands each call to the bound object.
 */
package com.sun.xlet.ixc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.xlet.ixc.StubException;
import javax.tv.xlet.XletContext;

public class IxcRegistryImpl {

    /** Name to Binding, for the whole VM. */
    private static Hashtable bindings = new Hashtable();

    /** XletContext to its view. */
    private static Hashtable views = new Hashtable();

    private XletContext context;

    private IxcRegistryImpl(XletContext context) {
        this.context = context;
    }

    /**
     * Returns the view of the Xlet that owns xc.
     */
    public static IxcRegistryImpl getIxcRegistryImpl(XletContext xc) {
        synchronized (views) {
            IxcRegistryImpl view = (IxcRegistryImpl) views.get(xc);
            if (view == null) {
                view = new IxcRegistryImpl(xc);
                views.put(xc, view);
            }
            return view;
        }
    }

    public Remote lookup(String name) throws NotBoundException, StubException {
        Binding binding = (Binding) bindings.get(name);
        if (binding == null) {
            throw new NotBoundException(name);
        }
        return (Remote) wrap(binding.object, context.getClassLoader());
    }

    public void bind(String name, Remote obj) throws AlreadyBoundException, StubException {
        checkRemote(obj);
        synchronized (bindings) {
            if (bindings.containsKey(name)) {
                throw new AlreadyBoundException(name);
            }
            bindings.put(name, new Binding(context, obj));
        }
    }

    public void rebind(String name, Remote obj) throws AccessException, StubException {
        checkRemote(obj);
        synchronized (bindings) {
            checkOwner(name);
            bindings.put(name, new Binding(context, obj));
        }
    }

    public void unbind(String name) throws NotBoundException, AccessException {
        synchronized (bindings) {
            if (!bindings.containsKey(name)) {
                throw new NotBoundException(name);
            }
            checkOwner(name);
            bindings.remove(name);
        }
    }

    public String[] list() {
        synchronized (bindings) {
            return (String[]) bindings.keySet().toArray(new String[0]);
        }
    }

    /**
     * Unbinds every name this Xlet bound, and forgets the view.
     */
    public void unbindAll() {
        synchronized (bindings) {
            for (Enumeration e = new Vector(bindings.keySet()).elements(); e.hasMoreElements(); ) {
                Object name = e.nextElement();
                if (((Binding) bindings.get(name)).owner == context) {
                    bindings.remove(name);
                }
            }
        }
        views.remove(context);
    }

    private void checkOwner(String name) throws AccessException {
        Binding binding = (Binding) bindings.get(name);
        if (binding != null && binding.owner != context) {
            throw new AccessException(name + " is bound by another Xlet");
        }
    }

    /**
     * Every method of the object's remote interfaces must declare RemoteException.
     */
    private static void checkRemote(Remote obj) throws StubException {
        Class[] remote = remoteInterfaces(obj.getClass());
        if (remote.length == 0) {
            throw new StubException(obj.getClass().getName() + " has no remote interface");
        }
        for (int i = 0; i < remote.length; i++) {
            Method[] methods = remote[i].getMethods();
            for (int j = 0; j < methods.length; j++) {
                if (!declaresRemoteException(methods[j])) {
                    throw new StubException(methods[j] + " does not declare RemoteException");
                }
            }
        }
    }

    private static boolean declaresRemoteException(Method m) {
        Class[] exceptions = m.getExceptionTypes();
        for (int i = 0; i < exceptions.length; i++) {
            if (exceptions[i].isAssignableFrom(RemoteException.class)) {
                return true;
            }
        }
        return false;
    }

    private static Class[] remoteInterfaces(Class c) {
        Vector found = new Vector();
        for (; c != null; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                if (Remote.class.isAssignableFrom(interfaces[i])
                    && interfaces[i] != Remote.class && !found.contains(interfaces[i])) {
                    found.add(interfaces[i]);
                }
            }
        }
        return (Class[]) found.toArray(new Class[found.size()]);
    }

    private static boolean shared(Class c, ClassLoader loader) {
        try {
            return Class.forName(c.getName(), false, loader) == c;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns obj as code of the given loader may use it: as it is when the loader shares its
     * class, else, for a remote object, a stub over its remote interfaces as that loader has them.
     */
    static Object wrap(Object obj, final ClassLoader loader) throws StubException {
        if (obj == null || shared(obj.getClass(), loader)) {
            return obj;
        }
        if (!(obj instanceof Remote)) {
            throw new StubException("Cannot pass a " + obj.getClass().getName());
        }
        Class[] remote = remoteInterfaces(obj.getClass());
        final Class[] types = new Class[remote.length];
        for (int i = 0; i < remote.length; i++) {
            try {
                types[i] = Class.forName(remote[i].getName(), false, loader);
            } catch (ClassNotFoundException e) {
                throw new StubException("Caller cannot load " + remote[i].getName());
            }
        }
        final Stub stub = new Stub(obj, remote);
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Proxy.newProxyInstance(loader, types, stub);
            }
        });
    }

    static class Binding {
        XletContext owner;
        Remote object;

        Binding(XletContext owner, Remote object) {
            this.owner = owner;
            this.object = object;
        }
    }

    /**
     * Hands each call on a looked-up object to the bound object.
     */
    static class Stub implements InvocationHandler {
        private Object target;
        private Class[] remote;

        Stub(Object target, Class[] remote) {
            this.target = target;
            this.remote = remote;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                if (m.getName().equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                }
                if (m.getName().equals("hashCode")) {
                    return Integer.valueOf(System.identityHashCode(proxy));
                }
                return "IXC stub of " + target.getClass().getName();
            }
            Method method = find(m);
            ClassLoader targetLoader = target.getClass().getClassLoader();
            Object[] passed = (args == null) ? null : new Object[args.length];
            for (int i = 0; passed != null && i < args.length; i++) {
                passed[i] = wrap(args[i], targetLoader);
            }
            try {
                return wrap(method.invoke(target, passed), proxy.getClass().getClassLoader());
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private Method find(Method m) throws StubException {
            Class[] params = m.getParameterTypes();
            for (int i = 0; i < remote.length; i++) {
                Method[] methods = remote[i].getMethods();
                for (int j = 0; j < methods.length; j++) {
                    if (methods[j].getName().equals(m.getName())
                        && sameNames(methods[j].getParameterTypes(), params)) {
                        return methods[j];
                    }
                }
            }
            throw new StubException("No remote method " + m);
        }

        private static boolean sameNames(Class[] a, Class[] b) {
            if (a.length != b.length) {
                return false;
            }
            for (int i = 0; i < a.length; i++) {
                if (!a[i].getName().equals(b[i].getName())) {
                    return false;
                }
            }
            return true;
        }
    }
}
