/*
 * Exercises AnomalyAnalyser's RPCA jobs with the TIME and TIME_EVENT encodings. The tests train on
 * office-hour histories and then check the returned scores, the expected and actual values, and
 * the per-model series files written to disk. init can run several times in one test: it shuts
 * down the current analyser and starts a new one in a fresh subfolder of the TempDir, with setting
 * overrides such as WEEKENDS, LAST_DAY or ENABLE_REDIS. This lets a single test retrain under
 * different settings. series reads a model's id.csv or id-weekend.csv file back as one double per
 * line.
 */
package com.zoho.za.ano.ml.executor;

import static com.zoho.za.ano.ml.executor.AnalyserTestSupport.event;
import static com.zoho.za.ano.ml.executor.AnalyserTestSupport.workingHours;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

class RpcaJobsTest {

	/**
	 * These are seven hourly slots a day, which is where the 15 * 7 counts below come from: one
	 * stored point per slot on each of the 15 weekdays in the training range.
	 */
	private static final int[] OFFICE = {10, 11, 12, 13, 14, 15, 16};
	private static final List<String> TIME = Arrays.asList("TIME");

	@TempDir
	Path dir;
	private Path models;

	@AfterEach
	void shutdown() throws Exception {
		AnomalyAnalyser.shutdown();
	}

	private void init(String... overrides) throws Exception {
		// The analyser is shut down first so that a second init in the same test replaces it, and
		// each run gets its own new folder so that models from earlier iterations do not mix.
		AnomalyAnalyser.shutdown();
		Path folder = Files.createTempDirectory(dir, "run");
		models = Path.of(AnalyserTestSupport.init(folder, overrides).getModelStorePath());
	}

	private String train(List<Event> events, Model.EncodingScheme scheme) throws Exception {
		return AnomalyAnalyser.train(events, TIME, "TIME", Model.MLAlgorithm.RPCA, scheme, Model.Priority.LOW, null);
	}

	private Score analyze(String id, Model.EncodingScheme scheme, String time) throws Exception {
		// Single-event analysis takes its id, algorithm, scheme, priority and event from a Model
		// object; the assertions expect null when nothing is flagged.
		Model model = new Model();
		model.setModelId(id);
		model.setAlgorithm(Model.MLAlgorithm.RPCA);
		model.setScheme(scheme);
		model.setPriority(Model.Priority.LOW);
		model.setEvent(event("TIME", time));
		return AnomalyAnalyser.analyze(model, "TIME");
	}

	private List<Score> bulk(String id, Model.EncodingScheme scheme, List<Event> events) throws Exception {
		return AnomalyAnalyser.bulkAnalyze(events, id, TIME, "TIME", Model.MLAlgorithm.RPCA, scheme, Model.Priority.LOW);
	}

	private List<Double> series(String id, String suffix) throws Exception {
		// Double.valueOf throws on a line that is not a number, so this is only read after the
		// analyser has rewritten a corrupted file.
		return Files.readAllLines(models.resolve(id).resolve(id + suffix)).stream().map(Double::valueOf).collect(Collectors.toList());
	}

	private static List<Event> times(String... times) {
		return Arrays.stream(times).map(time -> event("TIME", time)).collect(Collectors.toList());
	}

	@Test
	void timeModelsFlagANightEventAndPassAnOfficeHourOneWithAndWithoutWeekends() throws Exception {
		// With SATURDAY,SUNDAY a separate weekend series file is written; with null the file is
		// never created, as the check two lines down asserts.
		for(String weekends : new String[] {"SATURDAY,SUNDAY", null}) {
			init("WEEKENDS", weekends);
			String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
			assertEquals(15 * 7, series(id, ".csv").size());
			assertEquals(weekends != null, Files.exists(models.resolve(id).resolve(id + "-weekend.csv")));
			// The weekend statistics file is written under both settings.
			assertTrue(Files.exists(models.resolve(id).resolve("weekendstats.ser")));

			// This is 03:00 on the Tuesday after training, outside every trained hour.
			Score night = analyze(id, Model.EncodingScheme.TIME, "2026-01-27 03:00");
			assertNotNull(night);
			// expected is the first point of the previous day above the actual slot
			assertEquals(10, night.getExpectedValue());
			// The actual value is the bare hour 3, but the score below is computed from 3.027
			// rather than 3.
			assertEquals(3, night.getActualValue());
			assertEquals(1 - 3.027 / 10, night.getScore(), 1e-9);
			// 11:00 is one of the trained office hours, so nothing is reported.
			assertNull(analyze(id, Model.EncodingScheme.TIME, "2026-01-27 11:00"));
		}
	}

