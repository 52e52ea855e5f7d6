/*
 * Trains a Markov chain model from the first CSV's rows, then scores the second CSV's rows against
 * it and prints each query row with its score and top-N events. The field list comes from the
 * training file's header and goes to both train and bulkAnalyze, so both files need the same
 * columns. init must succeed before any other call. shutdown sits in finally, so the analyser
 * stops even when training or scoring throws; a failed init throws before the try and skips it.
 */
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trains a Markov chain model on the events of one CSV file and scores the events of another.
 * Arguments: the model folder, the training CSV and the query CSV. The first row of a CSV names the
 * fields; the TIME field holds "yyyy-MM-dd HH:mm".
 */
public class AnomalyExample {

	public static void main(String[] args) throws Exception {
		AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();
		config.setModelStorePath(args[0]);
		config.setTimestampPattern("yyyy-MM-dd HH:mm");
		config.setZoneId(ZoneId.of("UTC"));
		config.setRedisPort(6379);
		config.setMaxAllowedThreads(2);
		config.setPropertiesFilePath("conf/ml.properties");
		if(!AnomalyAnalyser.init(config)) {
			throw new IllegalStateException("Anomaly Analyser could not be initialised");
		}
		try {
			List<String> fields = Arrays.asList(Files.readAllLines(Paths.get(args[1])).get(0).split(","));
			String modelId = AnomalyAnalyser.train(read(args[1]), fields, "TIME", Model.MLAlgorithm.MARKOV_CHAIN,
					Model.EncodingScheme.NULL, Model.Priority.LOW, MarkovParameters.ThresholdType.AUTO_LOW);
			List<Event> queries = read(args[2]);
			List<Score> scores = AnomalyAnalyser.bulkAnalyze(queries, modelId, fields, "TIME", Model.MLAlgorithm.MARKOV_CHAIN,
					Model.EncodingScheme.NULL, Model.Priority.LOW);
			// Each Score is printed with the query at the same index.
			for(int i = 0; i < queries.size(); i++) {
				System.out.printf("%s score=%.4f topNEvents=%s%n", queries.get(i), scores.get(i).getScore(), scores.get(i).getTopNEvents());
			}
		} finally {
			AnomalyAnalyser.shutdown();
		}
	}

	/**
	 * Maps each row after the header to an Event keyed by the header names. A file holding only a
	 * header gives an empty list. A row with fewer values than header fields throws
	 * ArrayIndexOutOfBoundsException, and that includes rows ending in empty columns, since
	 * String.split drops trailing empty strings.
	 */
	private static List<Event> read(String path) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(path));
		String[] fields = lines.get(0).split(",");
		List<Event> events = new ArrayList<Event>();
		for(String line : lines.subList(1, lines.size())) {
			String[] values = line.split(",");
			Event event = new Event();
			for(int i = 0; i < fields.length; i++) {
				event.put(fields[i], values[i]);
			}
			events.add(event);
		}
		return events;
	}
}
