/*
 * Stand-in for the script engine's databank, written for this project: the rows of a CSV file
 * whose first line names the fields, read one record at a time.
 */
package oracle.oats.scripting.modules.basic.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Databank {
	private final List<String> fields;
	private final List<String[]> rows = new ArrayList<>();
	private int current = -1;

	Databank(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file);
		fields = Arrays.asList(lines.get(0).split(",", -1));
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isBlank()) {
				rows.add(line.split(",", -1));
			}
		}
	}

	/**
	 * Moves to the next record, back to the first after the last.
	 */
	public void getNextDatabankRecord() {
		current = (current + 1) % rows.size();
	}

	/**
	 * The field's value in the current record, or null before the first record.
	 */
	String value(String field) {
		int column = fields.indexOf(field);
		return current < 0 || column < 0 ? null : rows.get(current)[column];
	}
}
