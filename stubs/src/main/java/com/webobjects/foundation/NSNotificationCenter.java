/* Stand-in for WebObjects' com.webobjects.foundation.NSNotificationCenter: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/** Delivers notifications synchronously to the observers registered for their name and/or object. */
public class NSNotificationCenter {
    private static final NSNotificationCenter _defaultCenter = new NSNotificationCenter();

    private final List<_Observation> _observations = new ArrayList<>();

    protected NSNotificationCenter() {
    }

    public static NSNotificationCenter defaultCenter() {
        return _defaultCenter;
    }

    /** A null name or object matches any. */
    public void addObserver(Object observer, NSSelector<?> selector, String name, Object object) {
        synchronized (_observations) {
            _observations.add(new _Observation(observer, selector, name, object));
        }
    }

    public void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    public void removeObserver(Object observer, String name, Object object) {
        synchronized (_observations) {
            _observations.removeIf(o -> o._observer == observer && (name == null || name.equals(o._name))
                    && (object == null || object == o._object));
        }
    }

    public void postNotification(String name, Object object) {
        postNotification(new NSNotification(name, object));
    }

    public void postNotification(String name, Object object, NSDictionary<?, ?> userInfo) {
        postNotification(new NSNotification(name, object, userInfo));
    }

    public void postNotification(NSNotification notification) {
        List<_Observation> matching = new ArrayList<>();
        synchronized (_observations) {
            for (_Observation o : _observations) {
                if ((o._name == null || o._name.equals(notification.name())) && (o._object == null || o._object == notification.object())) {
                    matching.add(o);
                }
            }
        }
        for (_Observation o : matching) {
            try {
                o._selector.invoke(o._observer, notification);
            } catch (InvocationTargetException e) {
                throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
            } catch (IllegalAccessException | NoSuchMethodException e) {
                throw new NSForwardException(e, "Cannot deliver " + notification.name() + " to " + o._observer);
            }
        }
    }

    private static final class _Observation {
        final Object _observer;
        final NSSelector<?> _selector;
        final String _name;
        final Object _object;

        _Observation(Object observer, NSSelector<?> selector, String name, Object object) {
            _observer = observer;
            _selector = selector;
            _name = name;
            _object = object;
        }
    }
}
