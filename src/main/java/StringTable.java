/*
 * Keeps the game's text in static tables shared by the whole program. loadLocaleIndex must run
 * first: it reads the list of locales and their files from Locale.cfg, sizes the 148-entry string
 * table and the 14 placeholder slots, and marks that no locale is loaded. loadLocale then fills
 * these tables from one locale file, replacing any earlier locale. expandPlaceholders runs after
 * that to splice the referenced strings into every string that holds a placeholder token.
 */
import java.io.DataInputStream;

public class StringTable {
	
	/**
	 * All in-game strings
	 */
	public static String[] strings = null;

	/**
	 * Currently loaded locale index
	 */
	public static int currentLocale;
	/**
	 * Total number of locales
	 */
	public static int localeCount;
	/**
	 * List of locale names
	 */
	public static String[] localeNames;
	/**
	 * List of available locale file names
	 */
	public static String[] localeFiles;
	
	/**
	 * List of placeholder string indices
	 */
	public static int[] placeholderIndices;
	/**
	 * List of placeholder strings
	 */
	public static String[] placeholders;
	
	/**
	 * Loads all available locale information from file
	 */
	public static void loadLocaleIndex() {
		System.gc();
		
		// A value of -1 tells loadLocale that the string table holds nothing to clear yet.
		currentLocale = -1;
		
		strings = new String[148];
		
		// placeholder tokens and the string index each stands for
		placeholderIndices = new int[14];
		placeholders = new String[14];

		DataInputStream ds = null;
		try {
			ds = new DataInputStream( GameUtil.midlet.getClass().getResourceAsStream("/Locale.cfg") );
			// These are shared buffers, reused rather than allocated; readLine clears each before
			// filling it.
			StringBuffer name = GameUtil.lineBuffer;
			StringBuffer file = GameUtil.valueBuffer;
			LineReader.readLine(ds, name, true);
			try {
				// If the count cannot be parsed, localeCount keeps its earlier value, which is 0
				// on first use, so both arrays come out empty. A negative count makes the
				// allocation throw, and the catch below absorbs it.
				localeCount = Integer.parseInt(name.toString());
			} catch (Exception ex) {}
			localeNames = new String[localeCount];
			localeFiles = new String[localeCount];
			// Each locale uses two lines, a name and then a file, so i steps by 2 and i >> 1 is
			// the slot. With a count of 3, i takes 0, 2 and 4, giving slots 0, 1 and 2.
			for ( int i = 0; i < ( localeCount << 1 ); i += 2 ) {
				LineReader.readLine(ds, name, true);
				LineReader.readLine(ds, file, true);
				localeNames[i >> 1] = name.toString();
				localeFiles[i >> 1] = file.toString();
			}
		} catch (Exception ex) {
			// ignore
		}
		finally {
			if ( ds != null ) {
				try {
					ds.close();
				} catch (Exception ex) {}
				ds = null;
			}
		}

		System.gc();
	}
	
	/**
	 * Expands all placeholders in loaded strings with their resolved strings
	 */
	public static void expandPlaceholders() {
		StringBuffer buf = GameUtil.lineBuffer;
		buf.setLength(0);
		for ( int i = 0; i < 148; ++i ) {
			buf.setLength(0);
			buf.append( strings[i] );
			// expand all placeholders
			boolean changed = false;
			for ( int j = 0; j < 14; ++j ) {
				int index = 0;
				// After a splice, searching goes on past the inserted text, so a replacement that
				// holds the token itself is not expanded again.
				while ( ( index = buf.toString().indexOf( placeholders[j], index ) ) >= 0 ) {
					changed = true;
					buf.delete(index, index + placeholders[j].length() );
					// Strings already expanded earlier in this pass are used as replacements as
					// they now stand, so the order of the table affects the result.
					buf.insert(index, strings[ placeholderIndices[j] ] );
					
					index += strings[ placeholderIndices[j] ].length();
				}
			}
			// Only changed strings are rebuilt, which saves a new String for each untouched entry.
			if ( changed ) {
				strings[i] = buf.toString();
			}
		}

		System.gc();
	}
	/**
	 * Loads a list of locale-specific in-game strings from the file of a given locale.
	 * @param locale index of the locale to load
	 */
	public static void loadLocale(int locale) {
		System.gc();
		
		DataInputStream ds = null;
		// Clearing the old strings before reading lets the collector reclaim them, so two locales
		// are not held in memory at once.
		if ( currentLocale >= 0 ) {
			for ( int i = 0; i < 148; ++i ) {
				strings[i] = null;
			}
			System.gc();
		}
		int fileSize = 0;
		// loaded portion decoding routines
		try {
			ds = new DataInputStream( GameUtil.midlet.getClass().getResourceAsStream( localeFiles[locale] ) );
			// skip header: three 2-byte values
			ds.readShort();
			ds.readShort();
			ds.readShort();
			fileSize += 6;
			
			// load in-game strings
		    for ( int i = 0; i < 148; ++i ) {
		    	strings[i] = ds.readUTF();
		    	// Adds the character count plus the 2-byte length prefix of readUTF; "Play" adds 4
		    	// + 2 = 6.
		    	fileSize += strings[i].length() + 2;
			}
		    
		    // load placeholders
		    ds.readShort();
		    for ( int i = 0; i < 14; ++i ) {
		    	placeholders[i] = ds.readUTF();
		    	placeholderIndices[i] = ds.readShort();
		    }
		} catch (Exception ex) {
			// ignore
		}
		finally {
			if ( ds != null ) {
				try {
					ds.close();
				} catch (Exception ex) {}
				ds = null;
			}
		}

		// The index is recorded even if reading failed partway, so some entries may be missing.
		currentLocale = locale;
		
		System.gc();
	}
}
