/*
 * Static helpers that pause the current thread and convert between sets of enum constants and
 * arrays of their names.
 */
package au.com.belretec.alib.helpers;

import java.util.EnumSet;
import java.util.Set;

public class JavaCommon {
	public static final int PAUSE_SECONDS = 1;

	public static void shortPause() {
		sleep(PAUSE_SECONDS);
	}
	
	public static void sleep(int seconds) {
		try {
			Thread.sleep(1000*seconds);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	public static <T extends Enum<T>> String[] enumNames(Set<T> set) {
		String[] names = new String[set.size()];
		int i = 0;
		for (Enum<T> e : set) {
			names[i] = e.name();
			i++;
		}
		return names;
	}
	
	public static <T extends Enum<T>> Set<T> parseEnums(String[] toParse, Class<T> type) {
		Set<T> enums;
		// A null array yields every constant of the type, while an empty array yields an empty
		// set; an unknown name makes Enum.valueOf throw.
		if (toParse != null) {
			enums = EnumSet.noneOf(type);
			for (String s : toParse)
				enums.add(parseEnum(s, type));
		} else {
			enums = EnumSet.allOf(type);
		}
		return enums;
	}
	
	public static <T extends Enum<T>> T parseEnum(String toParse, Class<T> type) {
		return Enum.valueOf(type, toParse);
	}
}