	@Test
	void bulkAnalyzeScoresEveryEventAndOnlyTheFirstOfASlot() throws Exception {
		for(String weekends : new String[] {"SATURDAY,SUNDAY", null}) {
			init("WEEKENDS", weekends);
			String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
			// The first two events share the 03 slot and the third falls in an office hour; bulk
			// returns a Score for every event instead of null.
			List<Score> scores = bulk(id, Model.EncodingScheme.TIME, times("2026-01-27 03:00", "2026-01-27 03:30", "2026-01-27 11:00"));
			assertEquals(3, scores.size());
			assertEquals(10, scores.get(0).getExpectedValue());
			assertEquals(7 / 8.0, scores.get(0).getScore(), 0.01);
			// This event falls in the 03 slot that the first event already scored, so it gets 0.
			assertEquals(0, scores.get(1).getScore());
			assertEquals(0, scores.get(2).getScore());
		}

		// With no overrides, the default settings are in effect.
		init();
		List<Event> events = workingHours("2026-01-05", "2026-01-23", OFFICE);
		// Four 10:00 events are added on two weekends, one Saturday and one Sunday each.
		events.addAll(times("2026-01-10 10:00", "2026-01-11 10:00", "2026-01-17 10:00", "2026-01-18 10:00"));
		// The "yyyy-MM-dd HH:mm" text sorts in time order, so the added weekend events land among
		// the weekdays by date before training.
		events.sort(Comparator.comparing(event -> event.get("TIME")));
		String id = train(events, Model.EncodingScheme.TIME);
		// the weekend series is one run of 10s, so only the batch position itself finds a previous day
		List<Score> sunday = bulk(id, Model.EncodingScheme.TIME, times("2026-01-25 03:00", "2026-01-25 10:00"));
		assertEquals(10, sunday.get(0).getExpectedValue());
		assertEquals(7 / 8.0, sunday.get(0).getScore(), 0.01);
		assertEquals(0, sunday.get(1).getScore());
	}

	@Test
	void updateAppendsAndACorruptSeriesIsRewrittenFromTheBatch() throws Exception {
		init();
		String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
		// The batch is one more weekday of seven office hours plus a single Saturday 10:00 event.
		List<Event> batch = workingHours("2026-01-26", "2026-01-26", OFFICE);
		batch.add(event("TIME", "2026-01-31 10:00"));
		AnomalyAnalyser.update(id, batch, TIME, "TIME", Model.MLAlgorithm.RPCA, Model.EncodingScheme.TIME, Model.Priority.LOW, null);
		// The 15 trained days plus the updated day give 16 * 7 points.
		assertEquals(16 * 7, series(id, ".csv").size());
		// The trained history held no weekend points, so the weekend file holds only the Saturday
		// event.
		assertEquals(Arrays.asList(10.031), series(id, "-weekend.csv"));

		Files.writeString(models.resolve(id).resolve(id + ".csv"), "not a number\n");
		// Because the existing series cannot be read, the file is rewritten from this two-event
		// batch alone.
		AnomalyAnalyser.update(id, workingHours("2026-01-27", "2026-01-27", 10, 11), TIME, "TIME", Model.MLAlgorithm.RPCA, Model.EncodingScheme.TIME, Model.Priority.LOW, null);
		assertEquals(Arrays.asList(10.0, 11.027), series(id, ".csv"));

		Files.writeString(models.resolve(id).resolve(id + ".csv"), "not a number\n");
		// A corrupt series makes single analysis return null, and the file then holds only the
		// analysed event.
		assertNull(analyze(id, Model.EncodingScheme.TIME, "2026-01-28 03:00"));
		assertEquals(Arrays.asList(3.028), series(id, ".csv"));
	}

	@Test
	void timeEventCountsMergeIntoTheOpenBucketAndOnlyAnExcessIsReported() throws Exception {
		init();
		// Three events fall in each of the hours 9 to 12, so TIME_EVENT stores one bucket count of
		// 3 per hour: 15 days times 4 buckets gives 60 points.
		int[] threePerHour = {9, 9, 9, 10, 10, 10, 11, 11, 11, 12, 12, 12};
		String id = train(workingHours("2026-01-05", "2026-01-23", threePerHour), Model.EncodingScheme.TIME_EVENT);
		int trained = series(id, ".csv").size();
		assertEquals(15 * 4, trained);

		for(int i = 0; i < 3; i++) {
			// 1, 2 and 3 events in the bucket: none above the usual 3
			assertNull(analyze(id, Model.EncodingScheme.TIME_EVENT, "2026-01-27 10:05"));
		}
		// The fourth event brings the open 10:00 bucket to 4, against an expected 3, and the score
		// is (4 - 3) / 3.
		Score fourth = analyze(id, Model.EncodingScheme.TIME_EVENT, "2026-01-27 10:05");
		assertEquals(3, fourth.getExpectedValue());
		assertEquals(4, fourth.getActualValue());
		assertEquals(1 / 3.0, fourth.getScore(), 1e-9);
		List<Double> merged = series(id, ".csv");
		// The merged bucket is stored as a single new point, not as four.
		assertEquals(trained + 1, merged.size());
		assertEquals(4.0270010, merged.get(trained), 1e-9);

		List<Event> burst = new ArrayList<Event>();
		for(int minute = 0; minute < 10; minute++) {
			// Ten events fall in one 11:00 bucket.
			burst.add(event("TIME", String.format("2026-01-28 11:%02d", minute)));
		}
		List<Score> scores = bulk(id, Model.EncodingScheme.TIME_EVENT, burst);
		assertEquals(10, scores.size());
		// Only the last event carries the bucket's full count of 10 and is scored 1; the nine
		// before it score 0.
		assertEquals(1, scores.get(9).getScore());
		assertEquals(10, scores.get(9).getActualValue());
		assertTrue(scores.subList(0, 9).stream().allMatch(score -> score.getScore() == 0));
		// the mean of every stored bucket before the burst's
		assertEquals(merged.stream().mapToDouble(Double::doubleValue).average().getAsDouble(), scores.get(9).getAverage(), 1e-9);
	}

