package kd.fi.pa.export.excel;

/**
 * An uploaded workbook, known by the temp file cache URL it was stored under.
 */
public class ImportFile {
    private final String url;

    public ImportFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
