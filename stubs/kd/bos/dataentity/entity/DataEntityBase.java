// Stand-in for the host platform's data entity base (kd.bos), which cannot be had here.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
