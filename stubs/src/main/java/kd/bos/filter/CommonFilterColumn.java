// Stand-in for the host platform's common filter column: only the members this project calls.
package kd.bos.filter;

/** A column of the list's common filter grid (the always visible filter row). */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn() {
    }
}
