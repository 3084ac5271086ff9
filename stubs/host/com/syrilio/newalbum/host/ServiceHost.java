package com.syrilio.newalbum.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN (host, test class path) for the system's part in running services: creates each
 * service the app starts or binds, hands every started intent (PendingIntent sends included) to
 * onStartCommand on the main thread, connects bindService to the service's onBind, and destroys a
 * service once it is neither started nor bound (stopSelf, last unbind).
 */
public final class ServiceHost {
    private static ServiceHost instance;

    private final Application application;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ComponentName, Record> records = new LinkedHashMap<>();

    private static final class Record {
        ServiceController<? extends Service> controller;
        boolean started;
        int startId;
        final List<ServiceConnection> connections = new ArrayList<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    }

    private ServiceHost(Application application) {
        this.application = application;
    }

    /**
     * The host of the running application; a new application (a new test) gets a new host.
     */
    static synchronized ServiceHost get() {
        Application application = RuntimeEnvironment.getApplication();
        if (instance == null || instance.application != application) {
            instance = new ServiceHost(application);
        }
        return instance;
    }

    ComponentName start(final Intent intent) {
        final ComponentName component = intent.getComponent();
        main.post(new Runnable() {
            @Override
            public void run() {
                Record record = create(component);
                record.started = true;
                record.controller.get().onStartCommand(intent, 0, ++record.startId);
            }
        });
        return component;
    }

    boolean bind(final Intent intent, final ServiceConnection connection) {
        final ComponentName component = intent.getComponent();
        main.post(new Runnable() {
            @Override
            public void run() {
                Record record = create(component);
                record.connections.add(connection);
                Intent.FilterComparison key = new Intent.FilterComparison(intent);
                if (!record.binders.containsKey(key)) {
                    record.binders.put(key, record.controller.get().onBind(intent));
                }
                connection.onServiceConnected(component, record.binders.get(key));
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        for (Record record : new ArrayList<>(records.values())) {
            if (record.connections.remove(connection) && record.connections.isEmpty()) {
                for (Intent.FilterComparison key : record.binders.keySet()) {
                    record.controller.get().onUnbind(key.getIntent());
                }
                record.binders.clear();
                destroyIfUnused(record);
            }
        }
    }

    /**
     * Acts on the stopSelf calls the services made since the last look: stopSelf() and
     * stopSelf(id) for the latest start id end the started state.
     */
    void checkStops() {
        for (Record record : new ArrayList<>(records.values())) {
            ShadowService shadow = Shadow.extract(record.controller.get());
            if (shadow.isStoppedBySelf()) {
                int id = (Integer) field(shadow, "stopSelfId", null);
                field(shadow, "selfStopped", false);
                field(shadow, "stopSelfId", -1);
                if (id == -1 || id == record.startId) {
                    record.started = false;
                    destroyIfUnused(record);
                }
            }
        }
    }

    /**
     * The live instance of a service class, or null when it isn't running.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        Record record = records.get(new ComponentName(application, serviceClass));
        return record != null ? serviceClass.cast(record.controller.get()) : null;
    }

    /**
     * Destroys every running service, as when the app's process ends.
     */
    void destroyAll() {
        for (Record record : new ArrayList<>(records.values())) {
            record.connections.clear();
            record.started = false;
            destroyIfUnused(record);
        }
    }

    private Record create(ComponentName component) {
        Record record = records.get(component);
        if (record == null) {
            record = new Record();
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                record.controller = Robolectric.buildService(serviceClass).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + component, e);
            }
            field(Shadow.extract(record.controller.get()), "stopSelfId", -1);
            records.put(component, record);
        }
        return record;
    }

    private void destroyIfUnused(Record record) {
        if (!record.started && record.connections.isEmpty() && records.containsValue(record)) {
            records.values().remove(record);
            record.controller.destroy();
        }
    }

    /**
     * Reads (value null) or writes a private field of ShadowService.
     */
    private static Object field(Object shadow, String name, Object value) {
        try {
            Field field = ShadowService.class.getDeclaredField(name);
            field.setAccessible(true);
            if (value == null) {
                return field.get(shadow);
            }
            field.set(shadow, value);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
