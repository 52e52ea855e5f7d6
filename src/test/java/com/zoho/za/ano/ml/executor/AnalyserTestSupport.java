package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.model.Event;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Starts AnomalyAnalyser as a caller does: a settings file made from conf/ml.properties and a
 * model folder, both under the test's temporary folder.
 */
class AnalyserTestSupport {

	static final String PATTERN = "yyyy-MM-dd HH:mm";
	static final int REDIS_DATABASE = 9;

	/**
	 * Each override replaces a key of conf/ml.properties; a null value drops the key.
	 */
	static AnomalyAnalyzerConfig init(Path dir, String... overrides) throws Exception {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for(String line : Files.readAllLines(Paths.get("conf/ml.properties"))) {
			// Each line must contain "=". A blank line or a line without "=" throws, and any text
			// after a second "=" is lost.
			settings.put(line.split("=")[0], line.split("=")[1]);
		}
		// Pinned so the Redis test reads and deletes its keys in this database.
		settings.put("REDIS_DATABASE", String.valueOf(REDIS_DATABASE));
		// Overrides come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		// Replaced keys keep their place in the written file, and new keys go at the end.
		for(int i = 0; i < overrides.length; i += 2) {
			settings.put(overrides[i], overrides[i + 1]);
		}
		settings.values().removeIf(value -> value == null);
		Path properties = dir.resolve("ml.properties");
		Files.write(properties, settings.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.toList()));
		AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();
		config.setModelStorePath(dir.resolve("models").toString());
		config.setTimestampPattern(PATTERN);
		config.setZoneId(ZoneId.of("UTC"));
		config.setRedisPort(6379);
		config.setMaxAllowedThreads(2);
		config.setPropertiesFilePath(properties.toString());
		// Cleared before every init so Redis state left by an earlier test does not carry over.
		// With ENABLE_REDIS true, init brings it up.
		AnomalyAnalyser.setRedisUp(false);
		if(!AnomalyAnalyser.init(config)) {
			throw new IllegalStateException("init failed");
		}
		return config;
	}

	/**
	 * Arguments come as key, value pairs. A later duplicate key replaces the earlier value.
	 */
	static Event event(String... keyValues) {
		Event event = new Event();
		for(int i = 0; i < keyValues.length; i += 2) {
			event.put(keyValues[i], keyValues[i + 1]);
		}
		return event;
	}

	/**
	 * One TIME event at each of the hours on every working day from the first date up to the last.
	 */
	static List<Event> workingHours(String from, String to, int... hours) {
		List<Event> events = new ArrayList<Event>();
		for(LocalDate day = LocalDate.parse(from); !day.isAfter(LocalDate.parse(to)); day = day.plusDays(1)) {
			if(day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
				for(int hour : hours) {
					events.add(event("TIME", String.format("%s %02d:00", day, hour)));
				}
			}
		}
		return events;
	}
}
