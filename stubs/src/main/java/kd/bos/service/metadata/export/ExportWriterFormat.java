// Stand-in for the host platform's export layout: only the members this project calls.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.List;

/** Layout of an exported sheet: the field keys in column order. */
public class ExportWriterFormat {
    public List<String> fields = new ArrayList<>();
}
