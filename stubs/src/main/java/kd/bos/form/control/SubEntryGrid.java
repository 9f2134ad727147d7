// Stand-in for the host platform's sub-entry grid control: only the members this project calls.
package kd.bos.form.control;

/** The grid of an entry that hangs under a row of another entry. */
public class SubEntryGrid extends EntryGrid {
}
