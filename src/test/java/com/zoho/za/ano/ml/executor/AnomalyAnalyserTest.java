/*
 * Checks AnomalyAnalyser's start-up and the RPCA building blocks. It covers init reading the
 * settings file and failing on a missing one, and syncModel copying a model folder's files into
 * Redis. It also checks Stats rolling weeks and counting days, and TimeEncoder turning timestamps
 * into slot numbers. shutdown runs after every test, so the next init starts afresh. The Redis
 * test needs a server on localhost:6379 and cleans up database 9 itself.
 */
package com.zoho.za.ano.ml.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Stats;

import java.io.File;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class AnomalyAnalyserTest {

	@TempDir
	Path dir;

	@AfterEach
	void shutdown() throws Exception {
		AnomalyAnalyser.shutdown();
	}

	@Test
	void initReadsTheSettingsAndFailsOnAMissingFile() throws Exception {
		AnalyserTestSupport.init(dir, "RPCA_WINDOW", "12");
		assertEquals("12", AnomalyAnalyser.getMLProperty("RPCA_WINDOW"));
		assertEquals("SATURDAY,SUNDAY", AnomalyAnalyser.getMLProperty("WEEKENDS"));

		// Only the thread count and the path of a file that does not exist are set; init must
		// report the failure by returning false, not by throwing.
		AnomalyAnalyzerConfig missing = new AnomalyAnalyzerConfig();
		missing.setMaxAllowedThreads(1);
		missing.setPropertiesFilePath(dir.resolve("absent.properties").toString());
		assertFalse(AnomalyAnalyser.init(missing));
	}

	@Test
	void syncModelPushesTheStoredRpcaFilesToRedis() throws Exception {
		AnomalyAnalyzerConfig config = AnalyserTestSupport.init(dir, "ENABLE_REDIS", "true");
		assertTrue(AnomalyAnalyser.isRedisUp());
		String models = config.getModelStorePath();
		String id = Utils.createModelDirectory(models);
		String folder = models + File.separator + id + File.separator;
		Utils.writeListAsFile(Arrays.asList(9.0, 10.0, 11.005), folder + id + ".csv");
		Utils.writeListAsFile(Arrays.asList(12.006), folder + id + "-weekend.csv");
		Stats stats = new Stats(2);
		// Holiday 1's current week becomes 1 and holiday 0's stays 0. weekEndDay is still -1, so
		// no new week starts, which gives the [0, 1] read back below.
		stats.addEntry(1, 6);
		Utils.writeObjectIntoDisk(stats, folder + "weekendstats.ser");

		AnomalyAnalyser.syncModel(id, Model.MLAlgorithm.RPCA, Model.EncodingScheme.TIME);
		try {
			int db = AnalyserTestSupport.REDIS_DATABASE;
			// Entries are read back by model id and file suffix from database 9; the finally block
			// deletes them under the keys id + "#" + suffix, even when an assertion fails.
			assertEquals(Arrays.asList(9.0, 10.0, 11.005), RedisCache.getModel(id, ".csv", db, null));
			assertEquals(Arrays.asList(12.006), RedisCache.getModel(id, "-weekend.csv", db, null));
			Stats pushed = (Stats) RedisCache.getModel(id, "weekendstats.ser", db, null);
			assertEquals(Arrays.asList(0, 1), Arrays.asList(pushed.getWeekendCount().get(0).get(0), pushed.getWeekendCount().get(1).get(0)));
			// No markovModel.ser was written, so syncModel pushes nothing under that name.
			assertNull(RedisCache.getModel(id, "markovModel.ser", db, null));
		} finally {
			try(Jedis jedis = new Jedis("localhost", 6379)) {
				jedis.select(AnalyserTestSupport.REDIS_DATABASE);
				jedis.del(id + "#.csv", id + "#-weekend.csv", id + "#weekendstats.ser");
			}
		}
	}

	@Test
	void statsRollTheWeekAfterTheLastDayAndCountADayOnce() {
		Stats stats = new Stats(2);
		List<String> times = Arrays.asList("2026-01-03 10:00", "2026-01-03 11:00", "2026-01-04 10:00", "2026-01-04 10:00",
				"2026-01-05 09:00", "2026-01-10 10:00");
		TimeEncoder.encodeTime(times, AnalyserTestSupport.PATTERN, ZoneId.of("UTC"), 60,
				Arrays.asList(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY), DayOfWeek.SUNDAY, stats);
		// Jan 3 and Jan 10, 2026 are Saturdays and Jan 4 is a Sunday, the week's last day.
		// Saturday had two active 60-minute slots on Jan 3 and one on Jan 10. The second week
		// exists because Monday Jan 5 came after the Sunday and opened it.
		assertEquals(Arrays.asList(2, 1), stats.getWeekendCount().get(0));
		// Sunday's two 10:00 events share one slot and count once; no Sunday follows in the second
		// week.
		assertEquals(Arrays.asList(1, 0), stats.getWeekendCount().get(1));
		// January's counts, Monday first: one Monday, two Saturdays and one Sunday, with the
		// doubled Jan 4 entry counted once.
		assertEquals(Arrays.asList(1, 0, 0, 0, 0, 2, 1), Arrays.stream(stats.getDailyCount().get(1)).boxed().toList());
		// The last event, a Saturday, leaves dayIndex at 5.
		assertEquals(5, stats.getDayIndex());
	}

	@Test
	void timeEncoderOffsetsHolidaysAndMapsEachEventToItsSlot() throws Exception {
		ZoneId utc = ZoneId.of("UTC");
		String pattern = AnalyserTestSupport.PATTERN;
		List<DayOfWeek> holidays = Arrays.asList(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
		// With 15-minute slots, 10:20 falls in slot 41 of the day (10 × 4 + 1). The Sunday value
		// is that slot raised by 240; the Monday value is the slot itself.
		assertEquals(281.0, TimeEncoder.encodeTimestamp("2026-01-04 10:20", pattern, utc, 15, holidays, null));
		assertEquals(41.0, TimeEncoder.encodeTimestamp("2026-01-05 10:20", pattern, utc, 15, holidays, null));

		List<String> times = Arrays.asList("2026-01-05 10:05", "2026-01-05 10:40", "2026-01-05 11:00");
		// With 60-minute slots, DATA lists each distinct hour once, and INDEX_MAPPING gives each
		// input timestamp's position in DATA: both 10:xx times map to 0 and 11:00 maps to 1.
		Map<String, List<Double>> slots = TimeEncoder.encodeTimestamps(times, pattern, utc, 60, null, null);
		assertEquals(Arrays.asList(10.0, 11.0), slots.get("DATA"));
		assertEquals(Arrays.asList(0.0, 0.0, 1.0), slots.get("INDEX_MAPPING"));

		Map<String, List<Double>> counts = TimeEncoder.encodeCount(times, pattern, utc, 60);
		// The integer part is the slot's event count: two events in hour 10 and one in hour 11.
		assertEquals(Arrays.asList(2.0050010, 1.0050011), counts.get("DATA"));
		assertEquals(Arrays.asList(0.0, 0.0, 1.0), counts.get("INDEX_MAPPING"));

		// The fraction carries the day of month in three digits after the given slot: day 5 gives
		// .005 and day 23 gives .023.
		assertEquals("41.005", TimeEncoder.getDayEncoding("2026-01-05 10:20", pattern, utc, 41.0));
		assertEquals("41.023", TimeEncoder.getDayEncoding("2026-01-23 10:20", pattern, utc, 41.0));
	}
}
