/*
 * Robolectric tests of two flight-screen pieces. The EventBar test shows that events are kept once
 * by text and level, that the most severe one is shown with a count of the others, and that the
 * bar hides when empty. The CountdownTimer test advances the main looper's clock and records each
 * listener call in order.
 */
package com.melnovio.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melnovio.util.CountdownTimer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlightWidgetsTest {

    @Test
    public void eventsAreAddedOnceAndRemovedByTextAndLevel() {
        // A new bar with no events starts invisible.
        EventBar bar = new EventBar(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        bar.addEvent(new EventBar.Event("Low battery", 2));
        bar.addEvent(new EventBar.Event("Drone crashed", 4));
        // Adding the same text and level again does not add a second entry, so two events remain.
        bar.addEvent(new EventBar.Event("Low battery", 2));
        assertEquals(2, bar.getEvents().size());
        assertEquals("the most severe is shown", "Drone crashed (+1)", bar.getText().toString());

        // The text matches but the level does not, so nothing is removed: removal needs both to
        // match.
        bar.removeEvent(new EventBar.Event("Drone crashed", 3));
        assertEquals(2, bar.getEvents().size());
        bar.removeEvent(new EventBar.Event("Drone crashed", 4));
        assertEquals("Low battery", bar.getText().toString());
        bar.removeEvent(new EventBar.Event("Low battery", 2));
        // Removing the last event hides the bar again.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void countdownTicksEachStepThenFinishes() {
        final List<String> calls = new ArrayList<String>();
        CountdownTimer timer = new CountdownTimer(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(int remaining) {
                calls.add(String.valueOf(remaining));
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        // With 1000 and 3000, the trace is a tick of 3 at once, ticks of 2 and 1 over the next two
        // seconds, and finish after three seconds.
        timer.start(1000, 3000);
        // idle() runs only what is due now, so just the first tick is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3]", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("[3, 2, 1]", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[3, 2, 1, finish]", calls.toString());

        calls.clear();
        timer.start(1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelled after the first tick of a new run, so five more seconds of the clock bring no
        // further tick and no finish.
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("[2]", calls.toString());
    }
}
