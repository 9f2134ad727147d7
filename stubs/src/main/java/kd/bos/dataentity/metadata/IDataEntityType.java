// Stand-in for the host platform's data-entity type contract: only the members this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
