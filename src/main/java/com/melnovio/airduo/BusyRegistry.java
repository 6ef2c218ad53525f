/*
 * Declares the Busy check and the BusyObserver that fragments register with, plus static list
 * helpers; allBusy returns false for an empty list, and addIfAbsent skips entries that are already
 * equal.
 */
package com.melnovio.airduo;

import java.util.List;

public class BusyRegistry {

	public interface Busy {
		public boolean isBusy();
	}

	public interface BusyObserver {
		public void register(Busy busyObject);
		public void unregister(Busy busyObject);
	}

	public static boolean allBusy(List<Busy> busyList) {
		if (busyList.size() == 0) return false;
		for (Busy busy : busyList) {
			if (! busy.isBusy()) {
				return false;
			}
		}
		return true;
	}

	public static void addIfAbsent(Busy busyObject, List<Busy> list) {
		for (Busy busy : list) {
			if (busy.equals(busyObject)) {
				return;
			}
		}
		list.add(busyObject);
	}

	public static void remove(Busy busyObject, List<Busy> list) {
		list.remove(busyObject);
	}
}
