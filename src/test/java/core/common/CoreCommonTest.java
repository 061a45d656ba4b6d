/*
 * Tests the core.common helpers under Robolectric: BackgroundTask's status changes, delivery on
 * the main thread and cancellation, DateFormatter's same-day check and its time and date strings,
 * and colour parsing and darkening. The task tests hold the background work on a latch, so the
 * RUNNING state and a cancel can be seen before the work ends. They then poll with await, which
 * also runs the main looper so posted results are delivered.
 */
package core.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import core.common.support.BackgroundTask;
import core.common.support.BackgroundTask.TaskStatus;
import core.common.support.ColorBlender;
import core.common.util.ColorParser;
import core.common.util.DateFormatter;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreCommonTest {
    /**
     * The background step blocks on gate and returns its first argument plus "!". onPostExecute
     * records the result and whether it ran on the main looper with the status already FINISHED.
     */
    static class Task extends BackgroundTask<String, Void, String> {
        final CountDownLatch gate = new CountDownLatch(1);
        volatile String delivered;
        volatile boolean finishedOnMain;

        @Override public String doInBackground(String... p) {
            // An interrupt ends the work with null instead of throwing.
            try { gate.await(); } catch (InterruptedException e) { return null; }
            return p[0] + "!";
        }

        @Override public void onPostExecute(String r) {
            delivered = r;
            finishedOnMain = Looper.myLooper() == Looper.getMainLooper() && getStatus() == TaskStatus.FINISHED;
        }
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Polls for up to 5 seconds at 10 ms steps. Each step idles Robolectric's main looper,
        // because work posted there, such as onPostExecute, runs only when the test idles it.
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout this fails with the condition still false.
        assertTrue(c.getAsBoolean());
    }

    @Test public void taskRunsAndDeliversOnMainThread() throws Exception {
        Task t = new Task();
        assertEquals(TaskStatus.PENDING, t.getStatus());
        t.execute("hi");
        // The gate is still closed, so the work cannot have finished yet.
        assertEquals(TaskStatus.RUNNING, t.getStatus());
        t.gate.countDown();
        await(() -> t.delivered != null);
        assertEquals("hi!", t.delivered);
        assertTrue(t.finishedOnMain);
        assertEquals(TaskStatus.FINISHED, t.getStatus());
        // A task runs once; executing it again after it finishes must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> t.execute("again"));
    }

    @Test public void cancelledTaskFinishesWithoutDelivery() throws Exception {
        Task t = new Task();
        t.execute("x");
        // cancel(false) does not interrupt, so the work still ends once the gate opens. The task
        // must reach FINISHED without calling onPostExecute, leaving delivered null.
        assertTrue(t.cancel(false));
        t.gate.countDown();
        await(() -> t.getStatus() == TaskStatus.FINISHED);
        assertTrue(t.isCancelled());
        assertNull(t.delivered);
    }

    @Test public void dates() {
        // The old Date constructor takes the year minus 1900 and a zero-based month, so 2 is
        // March. Times are in the default time zone.
        Date morning = new Date(2024 - 1900, 2, 10, 8, 0), evening = new Date(2024 - 1900, 2, 10, 22, 30);
        assertTrue(DateFormatter.isSameDay(morning, evening));
        assertFalse(DateFormatter.isSameDay(morning, new Date(2024 - 1900, 2, 9, 23, 59)));
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Date d = new Date(1710066600000L);
        String time = DateFormatter.formatTime(RuntimeEnvironment.getApplication(), d, utc);
        String date = DateFormatter.formatDate(RuntimeEnvironment.getApplication(), d, utc);
        assertNotEquals(time, date);
        // With the same instant and zone, the time string must contain a colon and the date string
        // must not.
        assertTrue(time.contains(":"));
        assertFalse(date.contains(":"));
    }

    @Test public void colours() {
        assertEquals(Color.WHITE, ColorParser.parse("#FFFFFF"));
        // Eight hex digits are read as AARRGGBB, so the leading 80 is the alpha.
        assertEquals(0x80, Color.alpha(ColorParser.parse("#80FF0000")));
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parse("red-ish"));
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parse(""));
        // Darkening by 0.2 scales each channel by 0.8: red 255 × 0.8 = 204 = 0xCC, giving
        // 0xFFCC0000. The next line checks that alpha 0x80 is kept.
        assertEquals(0xFFCC0000, ColorBlender.adjust(0xFFFF0000, 0.2));
        assertEquals(0x80, Color.alpha(ColorBlender.adjust(0x80FF0000, 0.2)));
    }
}
