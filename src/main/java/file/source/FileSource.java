/*
 * Common contract for sources that return file listings as JSON arrays, plus a count.
 */
package file.source;

import org.json.JSONArray;

public interface FileSource {
	void setSource(Object source);

	void setDbPath(String filePath);

	JSONArray listAll();

	JSONArray listRange(int startIndex, int itemCount);

	JSONArray listRecent(int count);

    int count();
}
