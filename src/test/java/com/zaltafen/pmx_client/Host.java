package com.zaltafen.pmx_client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.android.vending.billing.PlayBillingService;
import com.zaltafen.pmx_client.utils.download.DownloadService;

import com.squareup.otto.Bus;

import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import rx.subjects.Subject;

/**
 * Plays Android's part for the app under Robolectric: grants the runtime permissions a user would
 * grant, creates the app's services when they are bound or started, binds the Play Store's
 * billing service (a stand-in), starts the app's activities the app asks for (keeping a back
 * stack), and lets the main looper and the clock run while the app's background threads work.
 */
public final class Host
{
    private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    /** Activities below a dialog-themed one: paused but still visible, so not stopped. */
    private static final Set<ActivityController<? extends Activity>> sPausedOnly = new HashSet<>();
    /** Every intent the app started for an activity, in order, including other apps' activities. */
    public static final List<Intent> sStartedActivities = new ArrayList<>();
    private static int sStartId;

    private Host()
    {
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions and makes DownloadService bindable, as the system would. */
    public static void boot()
    {
        sStack.clear();
        sPausedOnly.clear();
        sServices.clear();
        sStartedActivities.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
        ServiceController<DownloadService> download = service(DownloadService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class),
                download.get().onBind(new Intent(app(), DownloadService.class)));
        // the Play Store's billing service (a stand-in that answers unpaid)
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.VENDING_PACKAGE),
                new ComponentName(PlayBillingService.VENDING_PACKAGE, PlayBillingService.class.getName()),
                new PlayBillingService(app()));
    }

    /**
     * Ends the app's process, as Android does between two runs: destroys the activities and
     * services and drops the static state of the app's and the stand-ins' classes, which
     * Robolectric keeps from one test to the next.
     */
    public static void endProcess() throws Exception
    {
        // a late result of the app's background work would otherwise reach the next test, whose
        // app state is not set up yet
        settle(10000);
        while (!sStack.isEmpty())
        {
            ActivityController<? extends Activity> controller = sStack.pop();
            if (!controller.get().isDestroyed())
            {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : sServices.values())
        {
            service.destroy();
        }
        sServices.clear();
        try (Stream<Path> sources = Stream.concat(Files.walk(Paths.get("src/main/java")), Files.walk(Paths.get("stubs/java"))))
        {
            for (Path source : (Iterable<Path>) sources.filter(path -> path.toString().endsWith(".java"))::iterator)
            {
                String name = source.subpath(source.getName(0).toString().equals("src") ? 3 : 2, source.getNameCount())
                        .toString().replace(".java", "").replace('/', '.');
                resetStatics(Class.forName(name, false, Host.class.getClassLoader()));
            }
        }
    }

    /**
     * Runs the app until its background work has ended and handed its results to the main thread
     * (no app code off the main thread for two turns in a row), at most timeoutMs.
     */
    public static boolean settle(long timeoutMs)
    {
        int[] quietTurns = {0};
        return runUntil(() -> (quietTurns[0] = runsAppCodeInBackground() ? 0 : quietTurns[0] + 1) == 2, timeoutMs);
    }

    /** Whether a thread other than this one is running code of the app or of its HTTP library. */
    private static boolean runsAppCodeInBackground()
    {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.zaltafen.pmx_client.")
                        || frame.getClassName().startsWith("com.zaltafen.server.")));
    }

    private static void resetStatics(Class<?> type) throws Exception
    {
        // a class whose initializer never ran holds no state (reading a field would run it now)
        if (unsafe().shouldBeInitialized(type))
        {
            return;
        }
        for (Field field : type.getDeclaredFields())
        {
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
            {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Bus)
            {
                for (String handlers : new String[]{"handlersByType", "producersByType"})
                {
                    Field map = Bus.class.getDeclaredField(handlers);
                    map.setAccessible(true);
                    ((Map<?, ?>) map.get(value)).clear();
                }
            } else if (Modifier.isFinal(field.getModifiers()) || value instanceof Map || value instanceof Enum
                    || value instanceof JSONObject || value instanceof Subject)
            {
                continue;
            } else if (value instanceof Collection)
            {
                ((Collection<?>) value).clear();
            } else if (!field.getType().isPrimitive())
            {
                field.set(null, null);
            } else
            {
                field.set(null, field.getType() == boolean.class ? (Object) false : Array.get(Array.newInstance(field.getType(), 1), 0));
            }
        }
        for (Class<?> nested : type.getDeclaredClasses())
        {
            resetStatics(nested);
        }
    }

    private static sun.misc.Unsafe unsafe() throws Exception
    {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (sun.misc.Unsafe) field.get(null);
    }

    /** Starts the activity of the manifest's launcher intent and runs until the app settles on the given one. */
    public static Activity startFromLauncher()
    {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch(launcher);
        return current();
    }

    public static Activity launch(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = sStack.isEmpty() || current().isFinishing() ? null : sStack.peek();
            if (below != null)
            {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            sStack.push(controller);
            controller.setup();
            // a dialog-themed or translucent activity leaves the one below visible: that one is
            // paused, not stopped
            if (below != null && (controller.get().getWindow().isFloating() || isTranslucent(controller.get())))
            {
                sPausedOnly.add(below);
            } else if (below != null)
            {
                below.stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the activity's theme makes its window translucent, as an overlay's is. */
    private static boolean isTranslucent(Activity activity)
    {
        try (TypedArray style = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}))
        {
            return style.getBoolean(0, false);
        }
    }

    /** The newest activity of this type on the back stack, or null. */
    public static <T extends Activity> T find(Class<T> type)
    {
        for (ActivityController<? extends Activity> controller : sStack)
        {
            if (type.isInstance(controller.get()))
            {
                return type.cast(controller.get());
            }
        }
        return null;
    }

    public static Activity current()
    {
        return sStack.isEmpty() ? null : sStack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<T> type)
    {
        return (ServiceController<T>) sServices.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Runs the app until the condition holds, giving up once timeoutMs have passed both in real
     * time and on the app's clock (a slow machine turns fewer steps in the same real time);
     * returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        long appEnd = SystemClock.uptimeMillis() + timeoutMs;
        while (true)
        {
            step();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end && SystemClock.uptimeMillis() > appEnd)
            {
                return false;
            }
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException e)
            {
                return false;
            }
        }
    }

    public static void run(long ms)
    {
        runUntil(() -> false, ms);
    }

    /** One turn of the system: the main looper and the clock, then started services and activities. */
    public static void step()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        dispatchScrollChanged();
        drawFrame();
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService())
        {
            if (isOwn(intent))
            {
                startService(intent);
            }
        }
        for (Intent intent = shadowOf(app()).getNextStartedActivity(); intent != null; intent = shadowOf(app()).getNextStartedActivity())
        {
            sStartedActivities.add(intent);
            if (isOwn(intent) && isSingleTopOfCurrent(intent))
            {
                sStack.peek().newIntent(intent);
            } else if (isOwn(intent))
            {
                launch(intent);
            }
        }
        while (sStack.size() > 1 && current().isFinishing())
        {
            Activity finished = sStack.pop().pause().stop().destroy().get();
            if (!sPausedOnly.remove(sStack.peek()))
            {
                sStack.peek().restart().start();
            }
            deliverResult(finished, sStack.peek().get());
            sStack.peek().resume();
        }
    }

    /**
     * Hands a finished activity's result (RESULT_CANCELED unless it set one) to the activity below
     * when that one started it for a result, before it resumes, as Android does.
     */
    private static void deliverResult(Activity finished, Activity caller)
    {
        Map<Intent.FilterComparison, Object> requests = ReflectionHelpers.getField(
                shadowOf(InstrumentationRegistry.getInstrumentation()), "intentRequestCodeMap");
        Object request = requests.get(new Intent.FilterComparison(finished.getIntent()));
        if (request != null && (int) ReflectionHelpers.getField(request, "requestCode") >= 0)
        {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /**
     * Android's draw pass tells the view tree observers when a view of the shown window has
     * scrolled (lists lay out their rows); Robolectric draws no frames, so the host does that here.
     */
    private static void dispatchScrollChanged()
    {
        View decor = current() == null ? null : current().getWindow().peekDecorView();
        Object attachInfo = decor == null ? null : ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null && (boolean) ReflectionHelpers.getField(attachInfo, "mViewScrollChanged"))
        {
            ReflectionHelpers.setField(attachInfo, "mViewScrollChanged", false);
            ReflectionHelpers.callInstanceMethod(decor.getViewTreeObserver(), "dispatchOnScrollChanged");
        }
    }

    private static void startService(Intent intent)
    {
        try
        {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).withIntent(intent).startCommand(0, ++sStartId);
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android draws a frame of the shown window after a view asked for one (invalidate); drawing
     * runs the views' per-frame work, such as computeScroll that moves a pager's smooth scroll on
     * to its end. Robolectric draws no frames, so the host draws the window into a small canvas.
     */
    private static void drawFrame()
    {
        View decor = current() == null ? null : current().getWindow().peekDecorView();
        if (decor != null && decor.isDirty())
        {
            decor.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    /** A single-top intent for the activity on top reaches that one's onNewIntent, as on Android. */
    private static boolean isSingleTopOfCurrent(Intent intent)
    {
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && current() != null && !current().isFinishing()
                && current().getClass().getName().equals(intent.getComponent().getClassName());
    }

    private static boolean isOwn(Intent intent)
    {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName());
    }

    /** The last started intent with this action, or null. */
    public static Intent lastStarted(String action)
    {
        for (int i = sStartedActivities.size() - 1; i >= 0; i--)
        {
            if (action.equals(sStartedActivities.get(i).getAction()))
            {
                return sStartedActivities.get(i);
            }
        }
        return null;
    }
}
