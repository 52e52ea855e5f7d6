/*
 * Exercises the Markov-chain jobs of AnomalyAnalyser from start to finish against a temporary
 * model store. Each test trains on a fixed two-user history and then checks bulk scoring, updates,
 * following the chain, per-entity models, splitting, the delimiter check, lowercase conversion and
 * the rebuilding of a corrupt model. init starts the analyser in the TempDir and records its model
 * store path, so that stored can deserialize each model's markovModel.ser directly. shutdown runs
 * after every test to end the analyser that init started.
 */
package com.zoho.za.ano.ml.executor;

import static com.zoho.za.ano.ml.executor.AnalyserTestSupport.event;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkovJobsTest {

	/**
	 * The field order sets the key forms seen in the assertions: USER values become "0-" keys,
	 * ACTION values become "1-" keys, and TIME, the third field and also the timestamp field,
	 * appears as a bare number such as "10.0".
	 */
	private static final List<String> FIELDS = Arrays.asList("USER", "ACTION", "TIME");

	@TempDir
	Path dir;
	private Path models;

	@BeforeEach
	void init() throws Exception {
		// Each trained model gets its own folder, named by its id, under this path.
		models = Path.of(AnalyserTestSupport.init(dir).getModelStorePath());
	}

	@AfterEach
	void shutdown() throws Exception {
		AnomalyAnalyser.shutdown();
	}

	private static Event action(String user, String action, String time) {
		// Every event falls on the same day, so only the clock time differs between events.
		return event("USER", user, "ACTION", action, "TIME", "2026-01-05 " + time);
	}

	/**
	 * Alice logs in seven times and reads three times at 10:00; Bob logs in and writes at 14:00.
	 */
	private static List<Event> history() {
		// Ten rounds each add one alice event and one bob event, interleaved, for 20 events in
		// all: alice has 7 logins then 3 reads, and bob has 5 logins then 5 writes.
		List<Event> events = new ArrayList<Event>();
		for(int i = 0; i < 10; i++) {
			events.add(action("alice", i < 7 ? "login" : "read", "10:00"));
			events.add(action("bob", i < 5 ? "login" : "write", "14:00"));
		}
		return events;
	}

	private String train(List<Event> events, MarkovParameters.ThresholdType type) throws Exception {
		return AnomalyAnalyser.train(events, FIELDS, "TIME", Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL, Model.Priority.LOW, type);
	}

	private List<Score> bulk(String id, Event... events) throws Exception {
		return AnomalyAnalyser.bulkAnalyze(Arrays.asList(events), id, FIELDS, "TIME", Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL, Model.Priority.LOW);
	}

	private MarkovChainModel stored(String id) throws Exception {
		return (MarkovChainModel) Utils.readObjectFromDisk(models.resolve(id).resolve("markovModel.ser").toString());
	}

	@Test
	void anUnseenTransitionIsScoredWithTheLikeliestNextEventsAndAFamiliarOneIsNot() throws Exception {
		String id = train(history(), MarkovParameters.ThresholdType.AUTO_LOW);
		// The first event repeats a trained transition; the second uses an action, delete, that
		// never occurs in the history.
		List<Score> scores = bulk(id, action("alice", "login", "10:00"), action("alice", "delete", "10:00"));
		assertEquals(0, scores.get(0).getScore());
		assertNull(scores.get(0).getTopNEvents());
		assertEquals(1 - 0.0001 * 0.0001, scores.get(1).getScore(), 1e-6);
		// The likeliest successors are listed under the state that precedes the unseen transition,
		// in count order: alice went to login 7 times and to read 3 times.
		assertEquals(Arrays.asList("login", "read"), scores.get(1).getTopNEvents().get("0-alice"));
		// The unseen action has no trained successors, so its list is empty rather than absent.
		assertEquals(Collections.emptyList(), scores.get(1).getTopNEvents().get("1-delete"));

		// getSize counts the trained sequences: 20 history events, plus the 2 bulk-analysed
		// events, plus this one update event, gives 23.
		AnomalyAnalyser.update(id, Arrays.asList(action("carol", "login", "11:00")), FIELDS, "TIME", Model.MLAlgorithm.MARKOV_CHAIN,
				Model.EncodingScheme.NULL, Model.Priority.LOW, MarkovParameters.ThresholdType.AUTO_LOW);
		// the two analysed sequences and the update are trained in
		assertEquals(23, stored(id).getSize());
		// carol's single login becomes a new 0-carol state whose only transition, to 1-login, has
		// a count of 1.
		assertEquals(1, stored(id).getMarkovModel().get("0-carol").getCount("1-login"));
	}

	@Test
	void aManualThresholdFlagsWhatTheAutomaticOneLetsPass() throws Exception {
		Event familiar = action("alice", "login", "10:00");
		// With AUTO_LOW, a transition seen 7 times in training passes with score 0.
		assertEquals(0, bulk(train(history(), MarkovParameters.ThresholdType.AUTO_LOW), familiar).get(0).getScore());
		// MANUAL takes the manual threshold 0.0 that the trainer passes, above every log-probability
		double probability = 0.7 * 7 / 12;
		// Under MANUAL the same familiar event is flagged, and it scores 1 minus that path
		// probability, about 0.592.
		assertEquals(1 - probability, bulk(train(history(), MarkovParameters.ThresholdType.MANUAL), familiar).get(0).getScore(), 1e-9);
	}

	@Test
	void getMarkovMapFollowsTheChainThroughTheLikeliestSuccessors() throws Exception {
		String id = train(history(), MarkovParameters.ThresholdType.AUTO_LOW);
		// The path to follow is alice, login, 10:00, and 2 successors are kept per state.
		Map<String, String[]> map = AnomalyAnalyser.getMarkovMap(id, Arrays.asList("0-alice", "1-login", "10.0"), 2);
		assertEquals("0-alice", map.get("0")[0]);
		// alice's successors are ordered by count: login (7) before read (3).
		assertArrayEquals(new String[] {"1-login", "1-read"}, map.get("0-alice"));
		// login was followed by 10:00 seven times and by 14:00 five times.
		assertArrayEquals(new String[] {"10.0", "14.0"}, map.get("1-login"));
		assertArrayEquals(new String[] {"1-login", "1-write"}, map.get("0-bob"));
	}

	@Test
	void topEntitiesAreTrainedPerEntityAndMergedAcrossModels() throws Exception {
		List<String> fields = Arrays.asList("USER", "ACTION");
		// Only USER and ACTION are used, and a null id map means fresh training: one model is
		// created per distinct USER value.
		Map<String, String> ids = AnomalyAnalyser.trainTopNEntitiesModel(history(), fields, null);
		assertEquals(2, ids.size());
		List<String> modelIds = Arrays.asList(ids.get("alice"), ids.get("bob"));
		// Merged across both models, login totals 12 (7 + 5), which beats write (5) and read (3).
		assertArrayEquals(new String[] {"login", "write"}, AnomalyAnalyser.getTopNEntities(modelIds, Arrays.asList("alice", "bob"), 2));

		List<Event> more = Collections.nCopies(9, event("USER", "bob", "ACTION", "write"));
		// Passing the existing id map updates bob's model in place, and the call then returns null
		// instead of a new map.
		assertNull(AnomalyAnalyser.trainTopNEntitiesModel(more, fields, ids));
		// Nine more writes raise write to 14, which now ranks above login at 12.
		assertArrayEquals(new String[] {"write", "login"}, AnomalyAnalyser.getTopNEntities(modelIds, Arrays.asList("alice", "bob"), 2));
	}

	@Test
	void aSplitChildRenumbersItsFieldsFromZero() throws Exception {
		String id = train(history(), MarkovParameters.ThresholdType.AUTO_LOW);
		// The assertions show that the child keeps ACTION, renumbered to index 0, and the time
		// values.
		List<String> children = AnomalyAnalyser.splitMarkovModel(id, Arrays.asList(Arrays.asList(1, -1)));
		MarkovChainModel child = stored(children.get(0));
		assertEquals(Arrays.asList("0-login", "0-read", "0-write"), child.getMarkovModel().keySet().stream().sorted().toList());
		// Only alice logged in at 10:00, which she did 7 times, so the child's 0-login to 10.0
		// count is 7.
		assertEquals(7, child.getMarkovModel().get("0-login").getCount("10.0"));
		assertEquals(2, child.getNoOfFields());
		// 2 of 3 fields keep half the transitions: mean x 0.5 less variance x 0.25 x 2, capped at -3.5
		MarkovChainModel parent = stored(id);
		assertEquals(Math.min(parent.getMean() * 0.5 - parent.getVariance() * 0.5, -3.5), child.getThreshold(), 1e-9);
		// Splitting leaves the parent model on disk with its original keys.
		assertTrue(parent.getMarkovModel().containsKey("1-login"));
	}

	@Test
	void theDelimiterCheckListsModelsWithForeignKeys() throws Exception {
		String id = train(history(), MarkovParameters.ThresholdType.AUTO_LOW);
		// "i-value" keys below the field count and numeric time keys are kept
		assertEquals(Collections.emptyList(), AnomalyAnalyser.checkDelimiterRemoval(Map.of(id, 3)));
		// an index at or above the field count
		assertEquals(Arrays.asList(id), AnomalyAnalyser.checkDelimiterRemoval(Map.of(id, 1)));
		// a plain word, and a word whose dash follows no number
		for(String user : new String[] {"alice", "x-ray"}) {
			String entity = AnomalyAnalyser.trainTopNEntitiesModel(Arrays.asList(event("USER", user, "ACTION", "login")),
					Arrays.asList("USER", "ACTION"), null).get(user);
			// The map gives each model id its field count; 3 is the count under which the history
			// model passes in the first check above.
			assertEquals(Arrays.asList(entity), AnomalyAnalyser.checkDelimiterRemoval(Map.of(entity, 3)));
		}
	}

	@Test
	void lowercaseConversionMergesCollidingSuccessors() throws Exception {
		// alice's actions differ only in case (Login twice, login once), and so do bob's user name
		// and action.
		List<Event> events = new ArrayList<Event>(Collections.nCopies(2, action("alice", "Login", "10:00")));
		events.add(action("alice", "login", "10:00"));
		events.add(action("Bob", "READ", "14:00"));
		events.add(action("bob", "read", "14:00"));
		String id = train(events, MarkovParameters.ThresholdType.AUTO_LOW);
		// Ids that name no stored model are left out of the returned list, so only the trained id
		// comes back.
		assertEquals(Arrays.asList(id), AnomalyAnalyser.convertMarkovToLowercase(Arrays.asList(id, "missing")));
		MarkovChainModel model = stored(id);
		// After lowercasing, the successors that collide are merged and their counts summed: 2 + 1
		// gives 3 for alice's login.
		assertEquals(3, model.getMarkovModel().get("0-alice").getCount("1-login"));
		assertEquals(2, model.getMarkovModel().get("0-bob").getCount("1-read"));
		// The sequence count is unchanged by the conversion: the 5 training events give 5.
		assertEquals(5, model.getSize());
	}

	@Test
	void aCorruptModelIsRebuiltFromTheEvents() throws Exception {
		String id = train(history(), MarkovParameters.ThresholdType.AUTO_LOW);
		Path file = models.resolve(id).resolve("markovModel.ser");
		// Overwriting the file with text makes it fail to deserialize.
		Files.writeString(file, "corrupt");
		AnomalyAnalyser.update(id, Arrays.asList(action("carol", "login", "11:00")), FIELDS, "TIME", Model.MLAlgorithm.MARKOV_CHAIN,
				Model.EncodingScheme.NULL, Model.Priority.LOW, MarkovParameters.ThresholdType.AUTO_LOW);
		// The rebuilt model holds only the update's events, so the 20-event history is gone and
		// only carol's keys remain.
		assertEquals(Arrays.asList("0-carol", "1-login"), stored(id).getMarkovModel().keySet().stream().sorted().toList());

		Files.writeString(file, "corrupt");
		// Bulk analysis over a corrupt model returns no scores, but it still trains a new model
		// from the analysed event.
		assertEquals(Collections.emptyList(), bulk(id, action("dave", "read", "12:00")));
		assertEquals(1, stored(id).getMarkovModel().get("0-dave").getCount("1-read"));
	}
}
