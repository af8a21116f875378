// Stand-in for net.minecraftforge.eventbus.EventBus: posts events by type to listeners and @SubscribeEvent methods.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IGenericEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    public static final class Listener {
        final Class<?> eventType;
        final Type genericFilter;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> handler;
        final Object owner;
        final String description;
        final long order;

        Listener(Class<?> eventType, Type genericFilter, EventPriority priority, boolean receiveCanceled,
                Consumer<Event> handler, Object owner, String description, long order) {
            this.eventType = eventType;
            this.genericFilter = genericFilter;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.handler = handler;
            this.owner = owner;
            this.description = description;
            this.order = order;
        }

        public Class<?> getEventType() {
            return eventType;
        }

        public String getDescription() {
            return description;
        }

        boolean accepts(Event event) {
            if (!eventType.isInstance(event)) {
                return false;
            }
            if (genericFilter != null) {
                return event instanceof IGenericEvent<?> generic && genericFilter.equals(generic.getGenericType());
            }
            return true;
        }
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private long nextOrder;
    private volatile boolean shutdown;

    public EventBus() {
        this("bus");
    }

    public EventBus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Listener> getListeners() {
        return List.copyOf(listeners);
    }

    private synchronized void add(Class<?> eventType, Type genericFilter, EventPriority priority, boolean receiveCanceled,
            Consumer<Event> handler, Object owner, String description) {
        if (!Event.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("Listener for " + description + " does not take an Event: " + eventType);
        }
        listeners.add(new Listener(eventType, genericFilter, priority, receiveCanceled, handler, owner, description, nextOrder++));
        byEventClass.clear();
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<String> seen = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Scans declared methods of any access along the superclass chain; Forge looks only at
            // public methods.
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                String signature = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
                if (seen.contains(signature)) {
                    continue;
                }
                seen.add(signature);
                registerMethod(isClass ? null : target, method, target);
            }
        }
    }

    private void registerMethod(Object instance, Method method, Object owner) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event argument");
        }
        Type genericFilter = null;
        if (GenericEvent.class.isAssignableFrom(params[0])) {
            Type paramType = method.getGenericParameterTypes()[0];
            if (paramType instanceof ParameterizedType parameterized) {
                Type arg = parameterized.getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType inner) {
                    arg = inner.getRawType();
                }
                if (!(arg instanceof WildcardType)) {
                    genericFilter = arg;
                }
            }
        }
        method.setAccessible(true);
        SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
        Consumer<Event> handler = event -> {
            try {
                method.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };
        add(params[0], genericFilter, annotation.priority(), annotation.receiveCanceled(), handler, owner,
                method.getDeclaringClass().getName() + "." + method.getName() + "(" + params[0].getSimpleName() + ")");
    }

    private static Class<?> resolveEventType(Consumer<?> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class) {
            throw new IllegalStateException("Failed to resolve the event type of consumer " + consumer
                    + "; use addListener with an explicit event class");
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Event> widen(Consumer<? extends Event> consumer) {
        return (Consumer<Event>) consumer;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        Class<?> type = resolveEventType(consumer);
        // A generic event type is accepted here with no filter, so the listener gets every generic
        // type; Forge rejects it and requires addGenericListener.
        add(type, null, priority, receiveCancelled, widen(consumer), consumer, "listener(" + type.getSimpleName() + ")");
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, null, priority, receiveCancelled, widen(consumer), consumer, "listener(" + eventType.getSimpleName() + ")");
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> {
            List<Listener> result = new ArrayList<>();
            for (Listener listener : listeners) {
                if (listener.eventType.isAssignableFrom(c)) {
                    result.add(listener);
                }
            }
            result.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
            return List.copyOf(result);
        });
    }

    @Override
    public boolean post(Event event) {
        if (shutdown) {
            return false;
        }
        for (Listener listener : listenersFor(event.getClass())) {
            if (!listener.accepts(event)) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            // The phase is set before each listener; Forge sets it once per priority band, and its
            // Event.setPhase rejects a repeated or earlier phase.
            event.setPhase(listener.priority);
            // A listener's exception leaves post directly; Forge first passes it to the bus's
            // exception handler and then rethrows it.
            listener.handler.accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public void start() {
        shutdown = false;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
