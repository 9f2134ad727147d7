// Stand-in for the host platform's tree entry grid control: only the members this project calls.
package kd.bos.form.control;

/** The grid of a tree entry (rows linked by pid); selection and collapse come from EntryGrid. */
public class TreeEntryGrid extends EntryGrid {
}
