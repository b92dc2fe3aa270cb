package standin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's part in running the app (Robolectric is the host here). Robolectric records
 * startService and alarms without acting on them: this creates each service that the app starts,
 * delivers its intents, stops the services that stop themselves, and fires alarms when they fall due.
 * Binding is Robolectric's own real-bound-services mode (system property robolectric.bindRealServices),
 * which hands bound clients the service's binder; a service that is both bound and started is the
 * one instance. Robolectric records a bind as a start too, so a bound service also sees the bind
 * intent in onStartCommand.
 */
public final class AndroidHost {

    private final Application application;
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int nextStartId = 1;
    private long lastStep = System.currentTimeMillis();

    public AndroidHost(Application application) {
        this.application = application;
    }

    /** Runs the main looper and does the system's part until the condition holds; false on timeout. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and does the system's part for the given time. */
    public void runFor(long millis) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    /**
     * One round: the main looper's clock catches up with the time that has passed (Robolectric's
     * clock stands still otherwise) and what falls due runs, started services get their intents,
     * due alarms fire.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - lastStep), TimeUnit.MILLISECONDS);
        lastStep = now;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            deliver(intent);
        }
        stopSelfStopped();
        fireAlarmsDueBy(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on at once, as if the time had passed, and runs what falls due. */
    public void fastForward(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        step();
    }

    /** Fires every alarm set to go off by the given wall-clock time. */
    public void fireAlarmsDueBy(long wallClockMillis) {
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        long elapsed = SystemClock.elapsedRealtime() + (wallClockMillis - System.currentTimeMillis());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? wallClockMillis : elapsed)) {
                shadow.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a service of this app, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(new ComponentName(application, serviceClass));
        if (service == null) {
            service = boundInstance(new ComponentName(application, serviceClass));
        }
        return serviceClass.cast(service);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (!application.getPackageName().equals(component.getPackageName())) {
            // another app's service, such as the register's own
            return;
        }
        Service service = services.get(component);
        if (service == null) {
            service = boundInstance(component);
            if (service == null) {
                try {
                    Class<Service> serviceClass = (Class<Service>) Class.forName(component.getClassName());
                    service = Robolectric.buildService(serviceClass, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.put(component, service);
        }
        int startId = nextStartId++;
        lastStartIds.put(service, startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Android stops a service when it stops itself with its latest start id. */
    private void stopSelfStopped() {
        for (Iterator<Map.Entry<ComponentName, Service>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Service service = it.next().getValue();
            int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId <= 0 || stopId == lastStartIds.get(service))) {
                it.remove();
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }

    /** The instance that Robolectric's real-bound-services mode made for a bound client, if any. */
    private static Service boundInstance(ComponentName component) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object bound = ReflectionHelpers.getField(instrumentation, "realBoundServices");
            Map<?, ?> records = ReflectionHelpers.getField(bound, "records");
            Object record;
            synchronized (bound) {
                record = records.get(component);
            }
            if (record != null && ReflectionHelpers.getField(record, "service") == null) {
                // its creation is posted to the main looper
                shadowOf(Looper.getMainLooper()).idle();
            }
            return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
        } catch (RuntimeException e) {
            throw new IllegalStateException("Robolectric's bound services are not where 4.18.1 keeps them", e);
        }
    }
}
