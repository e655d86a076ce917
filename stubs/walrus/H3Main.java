/*
 * STAND-IN, not the real program. The external 3D graph viewer (a renderer) is not part of this
 * project and is not rebuilt here. This class only reads the LibSea graph file that tree2wal
 * writes and reports what it holds on the console, so Tree > 3D View runs end to end.
 */
package walrus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class H3Main {

	private String filename = null;
	private String name = "";
	private int nodes = 0;
	private int links = 0;

	/**
	 * Reads the graph's name, its declared node count and the links it lists.
	 */
	public void userLoadFile(String filename) {
		this.filename = filename;
		try {
			String text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("@name=\"([^\"]*)\"").matcher(text);
			name = m.find() ? m.group(1) : "";
			m = Pattern.compile("@numNodes=(\\d+);").matcher(text);
			nodes = m.find() ? Integer.parseInt(m.group(1)) : 0;
			m = Pattern.compile("@source=\\d+;\\s*@destination=\\d+;").matcher(text);
			links = 0;
			while (m.find()) {
				links++;
			}
		} catch (IOException e) {
			System.err.println("Walrus stand-in: unable to read " + filename + ": " + e);
			this.filename = null;
		}
	}

	public void handleStartRenderingRequest() {
		if (filename == null) {
			System.err.println("Walrus stand-in: no graph loaded.");
			return;
		}
		System.out.println("Walrus stand-in (no 3D rendering): graph '" + name + "' from " + filename
				+ ": " + nodes + " nodes, " + links + " links.");
	}
}
