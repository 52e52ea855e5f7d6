/*
 * Runs the Constream clustering jobs through AnomalyAnalyser on four login events. DEPT weighs 2
 * and the other three fields weigh 1, so a similarity is the weight of the matching fields over 5.
 * An event at 0.8 joins an existing cluster, and one at 0.2 founds a new one. The tests cover
 * growing a model, peer lookup, the cluster limit, static clusters taken from a user map, dropping
 * a field, and rebuilding from a corrupt constream.ser.
 */
package com.zoho.za.ano.ml.executor;

import static com.zoho.za.ano.ml.executor.AnalyserTestSupport.event;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zoho.za.ano.ml.model.Event;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstreamJobsTest {

	private static final List<String> FIELDS = Arrays.asList("USER", "DEPT", "ACTION", "HOST");
	private static final int[] WEIGHTS = {1, 2, 1, 1};

	@TempDir
	Path dir;

	@AfterEach
	void shutdown() throws Exception {
		AnomalyAnalyser.shutdown();
	}

	private static Event login(String user, String dept, String host) {
		return event("USER", user, "DEPT", dept, "ACTION", "login", "HOST", host);
	}

	private static final List<Event> LOGINS = Arrays.asList(login("alice", "sales", "crm"), login("bob", "sales", "crm"),
			login("carol", "eng", "git"), login("dave", "eng", "git"));

	/**
	 * Builds the expected per-event cluster lists: null stands for an event in no cluster, shown
	 * as an empty list, and any other id becomes a one-element list.
	 */
	private static List<List<Long>> ids(Long... ids) {
		return Arrays.stream(ids).map(id -> id == null ? Collections.<Long>emptyList() : Arrays.asList(id)).toList();
	}

	@Test
	void dynamicClustersGroupEachDepartmentAndFindPeers() throws Exception {
		AnalyserTestSupport.init(dir);
		Map<String, List<List<Long>>> created = AnomalyAnalyser.createCluster(null, LOGINS, FIELDS, WEIGHTS, null, null);
		// Removing this key leaves only the model id in the map, which the next line picks. [[]]
		// means no cluster was deleted.
		assertEquals(Arrays.asList(Collections.emptyList()), created.remove("DELETED_CLUSTER_IDS"));
		String id = created.keySet().iterator().next();
		// carol shares only the action with the sales cluster, 1/5 below 0.5, and founds a new one
		assertEquals(ids(0L, 0L, 1L, 1L), created.get(id));

		Map.Entry<Set<Long>, List<List<ClusterDetails>>> peers = AnomalyAnalyser.findPeerGroups(id, Arrays.asList(login("erin", "sales", "crm")), FIELDS, WEIGHTS, null, null);
		assertEquals(Collections.emptySet(), peers.getKey());
		// erin matches alice's template on DEPT, ACTION and HOST, 2 + 1 + 1 = 4 of 5, giving 0.8
		// with cluster 0.
		assertEquals(0L, peers.getValue().get(0).get(0).getClusterId());
		assertEquals(0.8, peers.getValue().get(0).get(0).getSimilarity(), 1e-9);

		Map<String, List<List<Long>>> updated = AnomalyAnalyser.createCluster(id, Arrays.asList(login("frank", "hr", "payroll")), FIELDS, WEIGHTS, null, null);
		// frank matches either existing cluster only on the action, 1/5, so he founds cluster 2 in
		// the stored model.
		assertEquals(ids(2L), updated.get(id));
		assertEquals(Arrays.asList(Collections.emptyList()), updated.get("DELETED_CLUSTER_IDS"));
		// Each template value follows its field index; cluster 0 still shows alice's values after
		// bob joined.
		assertArrayEquals(new String[] {"0-alice", "1-sales", "2-login", "3-crm"}, AnomalyAnalyser.getClusterModel(id, false).getClusterTemplates().get(0L));
	}

	@Test
	void pastMaxClustersTheLightestClusterIsDeletedAndReported() throws Exception {
		AnalyserTestSupport.init(dir, "MAX_CLUSTERS", "2", "LAMBDA", "2");
		List<Event> events = new ArrayList<Event>(LOGINS);
		events.add(login("frank", "hr", "payroll"));
		Map<String, List<List<Long>>> created = AnomalyAnalyser.createCluster(null, events, FIELDS, WEIGHTS, null, null);
		// With a limit of two clusters, frank's new cluster 2 pushes out cluster 0, which is
		// reported once here. alice's and bob's ids still read 0 in the result, though the model
		// keeps only clusters 1 and 2.
		assertEquals(Arrays.asList(Arrays.asList(0L)), created.remove("DELETED_CLUSTER_IDS"));
		String id = created.keySet().iterator().next();
		assertEquals(ids(0L, 0L, 1L, 1L, 2L), created.get(id));
		assertEquals(Set.of(1L, 2L), AnomalyAnalyser.getClusterModel(id, false).getClusterTemplates().keySet());
	}

	@Test
	void staticClustersFollowTheUserMapLeavingTheExcludedFieldOut() throws Exception {
		AnalyserTestSupport.init(dir);
		// In static mode the clusters come from this user map, and field 0, USER, is left out of
		// the similarity.
		Map<String, List<Long>> userClusters = Map.of("alice", Arrays.asList(10L), "bob", Arrays.asList(10L), "carol", Arrays.asList(20L));
		List<Integer> exclude = Arrays.asList(0);
		Map<String, List<List<Long>>> created = AnomalyAnalyser.createCluster(null, LOGINS, FIELDS, WEIGHTS, exclude, userClusters);
		String id = created.keySet().iterator().next();
		// dave is in no cluster of the map
		assertEquals(ids(10L, 10L, 20L, null), created.get(id));

		List<List<ClusterDetails>> peers = AnomalyAnalyser.findPeerGroups(id, Arrays.asList(login("bob", "sales", "crm")), FIELDS, WEIGHTS, exclude, userClusters).getValue();
		// the user differs from alice's, but it is excluded: every counted field matches
		assertEquals(1.0, peers.get(0).get(0).getSimilarity(), 1e-9);

		// carol is added again before cluster 20 is deleted; the static model, read with true,
		// then holds only cluster 10.
		AnomalyAnalyser.createCluster(id, Arrays.asList(login("carol", "eng", "git")), FIELDS, WEIGHTS, exclude, userClusters);
		AnomalyAnalyser.deleteStaticClusters(id, Arrays.asList(20L));
		assertEquals(Set.of(10L), AnomalyAnalyser.getClusterModel(id, true).getClusterTemplates().keySet());
	}

	@Test
	void removedFieldsLeaveRowsOfTheNewShapeClusteringAsBefore() throws Exception {
		AnalyserTestSupport.init(dir);
		Map<String, List<List<Long>>> created = AnomalyAnalyser.createCluster(null, LOGINS, FIELDS, WEIGHTS, null, null);
		created.remove("DELETED_CLUSTER_IDS");
		String id = created.keySet().iterator().next();
		// Drops field 1, DEPT, and gives each of the three remaining fields a weight of 1.
		// Templates are renumbered, so carol's cluster 1 becomes 0-carol, 1-login, 2-git.
		AnomalyAnalyser.removeClusterFields(id, new int[] {1, 1, 1}, Arrays.asList(1));
		List<String> fields = Arrays.asList("USER", "ACTION", "HOST");
		assertArrayEquals(new String[] {"0-carol", "1-login", "2-git"}, AnomalyAnalyser.getClusterModel(id, false).getClusterTemplates().get(1L));
		// erin's DEPT value is ignored because the field list no longer names it. She matches
		// cluster 1 on ACTION and HOST, 2 of 3.
		List<List<ClusterDetails>> peers = AnomalyAnalyser.findPeerGroups(id, Arrays.asList(login("erin", "eng", "git")), fields, new int[] {1, 1, 1}, null, null).getValue();
		assertEquals(1L, peers.get(0).get(0).getClusterId());
		assertEquals(2 / 3.0, peers.get(0).get(0).getSimilarity(), 1e-9);
	}

	@Test
	void aCorruptModelIsRebuiltFromTheEvents() throws Exception {
		Path models = Path.of(AnalyserTestSupport.init(dir).getModelStorePath());
		Map<String, List<List<Long>>> created = AnomalyAnalyser.createCluster(null, LOGINS, FIELDS, WEIGHTS, null, null);
		created.remove("DELETED_CLUSTER_IDS");
		String id = created.keySet().iterator().next();
		Files.writeString(models.resolve(id).resolve("constream.ser"), "corrupt");
		// With constream.ser unreadable, createCluster builds a new model from carol and dave
		// alone, so both land in cluster 0 under carol's template.
		Map<String, List<List<Long>>> rebuilt = AnomalyAnalyser.createCluster(id, LOGINS.subList(2, 4), FIELDS, WEIGHTS, null, null);
		assertEquals(ids(0L, 0L), rebuilt.get(id));
		assertArrayEquals(new String[] {"0-carol", "1-eng", "2-login", "3-git"}, AnomalyAnalyser.getClusterModel(id, false).getClusterTemplates().get(0L));

		Files.writeString(models.resolve(id).resolve("constream.ser"), "corrupt");
		// findPeerGroups on a corrupt file also rebuilds from its own events: alice founds cluster
		// 0, which is then the only cluster.
		assertEquals(ids(0L), AnomalyAnalyser.findPeerGroups(id, LOGINS.subList(0, 1), FIELDS, WEIGHTS, null, null).getValue().stream()
				.map(row -> row.stream().map(ClusterDetails::getClusterId).toList()).toList());
		assertEquals(Set.of(0L), AnomalyAnalyser.getClusterModel(id, false).getClusterTemplates().keySet());
	}
}
