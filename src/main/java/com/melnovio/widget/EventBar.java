package com.melnovio.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.util.DebugRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * The flight screens' warnings and states. The bar shows the most severe of its events (the
 * latest of equal level) in that level's colour, with the number of the others, and hides while
 * it has none. An event is known by its text and level, so a new Event with the same text and
 * level removes it. While a flight record is set, every change is written to it.
 */
public class EventBar extends TextView {
    /** Colours of levels 0 (info) to 4 (error). */
    private static final int[] LEVEL_COLORS = {
            Color.rgb(69, 90, 100), Color.rgb(21, 101, 192), Color.rgb(249, 168, 37),
            Color.rgb(239, 108, 0), Color.rgb(198, 40, 40)};

    private final List<Event> events = new ArrayList<Event>();
    private int animation;
    private DebugRecorder flightRecord;
    private EventListFragment eventList;
    private Event shown;

    public EventBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        show();
    }

    /** How a newly shown event comes in: 1 fades in, 2 drops in from the top, else at once. */
    public void setAnimation(int animation) {
        this.animation = animation;
    }

    /** An event already in the bar is not added twice. */
    public void addEvent(Event event) {
        if (!events.contains(event)) {
            events.add(event);
            write("add", event);
            show();
        }
    }

    public void removeEvent(Event event) {
        if (events.remove(event)) {
            write("remove", event);
            show();
        }
    }

    public List<Event> getEvents() {
        return events;
    }

    /** Events from now on are no longer written to the flight record; the events stay. */
    public void clearEvents() {
        flightRecord = null;
    }

    public void setFlightRecord(DebugRecorder record) {
        flightRecord = record;
    }

    /** Removes every event (the link is gone). */
    public void reset() {
        events.clear();
        show();
    }

    public void destroy() {
        animate().cancel();
        flightRecord = null;
    }

    /** A list of all the events, for the screen to show; it follows the bar until closed. */
    public EventListFragment createEventList() {
        eventList = new EventListFragment();
        eventList.bar = this;
        return eventList;
    }

    public void closeEventList() {
        eventList = null;
    }

    private void write(String action, Event event) {
        if (flightRecord != null) {
            flightRecord.write("event", action + " " + event.level + " " + event.text);
        }
    }

    private void show() {
        if (eventList != null) {
            eventList.refresh();
        }
        Event top = null;
        for (Event event : events) {
            if (top == null || event.level >= top.level) {
                top = event;
            }
        }
        boolean changed = top != null && !top.equals(shown);
        shown = top;
        if (top == null) {
            setText(null);
            setVisibility(INVISIBLE);
            return;
        }
        String text = events.size() > 1 ? top.text + " (+" + (events.size() - 1) + ")" : top.text;
        setText(text);
        setBackgroundColor(LEVEL_COLORS[Math.max(0, Math.min(4, top.level))]);
        setVisibility(VISIBLE);
        if (changed && animation == 1) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        } else if (changed && animation == 2) {
            setTranslationY(-getHeight());
            animate().translationY(0f).setDuration(300);
        }
    }

    public static class Event {
        public final String text;
        /** 0 (info) to 4 (error). */
        public final int level;

        public Event(String text, int level) {
            this.text = text;
            this.level = level;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Event)) {
                return false;
            }
            Event other = (Event) o;
            return level == other.level && text.equals(other.text);
        }

        @Override
        public int hashCode() {
            return text.hashCode() * 31 + level;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The list of a bar's events, most recent last. */
    public static class EventListFragment extends Fragment {
        private EventBar bar;
        private ArrayAdapter<Event> adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_event_list, container, false);
            adapter = new ArrayAdapter<Event>(inflater.getContext(), android.R.layout.simple_list_item_1);
            ((ListView) root.findViewById(R.id.event_list)).setAdapter(adapter);
            refresh();
            return root;
        }

        void refresh() {
            if (adapter != null && bar != null) {
                adapter.clear();
                adapter.addAll(bar.getEvents());
            }
        }
    }
}
