// Stand-in for the host platform's entity property (kd.bos): the alias is its table column.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getAlias();
}
