/*
 * Splits command-line arguments into named values, bare flags and positional arguments in one
 * pass. The getters then read these three collections, which are returned directly rather than
 * copied.
 */
package pt.ano.anoprocess.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionParser {

	private final Map<String, String> namedArguments = new HashMap<>();
	private final Set<String> flags = new HashSet<>();
	private final List<String> arguments = new ArrayList<>();

	private OptionParser() {
	}

	public static OptionParser parse(final String[] args) {
		final OptionParser options = new OptionParser();

		for (final String arg : args) {
			if (arg.startsWith("--")) {
				// Only the first '=' separates name and value: "--a=b=c" maps a to "b=c",
				// "--port=" maps port to an empty string, and a repeated name keeps its last
				// value.
				final int index = arg.indexOf('=');
				if (index >= 0) {
					options.namedArguments.put(arg.substring(2, index), arg.substring(index + 1));
				} else {
					options.flags.add(arg.substring(2));
				}
			} else {
				// Single-dash text such as "-x" is kept here as a positional argument.
				options.arguments.add(arg);
			}
		}

		return options;
	}

	public Map<String, String> getNamedArguments() {
		return this.namedArguments;
	}

	public String getNamedArgument(final String name) {
		return this.namedArguments.get(name);
	}

	public String getNamedArgument(final String name, final String defaultValue) {
		final String value = this.namedArguments.get(name);
		return value != null ? value : defaultValue;
	}

	public boolean hasNamedArgument(final String name) {
		return this.namedArguments.containsKey(name);
	}

	public Set<String> getFlags() {
		return this.flags;
	}

	public boolean hasFlag(final String name) {
		return this.flags.contains(name);
	}

	public List<String> getArguments() {
		return this.arguments;
	}
}
