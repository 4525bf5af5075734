/*
 * Reads text a byte at a time, either from a stream it is given or from a shared default stream,
 * and collects one line into a caller's StringBuffer.
 */
import java.io.DataInputStream;

/**
 * Helper class that takes the input stream and reads its data line by line into a string buffer
 */
public final class LineReader {

	/**
	 * Default stream to be used while reading
	 */
	public static DataInputStream defaultStream;

	/**
	 * While negative, reading from the default stream is refused
	 */
	private static int streamIndex;
	
	/**
	 * Reads one line from a given data stream if it is not null, or from the default one.
	 * Carriage returns and the terminating newline are not stored.
	 * 
	 * @param ds the input data stream 
	 * @param buf string buffer the line is appended to
	 * @param clearFirst clears the buffer before reading when set
	 * @return true if at least one character was read, false otherwise.
	 */
	public static boolean readLine( DataInputStream ds, StringBuffer buf, boolean clearFirst ) {
		// check source
		DataInputStream stream = ds;
		if ( stream == null ) {
			if ( streamIndex < 0 ) {
				return false;
			}
			stream = defaultStream;
		}
		int read = 0;
		int c;
        if ( clearFirst ) {
        	buf.setLength(0);
        }
		try {
			// Each byte is taken as one char, so multi-byte characters are not decoded. Given
			// "ab\r\n", only "ab" is appended and the method returns true.
			while ( ( c = stream.read() ) >= 0 ) {
				if ( c != '\n' && c != '\r' ) {
					++read;
					buf.append( (char)c );
				}
				// no more reading if the terminator was found
				if ( c == '\n' ) {
					break;
				}
			}
		} catch ( Exception e ) {
			// Any characters appended before the failure stay in the buffer.
			return false;
		}
		// A blank line and the end of the stream both return false, so callers cannot tell them
		// apart.
		return read > 0;
	}
}
