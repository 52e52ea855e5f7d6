/*
 * Exercises the EMA jobs of AnomalyAnalyser on generated steady traffic. The tests cover seasonal
 * training and scoring with analyze and bulkAnalyze, update folding in an empty day, and per-user
 * counts against one set of universal thresholds. They also cover the non-seasonal train and
 * bulkAnalyze overloads and rebuilding from a corrupt EMAModel.ser. Each test starts with a fresh
 * analyser and model folder from init and ends with shutdown. The figures read back show each
 * event raising its slot's running count, an anomaly only once that count passes the slot's
 * threshold, and the threshold formed as average plus four standard deviations.
 */
package com.zoho.za.ano.ml.executor;

import static com.zoho.za.ano.ml.executor.AnalyserTestSupport.event;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmaJobsTest {

	private static final List<String> TIME = Arrays.asList("TIME");
	private static final List<String> USER_TIME = Arrays.asList("USER", "TIME");

	@TempDir
	Path dir;
	private Path models;

	@BeforeEach
	void init() throws Exception {
		models = Path.of(AnalyserTestSupport.init(dir).getModelStorePath());
	}

	@AfterEach
	void shutdown() throws Exception {
		AnomalyAnalyser.shutdown();
	}

	/**
	 * perHour events of the user in every hour from firstHour to lastHour of each day.
	 */
	private static List<Event> steady(String from, int days, int firstHour, int lastHour, int perHour, String user) {
		List<Event> events = new ArrayList<Event>();
		for(int day = 0; day < days; day++) {
			for(int hour = firstHour; hour <= lastHour; hour++) {
				for(int i = 0; i < perHour; i++) {
					// Minutes run from 00 to perHour − 1, so every event of an hour falls in that
					// hour's slot.
					String time = String.format("%s %02d:%02d", LocalDate.parse(from).plusDays(day), hour, i);
					events.add(user == null ? event("TIME", time) : event("TIME", time, "USER", user));
				}
			}
		}
		return events;
	}

	/**
	 * Wraps one event in a LOW-priority Model with the USER field and scores it live; analyze
	 * returns null when no period's threshold is passed.
	 */
	private Score analyze(String id, Model.MLAlgorithm algorithm, Event event) throws Exception {
		Model model = new Model();
		model.setModelId(id);
		model.setAlgorithm(algorithm);
		model.setPriority(Model.Priority.LOW);
		model.setEvent(event);
		model.addField("USER");
		return AnomalyAnalyser.analyze(model, "TIME");
	}

	private String train(List<Event> events, Model.MLAlgorithm algorithm) throws Exception {
		// The last argument, a Markov threshold type in the example caller, is null for EMA.
		return AnomalyAnalyser.train(events, USER_TIME, "TIME", algorithm, Model.EncodingScheme.NULL, Model.Priority.LOW, null);
	}

	@Test
	void aBurstExceedsTheSlotsThatHaveSeenEnoughIntervals() throws Exception {
		// four weeks of two events an hour: DAILY and WEEKLY slots have seen 4 intervals or more,
		// MONTHLY slots one
		String id = train(steady("2026-01-05", 28, 0, 23, 2, null), Model.MLAlgorithm.EMA);
		// Each analyze call counts its event: the 10:00 and 10:01 events bring hour 10 to 2, equal
		// to the trained average, and the third makes 3.
		assertNull(analyze(id, Model.MLAlgorithm.EMA, event("TIME", "2026-02-02 10:00")));
		assertNull(analyze(id, Model.MLAlgorithm.EMA, event("TIME", "2026-02-02 10:01")));
		Score burst = analyze(id, Model.MLAlgorithm.EMA, event("TIME", "2026-02-02 10:02"));
		assertEquals(2, burst.getEmaAnomaly().size());
		Score daily = burst.getEmaAnomaly().get(0);
		assertEquals(EMAParameters.Period.DAILY, daily.getPeriod());
		assertEquals(EMAParameters.Period.WEEKLY, burst.getEmaAnomaly().get(1).getPeriod());
		assertEquals(2, daily.getExpectedValue(), 1e-9);
		assertEquals(3, daily.getActualValue());
		assertEquals(1 / 3.0, daily.getScore(), 1e-9);

		// Four events in hour 11 of the same day give one Score each. Where analyze returns null,
		// bulkAnalyze returns a Score with score 0 and no emaAnomaly, and the fourth event carries
		// actual 4.
		List<Score> scores = AnomalyAnalyser.bulkAnalyze(steady("2026-02-02", 1, 11, 11, 4, null), id, TIME, "TIME",
				Model.MLAlgorithm.EMA, Model.EncodingScheme.NULL, Model.Priority.LOW);
		assertEquals(4, scores.size());
		assertNull(scores.get(1).getEmaAnomaly());
		assertEquals(0, scores.get(1).getScore());
		assertEquals(4, scores.get(3).getEmaAnomaly().get(0).getActualValue());
	}

	@Test
	void updateFoldsEmptyIntervalsInAsZeroAndGetThresholdReadsThem() throws Exception {
		String id = train(steady("2026-01-05", 14, 0, 23, 2, null), Model.MLAlgorithm.EMA);
		// One daily threshold per hour; after fourteen steady days with zero variance the
		// threshold equals the average, 2.
		double[] before = AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.DAILY);
		assertEquals(24, before.length);
		assertEquals(2, before[12], 1e-9);
		// a day with no events lies between the training and this update
		AnomalyAnalyser.update(id, steady("2026-01-20", 1, 10, 10, 2, null), USER_TIME, "TIME", Model.MLAlgorithm.EMA, Model.EncodingScheme.NULL, Model.Priority.LOW, null);
		double[] after = AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.DAILY);
		// average 2 - 0.4 x 2 = 1.2, variance 0.6 x 2 x 0.8 = 0.96
		assertEquals(1.2 + 4 * Math.sqrt(0.96), after[12], 1e-9);
		// One weekly threshold per hour of the week, 7 × 24 = 168.
		assertEquals(7 * 24, AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.WEEKLY).length);
	}

	@Test
	void aUserAboveTheUniversalThresholdAlertsAndAQuietOneDoesNot() throws Exception {
		List<Event> events = new ArrayList<Event>();
		for(String user : new String[] {"alice", "bob", "carol"}) {
			events.addAll(steady("2026-01-05", 10, 9, 17, 1, user));
		}
		// Merges the three users' events into time order; the fixed-width pattern sorts as text in
		// time order.
		events.sort((a, b) -> a.get("TIME").compareTo(b.get("TIME")));
		String id = train(events, Model.MLAlgorithm.EMA_UNIVERSAL);
		assertNull(analyze(id, Model.MLAlgorithm.EMA_UNIVERSAL, event("TIME", "2026-01-15 10:00", "USER", "alice")));
		// Counts are kept per user: alice's second event in hour 10 makes 2 and exceeds, while
		// bob's first, at 10:02, does not.
		Score alice = analyze(id, Model.MLAlgorithm.EMA_UNIVERSAL, event("TIME", "2026-01-15 10:01", "USER", "alice"));
		assertEquals(EMAParameters.Period.DAILY, alice.getEmaAnomaly().get(0).getPeriod());
		assertEquals(2, alice.getEmaAnomaly().get(0).getActualValue());
		assertNull(analyze(id, Model.MLAlgorithm.EMA_UNIVERSAL, event("TIME", "2026-01-15 10:02", "USER", "bob")));

		List<Event> batch = Arrays.asList(event("TIME", "2026-01-15 11:00", "USER", "bob"), event("TIME", "2026-01-15 11:01", "USER", "carol"),
				event("TIME", "2026-01-15 11:02", "USER", "carol"));
		List<Score> scores = AnomalyAnalyser.bulkAnalyze(batch, id, USER_TIME, "TIME", Model.MLAlgorithm.EMA_UNIVERSAL, Model.EncodingScheme.NULL, Model.Priority.LOW);
		// bob's and carol's first events score 0; carol's second makes 2 and scores 0.5.
		assertEquals(Arrays.asList(0.0, 0.0, 0.5), Arrays.asList(scores.get(0).getScore(), scores.get(1).getScore(), scores.get(2).getEmaAnomaly().get(0).getScore()));

		AnomalyAnalyser.update(id, batch, USER_TIME, "TIME", Model.MLAlgorithm.EMA_UNIVERSAL, Model.EncodingScheme.NULL, Model.Priority.LOW, null);
		// A single 24-entry daily array is read for the whole model, with no user argument.
		assertEquals(24, AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.DAILY).length);
	}

	@Test
	void aNonSeasonalModelScoresEachIntervalWithinBusinessHours() throws Exception {
		// Training sees 2 events in each hour from 09 to 16 on two days, under the name "logins".
		String id = AnomalyAnalyser.train(steady("2026-01-05", 2, 9, 16, 2, null), "TIME", 5, 60, "logins", 9, 17, null, true);
		// the 20:00 events lie outside business hours and are left out
		List<Event> batch = steady("2026-01-07", 1, 9, 16, 2, null);
		batch.addAll(steady("2026-01-07", 1, 20, 20, 5, null));
		batch.addAll(steady("2026-01-08", 1, 9, 9, 6, null));
		List<Score> scores = AnomalyAnalyser.bulkAnalyze(batch, id, "TIME", 5, 60, "logins", 9, 17, null, true);
		// Eight Scores for the closed hours of Jan 7, none for 20:00, and one for the open 09:00
		// interval of Jan 8.
		assertEquals(9, scores.size());
		for(Score interval : scores.subList(0, 8)) {
			assertEquals(2, interval.getActualValue());
			assertEquals(0, interval.getScore());
			assertFalse(interval.isFromCurrentInterval());
		}
		Score burst = scores.get(8);
		assertTrue(burst.isFromCurrentInterval());
		assertEquals(EMAParameters.Period.NON_SEASONAL, burst.getPeriod());
		assertEquals(2, burst.getExpectedValue(), 1e-9);
		assertEquals(2, burst.getThreshold(), 1e-9);
		// Six events against an expected 2 score (6 − 2) / 6 = 4/6. The threshold equals the
		// expectation because training had no variance.
		assertEquals(4 / 6.0, burst.getScore(), 1e-9);
		assertEquals(LocalDateTime.of(2026, 1, 8, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), burst.getNextIntervalTimeStamp());

		// A name not yet trained under this id fails and surfaces as ExecutionException, the type
		// Future.get throws for a failed task. update then trains it, and the same kind of call
		// returns one Score.
		assertThrows(ExecutionException.class, () -> AnomalyAnalyser.bulkAnalyze(batch, id, "TIME", 5, 60, "admins", 9, 17, null, false));
		AnomalyAnalyser.update(id, steady("2026-01-05", 1, 9, 16, 1, null), "TIME", 5, 60, "admins", 9, 17, null, false);
		assertEquals(1, AnomalyAnalyser.bulkAnalyze(steady("2026-01-06", 1, 9, 9, 1, null), id, "TIME", 5, 60, "admins", 9, 17, null, false).size());
	}

	@Test
	void aCorruptModelIsRebuiltFromTheBatch() throws Exception {
		String id = train(steady("2026-01-05", 7, 0, 23, 2, null), Model.MLAlgorithm.EMA);
		Path file = models.resolve(id).resolve("EMAModel.ser");
		Files.writeString(file, "corrupt");
		// With EMAModel.ser unreadable, update builds a new model from its own batch alone: two
		// days of 5 events per hour give a daily threshold of exactly 5 for hour 3.
		AnomalyAnalyser.update(id, steady("2026-01-12", 2, 0, 23, 5, null), USER_TIME, "TIME", Model.MLAlgorithm.EMA, Model.EncodingScheme.NULL, Model.Priority.LOW, null);
		assertEquals(5, AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.DAILY)[3], 1e-9);

		Files.writeString(file, "corrupt");
		// analyze on a corrupt file returns null and leaves a model whose daily thresholds are all
		// 0.
		assertNull(analyze(id, Model.MLAlgorithm.EMA, event("TIME", "2026-01-14 03:00")));
		assertArrayEquals(new double[24], AnomalyAnalyser.getThreshold(id, Model.Priority.LOW, EMAParameters.Period.DAILY));
	}
}
