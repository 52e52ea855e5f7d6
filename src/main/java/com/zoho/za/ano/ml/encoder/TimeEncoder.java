/*
 * Turns timestamps into numeric features. Each timestamp is either text parsed with a pattern or
 * epoch milliseconds read in a zone. One group of methods maps records to time-of-day slots of
 * interval minutes, either in one series with a per-holiday offset or split into weekday and
 * holiday series. These methods collapse consecutive records that fall in the same slot and report
 * calendar events to a Stats object. Another group counts consecutive records sharing a day or an
 * aggregation bucket and packs count, day of month and bucket into the decimal digits of one
 * double. Helpers read interval sizes from properties by priority and build the same packed
 * encodings for a single timestamp.
 */
package com.zoho.za.ano.ml.encoder;

import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Stats;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TimeEncoder {
	/**
	 * Returns the slot number of one timestamp. If the interval is not positive or parsing fails,
	 * it prints the stack trace and returns null. A non-null stats receives one daily entry for
	 * the record's date.
	 */
	public static Double encodeTimestamp(String data, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, Stats stats)
	{
		Double encodedData = null;
		try {
			if(interval <= 0) 	throw new Exception("interval must be > 0");
			DateTimeFormatter formatter = null;
			if(timestampPattern != null)
			{
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			LocalDateTime date;
			if(formatter != null)
			{
				date = LocalDateTime.parse(data, formatter); 
			}
			else
			{
				// Without a pattern the text must be epoch milliseconds, which are converted to
				// local time in zoneId.
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
			}
			int hour = date.getHour();
			int minute = date.getMinute();
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			
			int difference = 0;
			if(holidays != null)
			{
				for(int i = 1; i <= holidays.size(); i ++)
				{
					if(dayOfWeek.equals(holidays.get(i - 1)))
					{
						// Each 1-based position i in holidays that matches the day adds 12 + 24*i
						// hours, pushing holiday records past the 24-hour range. For holidays
						// [SATURDAY, SUNDAY], a Saturday gets 36 and a Sunday gets 60. A day
						// listed twice gets both offsets.
						difference = difference + 12 + (i*24);	
					}
				}
			}

			minute = minute/interval;
			// Uses integer arithmetic. With interval 15, a weekday at 10:37 gives 10*60/15 + 37/15
			// = 40 + 2 = 42. The same time on the first holiday gives 46*60/15 + 2 = 186, which
			// decodeWeekends maps back to 42.
			encodedData = new Double(((hour+difference)*60/interval) + minute);
			
			if(stats != null) stats.addDailyEntry(dayOfWeek, date.getDayOfMonth(), date.getMonthValue());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodedData;
	}
	
	/**
	 * Adds a slot value only when the day of month, hour or slot differs from the previous record,
	 * so a run of records in one slot shares one entry. "DATA" holds those slot values, and
	 * "INDEX_MAPPING" holds, for each input record, the position of its entry in DATA. Parse
	 * errors propagate to the caller.
	 */
	public static Map<String, List<Double>> encodeTimestamps(List<String> dataList, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, Stats stats) throws Exception
	{
		List<Double> data = null;
		List<Double> indexMapping = null;
		Map<String, List<Double>> result = null;
		
		if(dataList == null) 	throw new Exception("DataList is null!!");
		if(interval <= 0) 		throw new Exception("interval must be > 0");
		
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		int previoushour = -1;
		int previousday = -1;
		int previousminute = -1;
		
		data = new ArrayList<Double>();
		indexMapping = new ArrayList<Double>();
		
		LocalDateTime date;
		String line = null;
		for(int index = 0; index < dataList.size(); index++)
		{
			line = dataList.get(index);
			if(formatter != null)
			{
				date = LocalDateTime.parse(line, formatter); 
			}
			else
			{
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
			}
			int day = date.getDayOfMonth();
			int hour = date.getHour();
			int minute = date.getMinute();
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			
			int difference = 0;
			if(holidays != null)
			{
				for(int i = 1; i <= holidays.size(); i ++)
				{
					if(dayOfWeek.equals(holidays.get(i - 1)))
					{
						difference = difference + 12 + (i*24);	
					}
				}
			}
			minute = minute/interval;
			// The -1 starting values make the first record always start an entry. Only the day of
			// month is compared, not the month or year.
			if(day != previousday || hour != previoushour || minute != previousminute)
			{
				data.add(new Double(((hour+difference)*60/interval) + minute));
				previousminute = minute;
				// Daily stats are reported once per change of day of month, not once per record.
				if(day != previousday && stats != null)
				{
					stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
				}
			}

			// Merged records map to the same position. For example, inputs at 10:01, 10:05 and
			// 10:20 with interval 15 give DATA [40, 41] and INDEX_MAPPING [0, 0, 1].
			indexMapping.add(data.size() - 1d);
			previousday = day;
			previoushour = hour;
		}
		result = new HashMap<>();
		result.put("DATA", data);
		result.put("INDEX_MAPPING", indexMapping);
		return result;
	}
	
	/**
	 * Splits records into weekday and holiday series of plain slot values, collapsing consecutive
	 * same-slot records as encodeTimestamps does. WEEK_INDICES and WEEKEND_INDICES hold input
	 * positions, not positions within a series. holidays and stats must be non-null. Any exception
	 * is printed and null is returned.
	 */
	public static Map<String, List<Double>> encodeTime(List<String> dataList, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, DayOfWeek lastDay, Stats stats)
	{
		List<Double> weekData = null, weekendData = null, weekIndices = null, weekendIndices = null;
		Map<String, List<Double>> data = null;
		Double time = null;
		int minute, hour;
		
		try {
			if(dataList == null) 	throw new Exception("DataList is null!!");
			if(interval <= 0) 		throw new Exception("interval must be > 0");
			
			DateTimeFormatter formatter = null; 
			if(timestampPattern != null)
			{
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			
			int previoushour = -1;
			int previousday = -1;
			int previousminute = -1;
			
			weekData = new ArrayList<>();
			weekendData = new ArrayList<>();
			weekIndices = new ArrayList<>();
			weekendIndices = new ArrayList<>();
			
			LocalDateTime date;
			String line = null;
			for(int i = 0; i < dataList.size(); i++)
			{
				line = dataList.get(i);
				if(formatter != null)
				{
					date = LocalDateTime.parse(line, formatter); 
				}
				else
				{
					date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
				}
				int day = date.getDayOfMonth();
				hour = date.getHour();
				minute = date.getMinute();
				DayOfWeek dayOfWeek = date.getDayOfWeek();
				
				boolean weekend = false;
				int weekendIndex = -1;
				// weekendIndex is the first position in holidays that matches the record's day,
				// and it is passed to stats.addEntry for each new holiday slot.
				for(int j = 0; j < holidays.size(); j ++)
				{
					if(dayOfWeek.equals(holidays.get(j)))
					{
						weekend = true;
						weekendIndex = j;
						break;
					}
				}
				
				minute = minute/interval;
				if(day != previousday || hour != previoushour || minute != previousminute)
				{
					// No holiday offset is added, so weekday and holiday values share the same
					// slot range.
					time = new Double((hour*60/interval) + minute);
					
					if(weekend)
					{
						weekendData.add(time);
						weekendIndices.add(Double.valueOf(i));
						stats.addEntry(weekendIndex, day);
					}
					else
					{
						weekData.add(time);
						weekIndices.add(Double.valueOf(i));
					}
					// Daily entries are reported on any change of day of month, whichever series
					// the record joins. A day change always forces a new slot, so this branch is
					// reached.
					if(day != previousday)
					{
						stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
					}
					
					previousminute = minute;
				}
				
				previousday = day;
				previoushour = hour;		
				
				// incrementWeeks runs for every record falling on lastDay, not once per day.
				if(dayOfWeek.equals(lastDay))
				{
					stats.incrementWeeks(day);
				}
			}
			
			//Appending day of month
			if(weekendIndices.size() >= 1)
			{
				// Only the last value of each series gets its record's day of month appended as
				// decimals through getDayEncoding; earlier values stay plain slots. For example,
				// slot 42 on the 7th becomes 42.007.
				int lastIndex = weekendIndices.get(weekendIndices.size()-1).intValue();
				line = dataList.get(lastIndex);
				String encoding = getDayEncoding(line, timestampPattern, zoneId, weekendData.get(weekendData.size()-1));
				weekendData.set(weekendData.size()-1, Double.parseDouble(encoding));
			}
			
			if(weekIndices.size() >= 1)
			{
				int lastIndex = weekIndices.get(weekIndices.size()-1).intValue();
				line = dataList.get(lastIndex);
				String encoding = getDayEncoding(line, timestampPattern, zoneId, weekData.get(weekData.size()-1));
				weekData.set(weekData.size()-1, Double.parseDouble(encoding));
			}
			
			data = new HashMap<>();
			data.put("WEEKDAY", weekData);
			data.put("WEEKEND", weekendData);
			data.put("WEEK_INDICES", weekIndices);
			data.put("WEEKEND_INDICES", weekendIndices);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return data;
	}
	
	/**
	 * Encodes one record into a map with a single key: "WEEKDAY", or "WEEKEND" followed by the
	 * holiday position, such as "WEEKEND1" for the second listed day. The value always carries the
	 * day suffix. holidays and stats must be non-null. On failure it prints the stack trace and
	 * returns null.
	 */
	public static Map<String, Double> encodeTime(String data, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, DayOfWeek lastDay, Stats stats)
	{
		Map<String, Double> result = null;
		
		int minute, hour;
		
		try {
			if(data == null) 		throw new Exception("Data is null!!");
			if(interval <= 0) 		throw new Exception("interval must be > 0");
			
			DateTimeFormatter formatter = null; 
			if(timestampPattern != null)
			{
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			
			LocalDateTime date;
			if(formatter != null)
			{
				date = LocalDateTime.parse(data, formatter); 
			}
			else
			{
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
			}
			
			int day = date.getDayOfMonth();
			hour = date.getHour();
			minute = date.getMinute();
			
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			
			boolean weekend = false;
			int weekendIndex = -1;
			for(int j = 0; j < holidays.size(); j ++)
			{
				if(dayOfWeek.equals(holidays.get(j)))
				{
					weekend = true;
					weekendIndex = j;
					break;
				}
			}
			
			minute = minute/interval;
			double time = (hour*60/interval) + minute;
			// String.valueOf on a double ends in ".0", so the two-digit day lands in the second
			// and third decimal places. For example, 42.0 on the 15th becomes "42.015".
			StringBuffer encoding = new StringBuffer(String.valueOf(time));
			if(day < 10)	encoding.append("0");
			encoding.append(day);
			time = Double.parseDouble(encoding.toString());
			result = new HashMap<>();
			if(weekend)
			{
				result.put("WEEKEND"+weekendIndex, time);
				stats.addEntry(weekendIndex, day);
			}
			else
			{
				result.put("WEEKDAY", time);
			}
			// The week count and the daily entry are updated for every call, holiday or not.
			if(dayOfWeek.equals(lastDay))		stats.incrementWeeks(day);
			stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Reverses encodeTimestamp's holiday offset. It converts slots to minutes, removes 12 hours
	 * once if the value exceeds a day, then removes whole days until it is within 1440, and
	 * converts back. With interval 15, 186 becomes 2790, then 2070, then 630, then 42, and 282 for
	 * the second holiday also ends at 42. Exactly 1440 minutes is left unchanged.
	 */
	public static double decodeWeekends(double encodedData, int interval)
	{
		double data = 0;
		double minutesInADay = 1440;
		
		double minutes = encodedData * interval;
		if(minutes > minutesInADay)
			minutes = minutes - 12*60;
		
		while(minutes > minutesInADay)
			minutes = minutes - minutesInADay;
		data = minutes / interval;
		
		return data;
	}
	
	/**
	 * Returns {position of the record's day in holidays or -1, slot number without offset}. Parse
	 * failures propagate, and a zero interval raises ArithmeticException.
	 */
	public static int[] getWeekendIndex(String data, String timestampPattern, ZoneId zoneId, List<DayOfWeek> holidays, int interval) throws Exception 
	{
		if(data == null) 		throw new Exception("Data is null!!");
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		LocalDateTime date;
		if(formatter != null)
		{
			date = LocalDateTime.parse(data, formatter); 
		}
		else
		{
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
		}

		int hour = date.getHour();
		int minute = date.getMinute();
		DayOfWeek dayOfWeek = date.getDayOfWeek();
		
		int weekendIndex = -1;
		for(int j = 0; j < holidays.size(); j ++)
		{
			if(dayOfWeek.equals(holidays.get(j)))
			{
				weekendIndex = j;
				break;
			}
		}
		
		minute = minute/interval;
		double time = (hour*60/interval) + minute;
		int[] result = new int[]{weekendIndex, (int)time};
		return result;
	}

	
	/**
	 * Groups consecutive records with the same day of month and emits one value per group: the
	 * count with the two-digit day appended. For example, 5 records on the 3rd give "5.0" + "03",
	 * which is 5.003.
	 */
	public static Map<String, List<Double>> encodeCountPerDay(List<String> dataList, String timestampPattern, ZoneId zoneId) throws Exception
	{
		List<Double> data = null;
		List<Double> indexMapping = null;
		Map<String, List<Double>> result = null;
		
		if(dataList == null) 	throw new Exception("DataList is null!!");
		
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		int previousday = -1, day = 0;
		double count = 0;
		
		data = new ArrayList<Double>();
		indexMapping = new ArrayList<Double>();
		
		LocalDateTime date;
		String line = null;
		for(int index = 0; index < dataList.size(); index++)
		{
			line = dataList.get(index);
			if(formatter != null)
			{
				date = LocalDateTime.parse(line, formatter); 
			}
			else
			{
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
			}
			day = date.getDayOfMonth();
			
			// Only consecutive records merge. A day that recurs after another day starts a new
			// group.
			if(day == previousday)
			{
				count++;
				indexMapping.add((double)data.size());
			}
			else
			{
				// A group is written only when the next day starts; the final group is written
				// after the loop.
				if(previousday != -1)
				{
				 	StringBuffer encoding = new StringBuffer(String.valueOf(count));
		  			if(previousday < 10) 	encoding.append("0");
		  			encoding.append(previousday);
		  			data.add(Double.parseDouble(encoding.toString()));
				}
				count = 1;
				previousday = day;
				// the current day's entry is appended later at position data.size()
				indexMapping.add((double)data.size());
			}
		}
		
		// For an empty list, count and day are both 0, so one 0.0 entry is still appended while
		// INDEX_MAPPING stays empty.
		StringBuffer encoding = new StringBuffer(String.valueOf(count));
		if(day < 10) 	encoding.append("0");
		encoding.append(day);
		data.add(Double.parseDouble(encoding.toString()));
		
		result = new HashMap<>();
		result.put("DATA", data);
		result.put("INDEX_MAPPING", indexMapping);
		return result;
	}
	
	/**
	 * An aggregateInterval of 1440 is handed to per-day counting. Otherwise records are grouped
	 * consecutively by day of month and by bucket of aggregateInterval minutes. Exceptions
	 * propagate, and a zero interval raises ArithmeticException.
	 */
	public static Map<String, List<Double>> encodeCount(List<String> dataList, String timestampPattern, ZoneId zoneId, int aggregateInterval) throws Exception
	{
		List<Double> data = null;
		List<Double> indexMapping = null;
		Map<String, List<Double>> result = null;
		
		if(dataList == null) 	throw new Exception("DataList is null!!");
		
		if(aggregateInterval == 1440)	return encodeCountPerDay(dataList, timestampPattern, zoneId);
		
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		int previousday = -1, day = 0;
		int minute = 0, previousminute = -1;
		double count = 0;
		
		data = new ArrayList<Double>();
		indexMapping = new ArrayList<Double>();
		
		LocalDateTime date;
		String line = null;
		for(int index = 0; index < dataList.size(); index++)
		{
			line = dataList.get(index);
			if(formatter != null)
			{
				date = LocalDateTime.parse(line, formatter); 
			}
			else
			{
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
			}
			day = date.getDayOfMonth();
			// The bucket is the minute of the day divided down. For example, 14:50 with interval
			// 60 gives 890/60 = 14.
			minute = (date.getHour() * 60 + date.getMinute()) / aggregateInterval;
			
			if(day == previousday && minute == previousminute)
			{
				count++;
			}
			else
			{
				if(previousday != -1)
				{
		  			data.add(Double.parseDouble(getEncodedString(count, previousday, previousminute)));
				}
				count = 1;
				previousday = day;
				previousminute = minute;
			}
			// The position is read after any closed group has been added, so it equals the index
			// the current group will receive.
			indexMapping.add((double)data.size());
		}
		
		// Writes the still-open group. With an empty list this encodes count 0, day 0 and bucket
		// 0.
		data.add(Double.parseDouble(getEncodedString(count, day, minute)));
		
		result = new HashMap<>();
		result.put("DATA", data);
		result.put("INDEX_MAPPING", indexMapping);
		return result;
	}
	
	/**
	 * Appends the two-digit day and the bucket padded to four digits to the count text. For
	 * example, count 3, day 7 and bucket 45 give "3.070045". The minute of the day is at most
	 * 1439, so any positive interval keeps the bucket within four digits.
	 */
	private static String getEncodedString(double count, int day, int minute)
	{
		StringBuffer encoding = new StringBuffer(String.valueOf(count));

		if(day < 10) 	encoding.append("0");
		encoding.append(day);

		if(minute < 10) 			encoding.append("000");
		else if(minute < 100) 		encoding.append("00");
		else if(minute < 1000) 		encoding.append("0");
		encoding.append(minute);
		
		return encoding.toString();
	}
	
	/**
	 * Every branch replaces the default of 60. A priority other than HIGH, MEDIUM or LOW,
	 * including null, reads the VERY_LOW key. A missing key makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int getInterval(Model.Priority priority, Properties mlProperties)
	{
		int interval = 60;
		
		if(priority == Model.Priority.HIGH)
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_HIGH"));
		
		else if(priority == Model.Priority.MEDIUM)
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_MEDIUM"));
		
		else if(priority == Model.Priority.LOW)
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_LOW"));
		
		else
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_VERY_LOW"));
		
		return interval;
	}
	
	/**
	 * A configured value of 1440 selects per-day counting in encodeCount and getEncoding.
	 */
	public static int getAggregationInterval(Model.Priority priority, Properties mlProperties)
	{
		int interval = 1440;
		
		if(priority == Model.Priority.HIGH)
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_HIGH"));
		
		else if(priority == Model.Priority.MEDIUM)
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_MEDIUM"));
		
		else if(priority == Model.Priority.LOW)
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_LOW"));
		
		else
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_VERY_LOW"));
		
		return interval;
	}

	/**
	 * Builds the per-day encoding for one timestamp; for example, count 12.0 on the 25th gives
	 * "12.025". encodeTime also uses it to stamp the last slot value of each series. Parse errors
	 * propagate.
	 */
	public static String getDayEncoding(String timestamp, String timestampPattern, ZoneId zoneId, double count)
	{
		int day = -1;
			
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		LocalDateTime date;
		if(formatter != null)
		{
			date = LocalDateTime.parse(timestamp, formatter); 
		}
		else
		{
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), zoneId);
		}
		day = date.getDayOfMonth();
			
		StringBuffer encoding = new StringBuffer(String.valueOf(count));
  			
  		if(day < 10) 	encoding.append("0");
  		encoding.append(day);
		String stringEncode = encoding.toString();
		return stringEncode;
	}
	
	/**
	 * Single-record counterpart of encodeCount and encodeCountPerDay. It produces the same packed
	 * string for the record's day and bucket, or the per-day form when the interval is 1440.
	 */
	public static String getEncoding(String timestamp, String timestampPattern, ZoneId zoneId, int aggregateInterval, double count)
	{
		if(aggregateInterval == 1440)	return getDayEncoding(timestamp, timestampPattern, zoneId, count);
		
		int day = -1;
			
		DateTimeFormatter formatter = null; 
		if(timestampPattern != null)
		{
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		
		LocalDateTime date;
		if(formatter != null)
		{
			date = LocalDateTime.parse(timestamp, formatter); 
		}
		else
		{
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), zoneId);
		}
		day = date.getDayOfMonth();
		int minute = (date.getHour() * 60 + date.getMinute()) / aggregateInterval;
			
		return getEncodedString(count, day, minute);
	}
}
