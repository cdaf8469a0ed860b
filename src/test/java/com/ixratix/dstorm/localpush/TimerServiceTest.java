/*
 * Drives TimerService by hand. Expeditions go into the cocos2d-x preference file, the minute task
 * is taken out by reflection and run, and the posted notifications are read back. The checks cover
 * a finished expedition that is notified once in the default locale's language. They also check
 * that nothing is posted for an unfinished one, when notices are switched off, or while the game
 * is in front.
 */
package com.ixratix.dstorm.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixratix.dstorm.WeakWarrior2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only create() is called, and it must leave mTimerTask set for tick() to read.
     */
    private final ServiceController<TimerService> controller = Robolectric.buildService(TimerService.class).create();
    private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);
    /**
     * Saved so that tests which switch the default locale can restore it in tearDown.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        controller.destroy();
        Locale.setDefault(locale);
    }

    /** Saves an active expedition in the area as the game does: status 1 stored encoded as 1053. */
    private void expedition(int area, long secondsAgo) {
        // _LT holds the current epoch second minus secondsAgo, cast to int. Against the _RT of
        // 300, the tests expect 1000 seconds ago to count as finished and 10 seconds ago not.
        prefs.edit().putInt("AREA" + area + "_STATUS", 1053).putInt("AREA" + area + "_RT", 300)
                .putInt("AREA" + area + "_LT", (int) (System.currentTimeMillis() / 1000L - secondsAgo)).commit();
    }

    /** Runs the service's minute task and waits for the worker thread it starts. */
    private List<Notification> tick() throws Exception {
        // Threads alive before the run are recorded, so only threads that appear afterwards are
        // joined, each for at most five seconds, so a stuck worker cannot hang the test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Field task = TimerService.class.getDeclaredField("mTimerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(controller.get())).run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread))
                thread.join(5000);
        }
        // Idling runs anything posted to the main looper, so notifications posted from there are
        // counted too.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every notification shown so far, not only this tick's, so counts add up across
        // ticks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void finishedExpeditionIsNotifiedOnceInTheUsersLanguage() throws Exception {
        Locale.setDefault(Locale.US);
        expedition(2, 1000);
        Notification english = tick().get(0);
        assertTrue(english.extras.getCharSequence(Notification.EXTRA_TITLE).toString().matches("[A-Za-z ]+"));
        assertEquals("Your character has returned from an expedition!", english.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(WeakWarrior2.class.getName(), shadowOf(english.contentIntent).getSavedIntent().getComponent().getClassName());
        // Running the task again on the same finished expedition adds no notification.
        assertEquals(1, tick().size());

        Locale.setDefault(Locale.KOREA);
        expedition(3, 1000);
        List<Notification> shown = tick();
        assertEquals(2, shown.size());
        // The list order is not relied on; the Korean notification is whichever one is not the
        // English one.
        Notification korean = shown.get(0) == english ? shown.get(1) : shown.get(0);
        // The title must be Hangul syllables and spaces only, so the title is localised as well as
        // the text.
        assertTrue(korean.extras.getCharSequence(Notification.EXTRA_TITLE).toString().matches("[\\uAC00-\\uD7A3 ]+"));
        assertEquals("탐험이 끝난지역이 있습니다! 확인해보세요", korean.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsNotifiedEarlyWhenTurnedOffOrWhileTheGameIsInFront() throws Exception {
        expedition(0, 10);
        assertTrue(tick().isEmpty());

        // Area 0 stays stored, so each later check sees both an unfinished and a finished
        // expedition.
        expedition(1, 1000);
        prefs.edit().putInt("SETTINGLOCALPUSHALLOW", 0).commit();
        assertTrue(tick().isEmpty());

        // With notices allowed again, only WeakWarrior2 being the top activity of the reported
        // task list can hold back area 1.
        prefs.edit().putInt("SETTINGLOCALPUSHALLOW", 1).commit();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, WeakWarrior2.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(front));
        assertTrue(tick().isEmpty());
    }

    @Test
    public void isServiceRunSeesTheRunningService() {
        // False at first, because the shadow reports no running services until setServices is
        // called.
        assertFalse(TimerService.isServiceRun(app));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TimerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        assertTrue(TimerService.isServiceRun(app));
    }

    @Test
    public void bootAndDestroyStartTheService() {
        // The boot broadcast must lead to a start request for TimerService; idling delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Destroying the service must request its own start again.
        controller.destroy();
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
