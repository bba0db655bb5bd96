/*
 * Stand-in for the JSX library's ObjectWriter, which no registry serves: it writes each object
 * to the stream as XML through java.beans.XMLEncoder.
 */
package JSX;

import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.OutputStream;

public class ObjectWriter {
	private XMLEncoder encoder;

	public ObjectWriter(OutputStream out) throws IOException {
		encoder = new XMLEncoder(out);
	}

	public void writeObject(Object o) throws IOException {
		encoder.writeObject(o);
	}

	public void flush() throws IOException {
		encoder.flush();
	}

	public void close() throws IOException {
		encoder.close();
	}
}
