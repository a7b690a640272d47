/*
 * Carries three sets of assist flex-field names, such as "f0001", that differ between account
 * versions: items made required, items removed, and tree-based items that gained children. Each
 * set stays null until its setter runs, and each setter keeps the caller's set itself rather than
 * a copy.
 */
package kd.fi.gl.balancecarryover;

import java.util.Set;

/**
 * 科目版本间核算项差异：新增必录、删除、树形基础资料新增下级的核算项
 */
public class AssistDifferentMsgContext {

    private Set<String> addMustInputAssists;

    private Set<String> deleteAssists;

    private Set<String> treeBaseAddLeaf;

    public Set<String> getAddMustInputAssists() {
        return addMustInputAssists;
    }

    public void setAddMustInputAssists(Set<String> addMustInputAssists) {
        this.addMustInputAssists = addMustInputAssists;
    }

    public Set<String> getDeleteAssists() {
        return deleteAssists;
    }

    public void setDeleteAssists(Set<String> deleteAssists) {
        this.deleteAssists = deleteAssists;
    }

    public Set<String> getTreeBaseAddLeaf() {
        return treeBaseAddLeaf;
    }

    public void setTreeBaseAddLeaf(Set<String> treeBaseAddLeaf) {
        this.treeBaseAddLeaf = treeBaseAddLeaf;
    }
}
