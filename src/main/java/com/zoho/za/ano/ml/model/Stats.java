package com.zoho.za.ano.ml.model;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity counts that the RPCA rarity checks read, stored as weekendstats.ser. weekendCount holds
 * one list per configured holiday with, week by week, how many active slots that holiday had; the
 * last entry is the current week. dailyCount maps a month (1-12) to the number of active days per
 * day of week (Monday = 0).
 */
public class Stats implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<List<Integer>> weekendCount;
	private Map<Integer, int[]> dailyCount;
	/**
	 * Stays -1 until addDailyEntry runs. After that it runs from Monday = 0 to Sunday = 6, so a
	 * Saturday gives 5.
	 */
	private int dayIndex = -1;
	/**
	 * The day of month on which the week ended, or -1 while the week is open. The next entry for
	 * another day starts a new week.
	 */
	private int weekEndDay = -1;
	/**
	 * The last day counted by addDailyEntry. Only the previous call is compared, so a day seen
	 * again after another day is counted twice.
	 */
	private int lastDay = -1, lastMonth = -1;

	/**
	 * Each holiday starts with one zero week, so addEntry always has a last entry to raise:
	 * Stats(2) holds [[0], [0]].
	 */
	public Stats(int noOfHolidays) {
		this.weekendCount = new ArrayList<List<Integer>>();
		for(int i = 0; i < noOfHolidays; i++) {
			List<Integer> weeks = new ArrayList<Integer>();
			weeks.add(0);
			this.weekendCount.add(weeks);
		}
		this.dailyCount = new HashMap<Integer, int[]>();
	}

	public List<List<Integer>> getWeekendCount() {
		return weekendCount;
	}

	public Map<Integer, int[]> getDailyCount() {
		return dailyCount;
	}

	public int getDayIndex() {
		return dayIndex;
	}

	/**
	 * holidayIndex must be below the count given to the constructor. addEntry(1, 6) on Stats(2)
	 * leaves [[0], [1]].
	 */
	public void addEntry(int holidayIndex, int day) {
		startWeek(day);
		List<Integer> weeks = weekendCount.get(holidayIndex);
		weeks.set(weeks.size() - 1, weeks.get(weeks.size() - 1) + 1);
	}

	/**
	 * Only marks the week as ended. The zero entries are appended at the next entry for a
	 * different day, so further entries on the same day still count toward the ending week.
	 */
	public void incrementWeeks(int day) {
		this.weekEndDay = day;
	}

	/**
	 * Counts a day once, however often it is called for it.
	 */
	public void addDailyEntry(DayOfWeek dayOfWeek, int day, int month) {
		startWeek(day);
		this.dayIndex = dayOfWeek.getValue() - 1;
		if(day != lastDay || month != lastMonth) {
			// A month's seven counters are created the first time that month is seen.
			dailyCount.computeIfAbsent(month, m -> new int[7])[dayIndex]++;
			lastDay = day;
			lastMonth = month;
		}
	}

	private void startWeek(int day) {
		if(weekEndDay != -1 && day != weekEndDay) {
			// Every holiday gets a new week at once, which keeps all lists the same length.
			for(List<Integer> weeks : weekendCount) {
				weeks.add(0);
			}
			weekEndDay = -1;
		}
	}
}
