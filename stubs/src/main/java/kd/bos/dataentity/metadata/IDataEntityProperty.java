// Stand-in for the host platform's data-entity property contract: only the members this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** Field kind as declared in the metadata JSON: string, localestring, long, int, decimal, date, boolean,
     *  basedata, mulbasedata, entry. */
    String getKind();
}
