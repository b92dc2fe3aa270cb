/*
 * Tests how the next sync time is chosen from the stored schedule, with the default time zone set
 * to UTC for each test and restored after it. The tests store times relative to now and check both
 * the chosen hour and minute and the milliseconds left until that time.
 */
package fi.dalrenor.casiovektoriclient.realm;

import fi.dalrenor.casiovektoriclient.AppRun;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncScheduleTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000L;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        // Fixing the zone to UTC keeps the stored hours and the wall-clock arithmetic on the same
        // day boundaries however the test machine is set.
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void nothingScheduled() {
        assertNull(SyncSchedule.findNext());
        assertEquals(-1, SyncSchedule.nextTriggerMillis());
    }

    @Test
    public void nextTimeLaterToday() {
        AppRun.scheduleAt(-60);
        SyncSchedule later = AppRun.scheduleAt(60);
        AppRun.scheduleAt(120);
        SyncSchedule next = SyncSchedule.findNext();
        assertEquals(later.getHour(), next.getHour());
        assertEquals(later.getMinute(), next.getMinute());
        // The schedule keeps only hour and minute, so the seconds already past in the current
        // minute are cut off. A time 60 minutes ahead therefore leaves a wait above 59 minutes and
        // at most 60.
        long wait = SyncSchedule.nextTriggerMillis() - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 59 * MINUTE && wait <= 60 * MINUTE);
    }

    @Test
    public void afterTheLastTimeOfTheDayTheFirstOfTomorrow() {
        SyncSchedule earlier = AppRun.scheduleAt(-60);
        SyncSchedule next = SyncSchedule.findNext();
        assertEquals(earlier.getHour(), next.getHour());
        assertEquals(earlier.getMinute(), next.getMinute());
        long wait = SyncSchedule.nextTriggerMillis() - System.currentTimeMillis();
        // With the only time an hour behind, the next trigger is that time tomorrow: 24 hours
        // minus 60 minutes gives 23 hours, again less up to one minute of dropped seconds.
        assertTrue(String.valueOf(wait), wait > 23 * 60 * MINUTE - MINUTE && wait <= 23 * 60 * MINUTE);
    }
}
