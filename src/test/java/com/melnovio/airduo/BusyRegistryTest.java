/*
 * Plain JUnit tests, run without Robolectric, for the static BusyRegistry helpers over an ordinary
 * list. allBusy is true only when the list is non-empty and every entry reports busy. addIfAbsent
 * ignores an entry that is already present, and remove takes an entry out.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BusyRegistryTest {

    /**
     * Makes an entry whose isBusy answer is fixed when it is created.
     */
    private static BusyRegistry.Busy busy(final boolean value) {
        return new BusyRegistry.Busy() {
            @Override
            public boolean isBusy() {
                return value;
            }
        };
    }

    @Test
    public void busyOnlyWhenEveryEntryIsBusyAndAnEmptyListIsNot() {
        List<BusyRegistry.Busy> list = new ArrayList<>();
        assertFalse(BusyRegistry.allBusy(list));
        list.add(busy(true));
        assertTrue(BusyRegistry.allBusy(list));
        list.add(busy(false));
        // A single entry that is not busy is enough to make the whole list not busy.
        assertFalse(BusyRegistry.allBusy(list));
    }

    @Test
    public void registeringTwiceKeepsOneEntryAndRemoveDropsIt() {
        List<BusyRegistry.Busy> list = new ArrayList<>();
        BusyRegistry.Busy entry = busy(true);
        BusyRegistry.addIfAbsent(entry, list);
        BusyRegistry.addIfAbsent(entry, list);
        assertEquals(1, list.size());
        BusyRegistry.remove(entry, list);
        // After the removal the list is empty, and allBusy reports an empty list as not busy.
        assertFalse(BusyRegistry.allBusy(list));
    }
}