	@Test
	void aRepeatedLastPointIsNotAppendedAgain() throws Exception {
		init("WEEKENDS", null);
		String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
		int trained = series(id, ".csv").size();
		// This is the same slot as the last trained point, so nothing is flagged and the series is
		// not extended.
		assertNull(analyze(id, Model.EncodingScheme.TIME, "2026-01-23 16:00"));
		assertEquals(trained, series(id, ".csv").size());
		// the batch goes on in the stored last slot, which then belongs to the batch
		List<Score> scores = bulk(id, Model.EncodingScheme.TIME, times("2026-01-23 16:58", "2026-01-27 03:00"));
		// The batch adds exactly one point, even though it has two events in two different slots.
		assertEquals(trained + 1, series(id, ".csv").size());
		assertEquals(0, scores.get(0).getScore());
		assertEquals(10, scores.get(1).getExpectedValue());
		assertEquals(3, scores.get(1).getActualValue());
		assertEquals(7 / 8.0, scores.get(1).getScore(), 0.01);
	}

	@Test
	void withRedisTheSeriesAndStatsAreReadFromTheirRedisCopies() throws Exception {
		// This test needs a Redis server on localhost:6379, the same address the cleanup connects
		// to.
		init("ENABLE_REDIS", "true");
		String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
		try {
			Files.delete(models.resolve(id).resolve(id + ".csv"));
			Files.delete(models.resolve(id).resolve("weekendstats.ser"));
			// the file fallback would rewrite the series from this one event and give null
			assertNotNull(analyze(id, Model.EncodingScheme.TIME, "2026-01-27 03:00"));
			// The 105 points read back from Redis plus the analysed event give 106 lines in the
			// rewritten file.
			assertEquals(15 * 7 + 1, series(id, ".csv").size());
		} finally {
			// The copies are stored under "id#" plus each file suffix in the test database, and
			// they are deleted even if an assertion fails so that they do not outlast the test.
			try(Jedis jedis = new Jedis("localhost", 6379)) {
				jedis.select(AnalyserTestSupport.REDIS_DATABASE);
				jedis.del(id + "#.csv", id + "#-weekend.csv", id + "#weekendstats.ser");
			}
		}
	}

	@Test
	void rareWeekendsAndRareDaysScoreOne() throws Exception {
		// With LAST_DAY set to FRIDAY, the Saturday after training is marked by an expected value
		// of -1 and a score of 1.
		init("LAST_DAY", "FRIDAY");
		String id = train(workingHours("2026-01-05", "2026-01-23", OFFICE), Model.EncodingScheme.TIME);
		Score saturday = analyze(id, Model.EncodingScheme.TIME, "2026-01-24 11:00");
		assertEquals(-1, saturday.getExpectedValue());
		assertEquals(1, saturday.getScore());

		init("WEEKENDS", null);
		// Here weekends are not split off, and about sixteen weeks of weekday history at hours 9,
		// 13 and 17 are trained.
		id = train(workingHours("2026-01-05", "2026-04-24", 9, 13, 17), Model.EncodingScheme.TIME);
		Score sunday = analyze(id, Model.EncodingScheme.TIME, "2026-04-26 13:00");
		// The Sunday event gets the marker -2 as its expected value while keeping its real hour as
		// the actual value.
		assertEquals(-2, sunday.getExpectedValue());
		assertEquals(13, sunday.getActualValue());
		// A Monday at a trained hour passes.
		assertNull(analyze(id, Model.EncodingScheme.TIME, "2026-04-27 13:00"));
		// each event is judged by its own day, not by the day of the batch's last event
		List<Score> scores = bulk(id, Model.EncodingScheme.TIME, times("2026-04-30 13:01", "2026-04-30 14:01", "2026-05-02 13:01"));
		// Both Thursday events score 0, while the Saturday event at the end of the same batch gets
		// the -2 marker and a score of 1.
		assertEquals(0, scores.get(0).getScore());
		assertEquals(0, scores.get(1).getScore());
		assertEquals(-2, scores.get(2).getExpectedValue());
		assertEquals(1, scores.get(2).getScore());
	}
}
